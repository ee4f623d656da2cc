package app.fragments

import android.view.ViewTreeObserver
import android.widget.TextView

/** 描画前に一度だけ、TextView の高さを (行数 + 1) 行分に設定する */
class OnPreDrawHeightFitter(private val textView: TextView) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // The listener is removed first, so it runs once. Example: textSize 40, padding 10+10, 2
        // lines gives 60*3 = 180px.
        val h = (textView.textSize + textView.paddingTop + textView.paddingBottom) * (textView.lineCount + 1.toFloat())
        val vto = textView.viewTreeObserver; vto.removeOnPreDrawListener(this); textView.height = h.toInt(); return true
    }
}
