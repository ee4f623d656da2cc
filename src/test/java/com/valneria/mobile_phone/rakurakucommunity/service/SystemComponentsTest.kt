/*
 * Tests MessagingService, the notification content provider and BootReceiver, which share state
 * through the default shared preferences. A push with a url posts one notification and stores a
 * shown flag and its content under INFORMATION_ keys when all_flg is "1", otherwise under
 * NOTIFICATION_ keys. The provider reads that flag per NotificationType, and an update clears both
 * the flag and the content. BootReceiver reposts the stored notifications on boot. A new FCM token
 * is always stored, but is sent only when the stored JWT's claim is not "0".
 */
package com.valneria.mobile_phone.rakurakucommunity.service

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import androidx.preference.PreferenceManager
import app.analytics.CipherHelper
import com.google.firebase.messaging.RemoteMessage
import com.valneria.mobile_phone.rakurakucommunity.NotificationHelper.NotificationType
import com.valneria.mobile_phone.rakurakucommunity.receiver.BootReceiver
import exception.NotSupportedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CommunityApiStub
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class SystemComponentsTest {
    companion object {
        /**
         * This starts the community server before the tests that send tokens to it.
         */
        @BeforeClass @JvmStatic
        fun servers() { Servers.community }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds a RemoteMessage from a Bundle of string pairs and hands it to onMessageReceived of a
     * newly set up service.
     */
    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    /**
     * Reads the first column of the first row: 1 when the type's flag is set, 0 when it is not.
     */
    private fun query(type: NotificationType) =
        context.contentResolver.query(type.uri, null, null, null, null)!!.use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun pushOnTheCommunityHostPostsAndStores() {
        // all_flg "1" routes the push to INFORMATION, so ACTION stays 0.
        push("url" to "https://community.example/info/1", "all_flg" to "1", "title" to "t")
        assertEquals(1, notifications.size)
        assertTrue(preferences.getBoolean("INFORMATION_SHOWN", false))
        assertTrue(preferences.getString("INFORMATION_CONTENT", "")!!.contains("community.example/info/1"))
        assertFalse(preferences.getBoolean("NOTIFICATION_SHOWN", false))
        assertEquals(1, query(NotificationType.INFORMATION))
        assertEquals(0, query(NotificationType.ACTION))

        // Neither a url on another host nor a push without a url posts anything, so the count
        // stays 1.
        push("url" to "https://other.example/x")
        push("title" to "no link")
        assertEquals(1, notifications.size)
    }

    @Test
    fun newTokenIsStoredAndSentForAClaimOtherThanZero() {
        val jwt = CommunityApiStub.jwtFor("1001", "1")
        preferences.edit().putString("JWT", CipherHelper(context).encrypt(jwt)).commit()
        // A new service for each token mirrors a fresh delivery.
        Robolectric.setupService(MessagingService::class.java).onNewToken("new-token")
        assertEquals("new-token", preferences.getString("FCM_TOKEN", ""))
        assertTrue(Servers.community.tokensOf("1001").contains("new-token"))

        // claim "0" without consent: stored, not sent
        preferences.edit().putString("JWT", CipherHelper(context).encrypt(CommunityApiStub.jwtFor("1002", "0"))).commit()
        Robolectric.setupService(MessagingService::class.java).onNewToken("other-token")
        assertEquals("other-token", preferences.getString("FCM_TOKEN", ""))
        // The token is stored locally but never reaches user 1002 on the server.
        assertFalse(Servers.community.tokensOf("1002").contains("other-token"))
    }

    @Test
    fun providerUpdateClearsFlagAndContentAndNotifiesUnlessAsked() {
        push("url" to "https://community.example/a", "title" to "t")
        // Without all_flg the push lands under ACTION.
        assertEquals(1, query(NotificationType.ACTION))
        var changes = 0
        // With a null Handler, onChange runs on the notifying thread, so changes is current as
        // soon as update returns; true also watches the uri's descendants.
        context.contentResolver.registerContentObserver(NotificationType.ACTION.uri, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changes++ }
        })
        // Setting the type's key to false is what clears the stored flag.
        val off = ContentValues().apply { put(NotificationType.ACTION.key, false) }
        // notify=false asks the provider to skip the change notification.
        val quiet = NotificationType.ACTION.uri.buildUpon().appendQueryParameter("notify", "false").build()
        assertEquals(1, context.contentResolver.update(quiet, off, null, null))
        assertEquals(0, changes)
        assertEquals(0, query(NotificationType.ACTION))
        // The content is set to an empty string, not removed.
        assertEquals("", preferences.getString("NOTIFICATION_CONTENT", null))
        // The same update without the parameter notifies exactly once.
        assertEquals(1, context.contentResolver.update(NotificationType.ACTION.uri, off, null, null))
        assertEquals(1, changes)
        // without the type's key nothing changes
        assertEquals(0, context.contentResolver.update(NotificationType.ACTION.uri, ContentValues(), null, null))
    }

    @Test(expected = NotSupportedException::class)
    fun insertIsNotSupported() {
        // insert on the provider throws NotSupportedException.
        context.contentResolver.insert(Uri.parse("content://com.valneria.mobile_phone.rakurakucommunity.provider/information"), ContentValues())
    }

    @Test
    fun bootRepostsStoredNotificationsOnly() {
        // NOTIFICATION has content, while INFORMATION is flagged but its content is empty.
        preferences.edit().putBoolean("NOTIFICATION_SHOWN", true)
            .putString("NOTIFICATION_CONTENT", """{"url":"https://community.example/a","title":"t"}""")
            .putBoolean("INFORMATION_SHOWN", true).putString("INFORMATION_CONTENT", "").commit()
        // Any action other than boot completed posts nothing.
        BootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(0, notifications.size)
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Only the notification with stored content is reposted, so the count is 1.
        assertEquals(1, notifications.size)
    }
}
