/*
 * Ends the login flow with a failure when a dialog closes. Each listener calls LoginUi.onResult
 * with RESULT_FIRST_USER and the FailureCause that matches its dialog.
 */
package listener

import android.app.Activity
import android.content.DialogInterface
import app.fragments.CustomDialog
import com.valneria.mobile_phone.rakurakucommunity.external.LoginUi

/** LoginUi の失敗理由 (failureCause) */
object FailureCause {
    const val PLAY_SERVICES = 1
    const val UNSUPPORTED_DEVICE = 2
    const val NO_SIM = 3
}

/** ダイアログを閉じたら失敗として終了する。kind 0: Google Play 開発者サービス、1: サポート外機種 */
class DismissListener(private val loginUi: LoginUi, private val kind: Int) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        // Any kind other than 0 reports UNSUPPORTED_DEVICE. Example: kind 0 gives cause 1, and
        // kind 1 gives cause 2.
        loginUi.onResult(Activity.RESULT_FIRST_USER, if (kind == 0) FailureCause.PLAY_SERVICES else FailureCause.UNSUPPORTED_DEVICE)
    }
}

/** サポート外機種ダイアログの OK: 失敗として終了する */
class OkClickListener(private val loginUi: LoginUi) : CustomDialog.DialogClickListener {
    override fun onClick() = loginUi.onResult(Activity.RESULT_FIRST_USER, FailureCause.UNSUPPORTED_DEVICE)
}

/** SIM 未挿入ダイアログの OK: 失敗として終了する */
class SimOkListener(private val loginUi: LoginUi) : CustomDialog.DialogClickListener {
    override fun onClick() = loginUi.onResult(Activity.RESULT_FIRST_USER, FailureCause.NO_SIM)
}
