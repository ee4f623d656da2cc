/*
 * Robolectric tests of the consent, terms, licence and maintenance screens. They check which URL
 * each WebView loads, how a link that no app can open is treated, and how each screen is left. The
 * consent test runs the app from its launcher intent, through agreement, to the web view and then
 * to the community stub server. The other tests place a single fragment on the back stack with
 * push.
 */
package app.fragments

import android.Manifest
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.analytics.AppPrivacyPolicyJsInterface
import com.valneria.mobile_phone.rakurakucommunity.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CommunityApiStub
import testing.HostActivity
import testing.Screen
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class ConsentScreensTest {
    companion object {
        /**
         * Touches Servers.community once before any test runs.
         */
        @BeforeClass @JvmStatic
        fun servers() { Servers.community }
    }

    private val context = RuntimeEnvironment.getApplication()

    /** Shows the fragment on the back stack above an empty start screen. */
    private fun push(fragment: Fragment): FragmentActivity {
        // Because the start fragment is not on the back stack, the pushed screen is the only
        // entry, and popping it brings the count to 0.
        val activity = HostActivity.show(Fragment()).requireActivity()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit()
        // Runs the pending transaction so that the fragment's view exists before the test reads
        // it.
        HostActivity.idle()
        return activity
    }

    private fun webView(fragment: Fragment, id: Int) = fragment.requireView().findViewById<WebView>(id)

    @Test
    fun consentPageLoadsAndAgreeStoresConsentAndMovesOn() {
        // With the notification permission already granted, the launch goes straight to routing
        // instead of to the permission prompt.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Screen.launch(Screen.launcherIntent())
        Screen.waitFor { Screen.current(activity) is AppPrivacyPolicyFragment }
        val consent = Screen.current(activity) as AppPrivacyPolicyFragment
        assertEquals("https://portal.example/terms/AppConsentScreen?versionCode=60100", shadowOf(webView(consent, R.id.webView)).lastLoadedUrl)
        // a link that no installed app opens is cancelled and nothing else happens
        shadowOf(context).checkActivities(true)
        // The test passes only if the client returns true and no ActivityNotFoundException escapes
        // from it.
        assertTrue(shadowOf(webView(consent, R.id.webView)).webViewClient.shouldOverrideUrlLoading(webView(consent, R.id.webView), "unknown-scheme:x"))

        // Agreement is triggered by calling the JavaScript interface object directly, not through
        // page content.
        AppPrivacyPolicyJsInterface(consent).startAgreeProcess("B321a")
        Screen.waitFor { Screen.current(activity) is WebViewFragment }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Agreeing must store both the consent flag and IS_OPEN_USER before the web view opens.
        assertTrue(preferences.getBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", false))
        assertTrue(preferences.getBoolean("IS_OPEN_USER", false))
        assertTrue(Screen.describe(activity).contains("webview: https://community.example/login?reset=1"))

        // the token the agree flow fetches goes to the community API for the JWT's user
        (Screen.current(activity) as WebViewFragment).updateUserFcmToken("tok-c", "1001", true, CommunityApiStub.jwtFor("1001", "1"))
        // updateUserFcmToken sends from a background coroutine, so the test waits until the stub
        // server records the token for user 1001.
        Screen.waitFor { Servers.community.tokensOf("1001").contains("tok-c") }
        assertTrue(Servers.community.tokensOf("1001").contains("tok-c"))
    }

    @Test
    fun termsPageLoadsBlankThenTermsAndASecondBlankPops() {
        val terms = TermsFragment()
        val activity = push(terms)
        val webView = webView(terms, R.id.termsWebView)
        // The terms screen loads a blank asset first; the finish event of that page then triggers
        // loading of the real terms page.
        assertEquals("file:///android_asset/blank.html", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, "file:///android_asset/blank.html")
        assertEquals("https://accounts.example/#/termsofservice", shadowOf(webView).lastLoadedUrl)
        // a link that no installed app opens is cancelled and nothing else happens
        shadowOf(context).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme:x"))
        // A second finished blank page pops the terms screen off the back stack.
        client.onPageFinished(webView, "file:///android_asset/blank.html")
        HostActivity.idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun licenceAndMaintenancePagesLoadAndBackPops() {
        // Each screen is pushed on a fresh host activity, and one back press must leave the back
        // stack empty.
        for ((fragment, id, url) in listOf(
            Triple(OssLicenseFragment(), R.id.licenseWebView, "file:///android_asset/licenses.html"),
            Triple(MaintenanceFragment(), R.id.maintenanceWebView, "https://web.example/maintenance"),
        )) {
            val activity = push(fragment)
            assertEquals(url, shadowOf(webView(fragment, id)).lastLoadedUrl)
            activity.onBackPressedDispatcher.onBackPressed()
            HostActivity.idle()
            assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        }
    }
}
