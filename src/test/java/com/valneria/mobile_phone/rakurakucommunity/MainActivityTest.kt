/*
 * Launches MainActivity end to end under Robolectric against the community server and checks which
 * screen or dialog the start-up flow reaches for each stored state. The states cover a first
 * launch, stored consent with a JWT, an older stored version, a forced store update, an
 * unreachable API and maintenance. They also cover intents that carry album extras or shared
 * images. Tests seed the default shared preferences before launching and then wait with
 * Screen.waitFor for the asynchronous flow to settle. Notification permission is granted before
 * each test, and the server and update settings are put back after each test.
 */
package com.valneria.mobile_phone.rakurakucommunity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.analytics.AppPrivacyPolicyJsInterface
import app.analytics.CipherHelper
import app.analytics.ResultCallback
import app.analytics.WebViewJSInterface
import app.fragments.AppPrivacyPolicyFragment
import app.fragments.MaintenanceFragment
import app.fragments.WebViewFragment
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CommunityApiStub
import testing.Screen
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun servers() { Servers.community }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun userAllowsNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun resetStandIns() {
        // Undoes the settings that individual tests change: maintenance off, the minimum supported
        // version back to 60000, and no store update.
        Servers.community.setMaintenance(false)
        Servers.community.setMinSupportedVersionCode(60000)
        AppUpdateManagerFactory.create(context).setUpdateAvailable(null)
    }

    /**
     * Stores the privacy policy flag, 60100 as APP_VERSION_CODE and an encrypted JWT for user
     * 1001. commit writes them synchronously before the launch reads them.
     */
    private fun consentWithJwt() = preferences.edit().putBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", true)
        .putInt("APP_VERSION_CODE", 60100)
        .putString("JWT", CipherHelper(context).encrypt(CommunityApiStub.jwtFor("1001", "1"))).commit()

    /**
     * Searches the positive and negative buttons of every showing dialog for a shown button with
     * the given label. first throws if none matches.
     */
    private fun dialogButton(text: String) = Screen.dialogs().flatMap { d ->
        listOf(R.id.dialogPositiveButton, R.id.dialogNegativeButton).map { d.findViewById<Button>(it) }
    }.first { it.isShown && it.text == text }

    @Test
    fun firstLaunchReachesTheConsentPage() {
        val activity = Screen.launch(Screen.launcherIntent())
        Screen.waitFor { Screen.current(activity) is AppPrivacyPolicyFragment }
        assertTrue(Screen.current(activity) is AppPrivacyPolicyFragment)
        // With empty preferences, the launch ends on the policy page and stores 60100.
        assertEquals(60100, preferences.getInt("APP_VERSION_CODE", 0))
    }

    @Test
    fun withConsentAndJwtTheWebViewOpens() {
        consentWithJwt()
        // signed up with a number that only the number permission can read on this API level
        preferences.edit().putString("IXDETOR_TOKEN", CipherHelper(context).encrypt("t")).putString("TELNO", "09011110009").commit()
        Screen.phoneStatePermissionOnly()
        val activity = Screen.launch(Screen.launcherIntent())
        Screen.waitFor { Screen.current(activity) is WebViewFragment }
        // Screen.describe is also the failure message, so the screen that was reached gets
        // printed.
        assertTrue(Screen.describe(activity), Screen.describe(activity).contains("webview: https://community.example/"))
    }

    @Test
    fun consentOfASignedInUserSurvivesRecreationAndAgreeGoesThroughTheSplash() {
        // Stores the JWT and the version but no consent flag, so the policy page is expected.
        preferences.edit().putInt("APP_VERSION_CODE", 60100)
            .putString("JWT", CipherHelper(context).encrypt(CommunityApiStub.jwtFor("1001", "1"))).commit()
        Screen.launch(Screen.launcherIntent()).finish() // the first launch switches the launcher aliases
        // Built through a controller rather than Screen.launch, so that the test can recreate the
        // activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        Screen.waitFor { Screen.current(controller.get()) is AppPrivacyPolicyFragment }
        controller.recreate() // the screen is rotated
        // The fragment is looked up again after recreation, because the earlier one belonged to
        // the destroyed activity.
        AppPrivacyPolicyJsInterface(Screen.current(controller.get()) as AppPrivacyPolicyFragment).startAgreeProcess("B321a")
        Screen.waitFor { Screen.current(controller.get()) is WebViewFragment }
        assertTrue(preferences.getBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", false))
        // the splash opened the community page, not the new user's sign-in page
        assertFalse(preferences.getBoolean("IS_OPEN_USER", false))
    }

    @Test
    fun olderStoredVersionShowsWhatsNewAndOkRecordsIt() {
        consentWithJwt()
        // A stored version below 60100 brings up the notes dialog.
        preferences.edit().putInt("APP_VERSION_CODE", 59000).commit()
        val activity = Screen.launch(Screen.launcherIntent())
        Screen.waitFor { Screen.dialogs().isNotEmpty() }
        val message = Screen.dialogs().single().findViewById<TextView>(R.id.dialogMessage).text.toString()
        assertTrue(message, message.contains("お知らせ") && message.contains("利用規約を改定しました"))
        // the 6.1 notes ask for a new agreement
        assertTrue(!preferences.getBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", true))
        dialogButton(context.getString(R.string.ok)).performClick()
        // OK writes the current version back, and the flow then goes on to the policy page because
        // consent was cleared.
        assertEquals(60100, preferences.getInt("APP_VERSION_CODE", 0))
        Screen.waitFor { Screen.current(activity) is AppPrivacyPolicyFragment }
        assertTrue(Screen.current(activity) is AppPrivacyPolicyFragment)
    }

    @Test
    fun storeUpdateWithNeedsUpdateForcesAndNoFinishes() {
        consentWithJwt()
        // The store offers 60200 and the server's minimum is also 60200, so the dialog asks for a
        // forced update. Its version is recorded under AGREEMENT_UPDATE_DIALOG_VERSION before the
        // user answers.
        AppUpdateManagerFactory.create(context).setUpdateAvailable(60200)
        Servers.community.setMinSupportedVersionCode(60200)
        val activity = Screen.launch(Screen.launcherIntent())
        Screen.waitFor { Screen.dialogs().isNotEmpty() }
        assertTrue(Screen.describe(activity).contains(context.getString(R.string.dialog_msg_request_force_update)))
        assertEquals(60200, preferences.getInt("AGREEMENT_UPDATE_DIALOG_VERSION", 0))
        // Answering No to the forced update finishes the activity.
        dialogButton(context.getString(R.string.no)).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unreachableApiShowsTheNetworkErrorDialog() {
        consentWithJwt()
        preferences.edit().putInt("APP_VERSION_CODE", 59000).commit()
        // Reruns the application's onCreate inside Servers.unreachable for rakucom.api.url. The
        // launch then ends on the network error dialog, and its OK finishes the activity.
        Servers.unreachable("rakucom.api.url") { RakuCommApplication.getInstance().onCreate() }
        val activity = Screen.launch(Screen.launcherIntent())
        Screen.waitFor { Screen.dialogs().isNotEmpty() }
        assertTrue(Screen.describe(activity).contains(context.getString(R.string.dialog_msg_network_error)))
        dialogButton(context.getString(R.string.ok)).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun albumExtrasStartTheSingleTaskActivity() {
        consentWithJwt()
        // An intent with the media store uri and id extras is routed to MainActivitySingleTask,
        // which queues the uri in the WebView screen's sharedUris.
        val intent = Screen.launcherIntent()
            .putExtra("com.valneria.mobile_phone.rakurakucommunity.mediastoreuri", "content://media/external/images/media/7")
            .putExtra("com.valneria.mobile_phone.rakurakucommunity.mediastoreid", 7L)
        val activity = Screen.launch(intent)
        assertTrue(activity is MainActivitySingleTask)
        Screen.waitFor { Screen.current(activity) is WebViewFragment }
        val fragment = Screen.current(activity) as WebViewFragment
        assertEquals("content://media/external/images/media/7", fragment.sharedUris.uris.peek()!!.toString())
    }

    @Test
    fun imagesSharedFromAnotherAppReachThePage() {
        consentWithJwt()
        Screen.launch(Screen.launcherIntent()).finish() // the first launch switches the launcher aliases
        val photos = arrayListOf(Uri.parse("content://photos/1"), Uri.parse("content://photos/2"))
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").setPackage(context.packageName)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos)
        // After the alias switch, the share intent resolves to the MainActivity_api33 alias.
        assertEquals("${context.packageName}.MainActivity_api33", context.packageManager.resolveActivity(share, 0)!!.activityInfo.name)
        val activity = Screen.launch(share)
        Screen.waitFor { Screen.current(activity) is WebViewFragment }
        val fragment = Screen.current(activity) as WebViewFragment
        val webView = fragment.requireView().findViewById<WebView>(R.id.webViewInFragment)
        // inputPhoto makes the page load a javascript: URL that calls registWaitEvent(1), and the
        // wait ends once such a URL has loaded.
        WebViewJSInterface(fragment).inputPhoto()
        Screen.waitFor { shadowOf(webView).lastLoadedUrl.startsWith("javascript:") }
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("registWaitEvent(1)"))
        var answered: Array<Uri>? = null
        // Of the two shared photos, the chooser receives only the first, as a one-element array.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answered = it }, null)
        assertEquals(photos[0], answered!!.single())
        // Here the answer "0" finishes the activity, whereas on the plain WebView screen the same
        // answer loads the community root.
        ResultCallback(1, fragment).onReceiveValue("0")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun maintenanceShowsTheMaintenancePage() {
        consentWithJwt()
        Servers.community.setMaintenance(true)
        val activity = Screen.launch(Screen.launcherIntent())
        // With maintenance on, the launch ends on MaintenanceFragment showing the maintenance
        // page.
        Screen.waitFor { Screen.current(activity) is MaintenanceFragment }
        assertTrue(Screen.describe(activity).contains("webview: https://web.example/maintenance"))
    }
}
