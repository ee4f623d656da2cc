/*
 * Serves as an AlertDialogHelper button action. It sets the flag first, then logs the event and
 * runs the check.
 */
package app.fragments

/** 電話番号フラグを false にして再度電話番号権限のチェックを実施する */
class DisableFlagAction(private val fragment: WebViewFragment) : AlertDialogHelper.ButtonAction {
    override fun onClick() {
        fragment.isKantanRegister = false
        fragment.analyticsEvent.logEvent("B381b")
        fragment.checkPhoneNumberPermission()
    }
}
