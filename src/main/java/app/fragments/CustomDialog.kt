/*
 * Builds a message dialog with up to two buttons from a fixed layout, through chained setters that
 * each return this helper. The setters only reveal and fill views in the inflated layout. show
 * then sizes the visible buttons, creates the AlertDialog from the builder and drops the builder,
 * so every setter must run before show, and a second show finds no builder. Each button click is
 * wrapped together with this dialog and an index: 0 for the positive button, 1 for the negative
 * one.
 */
package app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valneria.mobile_phone.rakurakucommunity.R

@SuppressLint("InflateParams")
class CustomDialog(_activity: Activity) {
    private var editText: EditText? = null
    private var editTextSecond: EditText? = null
    private var activity: Activity = _activity
    private var dialogView: View? = _activity.layoutInflater.inflate(R.layout.rakucom_custom_dialog, null)
    var builder: AlertDialog.Builder? = AlertDialog.Builder(activity).setView(dialogView)
    private var dialog: AlertDialog? = null
    /**
     * Read once at construction, so this keeps the button even after dismiss clears dialogView.
     */
    val positiveButton: Button? = dialogView?.findViewById(R.id.dialogPositiveButton)
    fun dismiss() {
        if (!activity.isDestroyed) dialog?.dismiss()
        // The references are cleared even when the activity is destroyed and the dismiss call was
        // skipped.
        dialog = null; dialogView = null
    }
    /**
     * False before show, after dismiss, and when show skipped creation.
     */
    fun isShowing(): Boolean = dialog?.isShowing == true
    val contentView: View? get() = dialogView
    /**
     * Has no effect once show has set the builder to null.
     */
    fun setCancelable(cancelable: Boolean) = apply { builder?.setCancelable(cancelable) }
    fun setMessage(resId: Int) = apply {
        dialogView?.findViewById<ScrollView>(R.id.dialogMessageContainer)?.visibility = View.VISIBLE
        val messageView = dialogView?.findViewById<TextView>(R.id.dialogMessage)
        messageView?.apply {
            visibility = View.VISIBLE
            text = resources.getString(resId)
        }
        // The !! throws if dismiss already cleared dialogView or the layout has no message view.
        // The listener fixes the text height once, before the first draw.
        messageView!!.viewTreeObserver.addOnPreDrawListener(TextViewHeightFitter(messageView))
    }
    fun setNegativeButton(resId: Int, listener: DialogClickListener) = apply {
        dialogView?.findViewById<Button>(R.id.dialogNegativeButton)?.apply {
            visibility = View.VISIBLE
            text = resources.getString(resId)
            setOnClickListener(app.fragments.DialogClickListener(listener, this@CustomDialog, 1))
        }
    }
    fun setPositiveButton(resId: Int, listener: DialogClickListener) = apply {
        dialogView?.findViewById<Button>(R.id.dialogPositiveButton)?.apply {
            visibility = View.VISIBLE
            text = resources.getString(resId)
            setOnClickListener(app.fragments.DialogClickListener(listener, this@CustomDialog, 0))
        }
    }
    fun setTitle(resId: Int) = apply {
        dialogView?.findViewById<FrameLayout>(R.id.dialogTitleContainer)?.apply {
            visibility = View.VISIBLE
            (getChildAt(0) as TextView?)?.apply {
                visibility = View.VISIBLE
                text = resources.getString(resId)
            }
        }
    }
    fun show() {
        val visibleButtons = mutableListOf<Button>()
        dialogView?.findViewById<Button>(R.id.dialogPositiveButton)?.let { if (it.visibility == View.VISIBLE) visibleButtons.add(it) }
        dialogView?.findViewById<Button>(R.id.dialogNegativeButton)?.let { if (it.visibility == View.VISIBLE) visibleButtons.add(it) }
        if (visibleButtons.isNotEmpty()) {
            // A single visible button gets weight 9, and two get 4.5 each, so the total is 9 in
            // both cases.
            val weight = if (visibleButtons.size == 1) 9f else 4.5f
            // Both buttons must have LinearLayout parameters, or this cast fails.
            visibleButtons.forEach { (it.layoutParams as LinearLayout.LayoutParams).weight = weight }
        }
        // On a destroyed or finishing activity nothing is created, yet the builder is still
        // dropped below, so this dialog can never be shown later.
        if (!activity.isDestroyed && !activity.isFinishing) {
            dialog = builder?.create()
            if (!activity.isFinishing) dialog?.show()
        }
        builder = null
    }
    fun interface DialogClickListener { fun onClick() }
}
