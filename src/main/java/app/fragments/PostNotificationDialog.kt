/*
 * Wraps an AlertDialog around the post_notification_dialog layout, which is inflated once in init.
 * show attaches the two button listeners and creates and shows the dialog. dismiss closes it and
 * drops both the dialog and view references.
 */
package app.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.valneria.mobile_phone.rakurakucommunity.R

class PostNotificationDialog(private val activity: FragmentActivity){
    private var dialog:AlertDialog? = null
    @SuppressLint("InflateParams")
    private var dialogView:View?
    private val dialogBuilder:AlertDialog.Builder
    interface DialogCallback {
        fun onAction()
    }
    init {
        // Inflated with a null parent because an AlertDialog view has no container yet; this is
        // what the InflateParams suppression covers.
        dialogView = activity.layoutInflater.inflate(R.layout.post_notification_dialog, null)
        dialogBuilder = AlertDialog.Builder(activity).setView(dialogView)
    }
    fun dismiss() {
        // dismiss is skipped on a destroyed activity, but both references are cleared either way.
        if (!activity.isDestroyed) dialog?.dismiss()
        dialog = null
        dialogView = null
    }
    /** 設定ボタンは callback を実行してから、閉じるボタンはそのまま閉じる */
    fun show(callback: DialogCallback) {
        dialogView?.findViewById<View>(R.id.postNotificationSettingButton)?.setOnClickListener(SheetClickListener(callback, this, 0))
        dialogView?.findViewById<View>(R.id.postNotificationCloseButton)?.setOnClickListener(SheetClickListener(null, this, 1))
        // Each call creates a fresh AlertDialog from the same builder; it is kept in dialog so
        // dismiss can close it.
        dialog = dialogBuilder.create().also { it.show() }
    }
}
