/*
 * Acts as a CustomDialog button listener. It logs the event name it was given, then builds a
 * package: URI from the host activity's package name and uses it to open that app's details
 * screen.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** ボタン押下で、アプリ設定画面を起動するクリックリスナ */
class OpenAppSettingsAction(
    private val fragment: WebViewFragment,
    private val analyticsEventName: String
) : CustomDialog.DialogClickListener {
    override fun onClick() {
        fragment.analyticsEvent.logEvent(analyticsEventName)
        val pkg = fragment.requireActivity().packageName
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")).also {
            fragment.settingsLauncher.launch(it)
        }
    }
}
