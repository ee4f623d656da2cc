/*
 * On dialog click, replaces the fragment container with a migration sign-in screen (isMigration
 * false, isSave true).
 */
package app.fragments

import androidx.fragment.app.commit
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.MigrationSignInFragment

class ShowMigrationSignInAction(
  private val fragment: AccountMenuFragment
) : CustomDialog.DialogClickListener {
  override fun onClick() {
    fragment.requireActivity().supportFragmentManager.commit {
      replace(
        R.id.fragmentContainer,
        MigrationSignInFragment.newInstance(isMigration = false, isSave = true)
      )
      // The back stack entry lets Back restore the replaced screen.
      addToBackStack(null)
    }
  }
}
