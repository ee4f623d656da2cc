/*
 * Works like DisableFlagAction as a button action, but sets the flag to true and logs another
 * event.
 */
package app.fragments

/** 簡単登録: 電話番号フラグを true にして再度電話番号権限のチェックを実施する */
class EnableFlagAction(private val fragment: WebViewFragment) : AlertDialogHelper.ButtonAction {
    override fun onClick() {
        fragment.isKantanRegister = true
        fragment.analyticsEvent.logEvent("B381a")
        fragment.checkPhoneNumberPermission()
    }
}
