package app.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.preference.PreferenceManager
import app.analytics.CipherHelper
import app.analytics.FileChooserChromeClient
import app.analytics.ResultCallback
import app.analytics.WebViewJSInterface
import com.google.android.gms.tasks.Tasks
import com.valneria.mobile_phone.rakurakucommunity.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CommunityApiStub
import testing.HostActivity
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {
    companion object {
        /**
         * Reads Servers.community before any test, so its first-access setup is done before the
         * field initializers below create the fragment.
         */
        @BeforeClass @JvmStatic
        fun servers() { Servers.community }
    }

    private val fragment = HostActivity.show(WebViewFragment.newInstance(null, "https://community.example/top") as WebViewFragment)
    /**
     * Declared as a getter, so each access looks the view up again in the fragment's current view.
     */
    private val webView get() = fragment.requireView().findViewById<WebView>(R.id.webViewInFragment)
    private val bridge = WebViewJSInterface(fragment)
    private val preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
    private val shadowActivity get() = shadowOf(fragment.requireActivity())

    @Test
    fun loadsItsUrlAndKeepsOnlyCommunityHosts() {
        // The fragment loads its start URL on creation and installs FragmentWebViewClient as the
        // web view client.
        assertEquals("https://community.example/top", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webViewClient is app.analytics.FragmentWebViewClient)
        // shouldOverrideUrl returns false for community.example, so the WebView loads that URL
        // itself. For any other host it returns true and starts an external activity with the same
        // URL.
        assertFalse(fragment.shouldOverrideUrl(webView, Uri.parse("https://community.example/mypage")))
        assertTrue(fragment.shouldOverrideUrl(webView, Uri.parse("https://other.example/page")))
        assertEquals("https://other.example/page", shadowActivity.nextStartedActivity.dataString)
    }

    @Test
    fun tokenSetAndRemove() {
        bridge.setToken("jwt-1")
        assertEquals("jwt-1", CipherHelper(fragment.requireContext()).decrypt(preferences.getString("JWT", "")))
        // Two history entries make canGoBack true, so the false result further down shows that the
        // history was cleared.
        shadowOf(webView).pushEntryToHistory("https://community.example/top")
        shadowOf(webView).pushEntryToHistory("https://community.example/mypage")
        bridge.removeToken()
        // The null default proves JWT is set to an empty string rather than removed. removeToken
        // also sets NEED_OPEN_USER_FCM_TOKEN_UPDATE and needClearWebHistory.
        assertEquals("", preferences.getString("JWT", null))
        assertTrue(preferences.getBoolean("NEED_OPEN_USER_FCM_TOKEN_UPDATE", false))
        assertTrue(fragment.needClearWebHistory)
        // the next finished page load clears the logged-in user's history once
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://community.example/")
        assertFalse(webView.canGoBack())
        assertFalse(fragment.needClearWebHistory)
    }

    @Test
    fun notificationToggleRegistersOrDeletesTheToken() {
        // The community server's JWT for user 1001 is used by both callbacks, so push-1 is filed
        // under that user.
        val jwt = CommunityApiStub.jwtFor("1001", "1")
        // The notification flag starts out true, and one toggle turns it off.
        assertTrue(bridge.isOpenUserNotification())
        bridge.toggleOpenUserNotification()
        assertFalse(bridge.isOpenUserNotification())
        // With true the callback registers the completed task's token with the community server,
        // and with false it deletes it, so the same token goes in and then comes out.
        FcmTokenCallback(fragment, true, jwt).onComplete(Tasks.forResult("push-1"))
        assertTrue(Servers.community.tokensOf("1001").contains("push-1"))
        FcmTokenCallback(fragment, false, jwt).onComplete(Tasks.forResult("push-1"))
        assertFalse(Servers.community.tokensOf("1001").contains("push-1"))
    }

    @Test
    fun progressAndNavigation() {
        val progress = fragment.requireView().findViewById<View>(R.id.progress)
        // showProgress and goneProgress only reach the view after idle, so visibility is read
        // after idle.
        bridge.showProgress(); HostActivity.idle()
        assertEquals(View.VISIBLE, progress.visibility)
        bridge.goneProgress(); HostActivity.idle()
        assertEquals(View.GONE, progress.visibility)

        val manager = fragment.requireActivity().supportFragmentManager
        bridge.startOssLicense(); HostActivity.idle()
        assertTrue(manager.findFragmentById(R.id.fragmentContainer) is OssLicenseFragment)
        // Pops the license screen so that the next check sees TermsFragment on top.
        manager.popBackStackImmediate()
        bridge.startTerms(""); HostActivity.idle()
        assertTrue(manager.findFragmentById(R.id.fragmentContainer) is TermsFragment)
        // a script call that arrives after the WebView screen's view is gone does nothing (on a
        // device, an exception that reaches the main thread's handler ends the app)
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        bridge.startAppPrivacyPolicy(); HostActivity.idle()
        // Reset before asserting, so the handler does not stay on the thread after this call.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(null, crash)
        // TermsFragment replaced the WebView screen, so that screen's view was gone when
        // startAppPrivacyPolicy arrived. TermsFragment still being on top shows the call was
        // dropped.
        assertTrue(manager.findFragmentById(R.id.fragmentContainer) is TermsFragment)
    }

    @Test
    fun signInOpensTheBrowserAndSignInMenuShowsTheDialog() {
        // startSignIn opens the member account host with a state parameter and saves the return
        // URL under RETURN_URL.
        bridge.startSignIn("B1", "https://community.example/back")
        val uri = shadowActivity.nextStartedActivity.data!!
        assertEquals("member.account.example", uri.host)
        assertTrue(uri.toString().contains("state="))
        assertEquals("https://community.example/back", preferences.getString("RETURN_URL", ""))

        // startSignInMenu shows a dialog instead, and keeps it in fragment.alertDialog.
        bridge.startSignInMenu("B2", "https://community.example/back")
        assertNotNull(fragment.alertDialog)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // once the screen is gone, a late call only keeps the return URL
        val activity = fragment.requireActivity()
        // commitNow removes the fragment synchronously, so the calls that follow already see it
        // detached.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        bridge.startSignIn("", "https://community.example/later")
        bridge.startSignInMenu("", "https://community.example/later")
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals("https://community.example/later", preferences.getString("RETURN_URL", ""))
    }

    @Test
    fun fileChooserWithAndWithoutCamera() {
        val chrome = shadowOf(webView).webChromeClient as FileChooserChromeClient
        // An empty lambda is passed as the ValueCallback and null as the chooser parameters,
        // because only the dialog or chooser that follows is checked.
        chrome.onShowFileChooser(webView, {}, null)
        // first time without camera permission: the camera dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The first prompt records FIRST_PERMISSION_CHECK_CAMERA as false.
        assertFalse(preferences.getBoolean("FIRST_PERMISSION_CHECK_CAMERA", true))

        // Once CAMERA is granted, the next call starts a chooser for a result, with initial
        // intents added next to the picker.
        shadowOf(fragment.requireActivity().application).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(webView, {}, null)
        val chooser = shadowActivity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertNotNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
    }

    @Test
    fun chooserResultReachesThePageCallback() {
        var delivered: Array<Uri>? = null
        // Sets the page's pending callback directly instead of going through onShowFileChooser.
        fragment.mFilePathCallback = ValueCallback { delivered = it }
        val picked = Uri.parse("content://media/external/images/1")
        // With request code 3 and a RESULT_OK intent carrying data, the handler delivers the
        // picked uri as a one-element array and clears mFilePathCallback.
        PermissionResultHandler(fragment, 3).onActivityResult(ActivityResult(Activity.RESULT_OK, Intent().setData(picked)))
        assertEquals(picked, delivered!![0])
        assertEquals(null, fragment.mFilePathCallback)
    }

    @Test
    fun backWithoutHistoryGoesHome() {
        // ResultCallback(1, ...) receives the script's answer "0", and the WebView then loads the
        // community root.
        ResultCallback(1, fragment).onReceiveValue("0")
        assertEquals("https://community.example/", shadowOf(webView).lastLoadedUrl)
    }
}
