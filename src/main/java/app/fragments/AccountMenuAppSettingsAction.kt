/*
 * Handles a dialog click by logging an analytics event and opening the system's application
 * details settings screen for the hosting activity's own package.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.provider.Settings

class AccountMenuAppSettingsAction(
  private val fragment: AccountMenuFragment
):CustomDialog.DialogClickListener {
  override fun onClick() {
    fragment.analyticsEvent.logEvent("B191a")
    fragment.intentLauncher.launch(Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:${fragment.requireActivity().packageName}")
    ))
  }
}
