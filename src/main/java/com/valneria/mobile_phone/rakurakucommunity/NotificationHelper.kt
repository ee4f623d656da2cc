/*
 * Builds and posts a notification of one of two types, each with its own channel, notification ID
 * and pair of preference keys. show saves the data as JSON and sets the shown flag before posting,
 * so the saved state exists even when posting fails. isEnabled reads that flag back, and
 * cancelAllNotifications clears the notifications and both saved states together. Each type has
 * one fixed notification ID, so a new notification replaces the previous one of the same type.
 */
package com.valneria.mobile_phone.rakurakucommunity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.preferences.PreferencesProvider
import com.google.gson.Gson

/**
 * プッシュ通知の表示。表示した内容 (JSON) と表示中フラグを保存し、端末再起動後の再表示
 * (BootReceiver) と他アプリからの参照 (RakuCommContentProvider) に使う。
 */
object NotificationHelper {
    const val AUTHORITY = "com.valneria.mobile_phone.rakurakucommunity.provider"

    /** uri はプロバイダの参照先、key は更新時の ContentValues のキー */
    enum class NotificationType(val uri: Uri, val key: String, val contentKey: String, val shownKey: String) {
        ACTION(Uri.parse("content://$AUTHORITY/notification"), "notification", "NOTIFICATION_CONTENT", "NOTIFICATION_SHOWN"),
        INFORMATION(Uri.parse("content://$AUTHORITY/information"), "information", "INFORMATION_CONTENT", "INFORMATION_SHOWN");

        /**
         * Derived from the constant's name; ACTION gives "rakucom_action".
         */
        val channelId get() = "rakucom_" + name.lowercase()
        /**
         * ACTION gives 1 and INFORMATION gives 2; reordering the constants changes both the IDs
         * and the PendingIntent request codes.
         */
        val notificationId get() = ordinal + 1
    }

    /**
     * A Map<String, String> is accepted where Map<String, String?> is expected, because Kotlin's
     * Map is covariant in its value type.
     */
    fun showNotification(context: Context, data: Map<String, String>, type: NotificationType) = show(context, data, type)

    /** data の title / body を表示し、タップで data の url を MainActivity で開く */
    fun show(context: Context, data: Map<String, String?>, type: NotificationType) {
        // Channels exist only from Android 8 (O); creating one with an existing ID again does not
        // change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(if (type == NotificationType.ACTION) R.string.notification_channel_action else R.string.notification_channel_information)
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(type.channelId, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // setPackage keeps the view intent inside this app; a missing url gives an empty Uri.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data["url"].orEmpty())).setPackage(context.packageName)
        // Request codes differ per type, and FLAG_IMMUTABLE is required for PendingIntents from
        // Android 12 on.
        val pendingIntent = PendingIntent.getActivity(context, type.notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, type.channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(data["title"] ?: context.getString(R.string.app_name))
            .setContentText(data["body"])
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        PreferencesProvider.getPreferences(context).edit()
            .putString(type.contentKey, Gson().toJson(data))
            .putBoolean(type.shownKey, true)
            .apply()
        try {
            NotificationManagerCompat.from(context).notify(type.notificationId, notification)
        } catch (e: SecurityException) {
            // 通知の権限が無い場合は表示しない (内容は保存済み)
        }
    }

    /**
     * Reads the saved shown flag rather than any system notification setting; it is false until
     * show has run once.
     */
    fun isEnabled(context: Context, type: NotificationType): Boolean =
        PreferencesProvider.getPreferences(context).getBoolean(type.shownKey, false)

    /** 表示中の通知をすべて消し、保存した内容も消す */
    fun cancelAllNotifications(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
        val editor = PreferencesProvider.getPreferences(context).edit()
        // Content is reset to an empty string rather than the key being removed.
        NotificationType.values().forEach { editor.putBoolean(it.shownKey, false).putString(it.contentKey, "") }
        editor.apply()
    }
}
