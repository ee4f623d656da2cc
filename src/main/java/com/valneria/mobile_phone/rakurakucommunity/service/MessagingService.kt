/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Incoming data messages that carry a
 * community-host "url" are passed to NotificationHelper as a notification. New tokens are always
 * saved to preferences first. They are then sent to the repository together with the decrypted
 * JWT, unless the consent checks below stop the upload.
 */
package com.valneria.mobile_phone.rakurakucommunity.service

import android.annotation.SuppressLint
import android.net.Uri
import com.valneria.mobile_phone.rakurakucommunity.NotificationHelper
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.analytics.CipherHelper
import settings.PreferenceKey
import util.normalize
import app.preferences.PreferencesProvider

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val params = remoteMessage.data
        if (params.isEmpty()) {
            return
        }
        val url = params["url"]
        // Only handle messages with a link that points to the community host
        if (url.isNullOrBlank() || Uri.parse(url).host != Uri.parse("https://community.example").host) return
        // Only the presence of the "all_flg" key matters, not its value; a message without it
        // becomes ACTION.
        val type = if (params.contains("all_flg")) NotificationHelper.NotificationType.INFORMATION else NotificationHelper.NotificationType.ACTION
        NotificationHelper.showNotification(this, remoteMessage.data, type)
    }
    override fun onNewToken(token: String) {
        val sharedPreferences = PreferencesProvider.getPreferences(this)
        // The token is stored before any JWT check, so it is kept locally even when the upload is
        // skipped.
        sharedPreferences.edit().putString("FCM_TOKEN", token).apply()
        val cipherHelper = CipherHelper(this)
        val eJwt = PreferencesProvider.getPreferences(this).getString("JWT", "").orEmpty()

        val jwt = cipherHelper.decrypt(eJwt)
        // An empty decrypted JWT means there is nothing to authenticate the upload with, so the
        // token is not sent.
        if (jwt.isEmpty()) {
            return
        }

        val isOpenUserNotification: Boolean = PreferencesProvider.getPreferences(this)
            .getBoolean("IS_OPEN_USER_NOTIFICATION", PreferenceKey.IS_OPEN_USER_NOTIFICATION.defaultValue as Boolean)

        val checkedApplicationPrivacyPolicy: Boolean = PreferencesProvider.getPreferences(this)
            .getBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", PreferenceKey.CHECKED_APPLICATION_PRIVACY_POLICY.defaultValue as Boolean)

        // The whole condition reduces to "JWT is "0" and not both flags set". A "0" JWT uploads
        // only with policy checked and notifications open; any other JWT always uploads.
        if ((jwt.normalize() == "0" && checkedApplicationPrivacyPolicy && isOpenUserNotification).not()
                 && jwt.normalize() == "0"
        ) {
            return
        }

        //fcm送信
        RakuCommApplication.get().repository.updateFcmToken(jwt, token)
    }
}
