/*
 * On dialog click, logs an event and a screen view, then passes value to the fragment's permission
 * launcher.
 */
package app.fragments

class AnalyticsLogAction(
  private val fragment: AccountMenuFragment,
  private val value: String,
) : CustomDialog.DialogClickListener {
  override fun onClick() {
    fragment.analyticsEvent.logEvent("B191a")
    fragment.analyticsEvent.logScreen("S196")
    fragment.permissionLauncher.launch(value)
  }
}
