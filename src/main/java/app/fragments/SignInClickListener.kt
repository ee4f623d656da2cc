/*
 * Handles taps on sign-in screens by actionId. 0 pushes MigrationSignInFragment onto the back
 * stack, 1 opens the external login page, and any other value passes to
 * MigrationSignInFragment.onLoginButtonClick. Branches 0 and 1 cast fragment to SignInFragment,
 * and the last branch casts it to MigrationSignInFragment. So the actionId must fit the fragment
 * type passed in, or the cast throws ClassCastException.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.view.View

import com.valneria.mobile_phone.rakurakucommunity.MainActivitySingleTask
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment
import com.valneria.mobile_phone.rakurakucommunity.view.MigrationSignInFragment

import app.util.createRandomString

class SignInClickListener(private val fragment: BaseFragment, private val actionId:Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                (fragment as SignInFragment).analyticsEvent.sendClickEvent("B21a")
                fragment.parentFragmentManager.beginTransaction().also {
                    it.replace(R.id.fragmentContainer, MigrationSignInFragment.newInstance())
                    it.addToBackStack(null)
                    it.commit()
                }
            }
            1 -> {
                (fragment as SignInFragment).analyticsEvent.sendClickEvent("B21b")
                val returnUrl = fragment.getReturnUrl()
                val state = createRandomString()
                val nonce = createRandomString()
                val clientId = fragment.clientId
                // The same parameters as registration, with a fresh state and nonce from two
                // separate calls on every click; only the "#/login" path differs.
                mapOf(
                    "returnUrl" to returnUrl,
                    "state" to state,
                    "scope" to "claim_all",
                    "nonce" to nonce,
                    "client_id" to clientId
                )
                    .let { fragment.getQuery(it) }
                    .let { Uri.parse("https://login.example").buildUpon().appendEncodedPath("#/login").encodedQuery(it).build() }
                    .let { Intent(Intent.ACTION_VIEW, it) }
                    .let { intent ->
                        fragment.requireActivity().also { activity ->
                            activity.startActivity(intent)
                            // Only when the host is MainActivitySingleTask is it finished after
                            // the browser is launched; any other activity stays in place.
                            if (activity is MainActivitySingleTask) { activity.finish() }
                        }
                    }
            }
            else -> MigrationSignInFragment.onLoginButtonClick(fragment as MigrationSignInFragment, view)
        }
    }
}
