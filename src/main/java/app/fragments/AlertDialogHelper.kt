/*
 * Inflates one dialog layout and wraps it in an AlertDialog.Builder for callers to fill in and
 * show. setTextFromResource and setButton make a view visible and set its text from a string
 * resource. dismiss skips the dismiss call on a destroyed activity, then drops the dialog and the
 * layout either way.
 */
package app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.valneria.mobile_phone.rakurakucommunity.R

@SuppressLint("InflateParams")
class AlertDialogHelper(host: FragmentActivity) {
    var activity: Activity = host
    private var dialogView: View? = activity.layoutInflater.inflate(R.layout.rakucom_custom_dialog2, null)
    var builder: AlertDialog.Builder? = AlertDialog.Builder(activity).setView(dialogView)
    var dialog: AlertDialog? = null
    val contentView: View? get() = dialogView

    fun interface ButtonAction { fun onClick() }

    /**
     * After this, contentView returns null, so the same helper cannot fill a layout again.
     */
    fun dismiss() { if (!activity.isDestroyed) dialog?.dismiss(); dialog = null; dialogView = null }
    companion object {
        fun setTextFromResource(view: TextView?, resId: Int?) {
            // A null resId still makes the view visible, with null text.
            view?.apply { visibility = View.VISIBLE; text = resId?.let { resources.getString(it) } }
        }
    }
    fun setButton(button: Button?, resId: Int?, action: ButtonAction) {
        button?.apply {
            visibility = View.VISIBLE
            text = resId?.let { resources.getString(it) }
            setOnClickListener { action.onClick() }
        }
    }
}
