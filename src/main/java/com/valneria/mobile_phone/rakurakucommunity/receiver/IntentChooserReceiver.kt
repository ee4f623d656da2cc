/*
 * Every received broadcast is forwarded to a single listener held in the companion object. While
 * no listener is set, broadcasts are dropped.
 */
package com.valneria.mobile_phone.rakurakucommunity.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import chooser.ChooserHelper

class IntentChooserReceiver : BroadcastReceiver() {

    interface OnIntentListener {
        fun onIntentReceived(context: Context?, intent: Intent?)
    }

    companion object {
        @JvmField
        var listener: OnIntentListener? = null

        /**
         * This replaces any earlier listener. The assignment compiles only because
         * ChooserHelper.ChooserListener is a subtype of OnIntentListener.
         */
        fun setListener(listener: ChooserHelper.ChooserListener) {
            this.listener = listener
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        listener?.onIntentReceived(context, intent)
    }

}
