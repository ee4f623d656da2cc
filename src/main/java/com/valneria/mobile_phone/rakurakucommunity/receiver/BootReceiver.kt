/*
 * After the device finishes booting, this receiver re-posts the action and information
 * notifications whose content was saved as JSON in preferences. Each type is handled on its own.
 * It is shown only if NotificationHelper reports it enabled and its stored string is not blank.
 * Gson then parses that string into a string map, and NotificationHelper.show posts it.
 */
package com.valneria.mobile_phone.rakurakucommunity.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valneria.mobile_phone.rakurakucommunity.NotificationHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.preferences.PreferencesProvider

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other broadcast action is ignored, so registering this receiver for
        // more actions would have no effect.
        if (null == intent || Intent.ACTION_BOOT_COMPLETED != intent.action) {
            return
        }

        context?.apply {
            if (NotificationHelper.isEnabled(this, NotificationHelper.NotificationType.ACTION)) {
                val preferences = PreferencesProvider.getPreferences(this)
                // A missing key falls back to an empty string, which the blank check below treats
                // as nothing to show.
                val contentString = preferences.getString("NOTIFICATION_CONTENT", "") as String
                if (!contentString.isBlank()) {
                    val value = object : TypeToken<Map<String, String?>>() {}.type
                    val content: Map<String, String?> = Gson().fromJson(contentString, value)
                    NotificationHelper.show(this, content, NotificationHelper.NotificationType.ACTION)
                }
            }

            if (NotificationHelper.isEnabled(this, NotificationHelper.NotificationType.INFORMATION)) {
                val preferences = PreferencesProvider.getPreferences(this)
                val contentString = preferences.getString("INFORMATION_CONTENT", "") as String
                if (!contentString.isBlank()) {
                    val value = object : TypeToken<Map<String, String?>>() {}.type
                    val content: Map<String, String?> = Gson().fromJson(contentString, value)
                    NotificationHelper.show(this, content, NotificationHelper.NotificationType.INFORMATION)
                }
            }
        }
    }

}
