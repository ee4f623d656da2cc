/*
 * Tests the two ways another app reaches this app's account: LoginUi, which it starts for a
 * result, and RakuRakuCommunityService, which it binds and calls through AuthStub with an
 * AuthCallback. Each test first writes a stored login into the default shared preferences, with
 * the password and token encrypted by CipherHelper, and may give the device a phone number through
 * Screen. It then starts the activity, or binds the service, and checks the result code and extras
 * or the callback's values. Bound-service tests call clientProcess before binding, so the calls
 * carry a foreign uid, pid and permission that the service can check.
 */
package com.valneria.mobile_phone.rakurakucommunity.external

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.DeadObjectException
import android.widget.Button
import androidx.preference.PreferenceManager
import app.analytics.CipherHelper
import app.fragments.WebViewFragment
import app.ixdetor.ipc.AuthCallback
import app.ixdetor.ipc.AuthStub
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.MigrationSignInFragment
import listener.FailureCause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowBuild
import stubs.CommunityApiStub
import testing.Screen
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class PartnerEntryTest {
    companion object {
        /**
         * Only the property reads matter here: they make Servers bring up both servers once,
         * before any test in the class runs.
         */
        @BeforeClass @JvmStatic
        fun servers() { Servers.account; Servers.community }

        /**
         * The permission a bound client must hold; clientProcess grants it to the CLIENT_PID and
         * CLIENT_UID pair only when asked.
         */
        const val BIND = "com.valneria.mobile_phone.rakurakucommunity.permission.BIND_RAKURAKUCOMMUNITY_SERVICE"
        /**
         * The uid and pid of the calling process; clientProcess and grantPermissions must use the
         * same pair for the grant to apply.
         */
        const val CLIENT_UID = 10999
        const val CLIENT_PID = 4242
    }

    /** Calls come from another process's uid; the system names no package for it unless told. */
    private fun clientProcess(holdsPermission: Boolean, packageName: String? = null) {
        ShadowBinder.setCallingUid(CLIENT_UID)
        ShadowBinder.setCallingPid(CLIENT_PID)
        // With the default null the uid has no package name; only
        // boundServiceRefusesAPackageOtherThanThePartner gives it a foreign one.
        shadowOf(context.packageManager).setNameForUid(CLIENT_UID, packageName)
        // The grant is keyed by pid and uid, so it holds only while ShadowBinder reports these ids
        // for the call.
        if (holdsPermission) shadowOf(context).grantPermissions(CLIENT_PID, CLIENT_UID, BIND)
    }

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Writes the login as the app keeps it: consent flag, an FCM token, the user id in clear, the
     * password and token encrypted, the expiry as text and TELNO; commit() is synchronous, so the
     * values are there before the next line starts the activity or service.
     */
    private fun storedLogin(uid: String, password: String, token: String, expires: String, telNo: String) {
        val cipher = CipherHelper(context)
        preferences.edit().putBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", true).putString("FCM_TOKEN", "t")
            .putString("IXDETOR_USERID", uid).putString("IXDETOR_PASSWORD", cipher.encrypt(password))
            .putString("IXDETOR_TOKEN", cipher.encrypt(token)).putString("IXDETOR_TOKEN_EXPIRES", expires)
            .putString("TELNO", telNo).commit()
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, even for an activity that
     * finishes in onCreate, unlike Screen.launch.
     */
    private fun startLoginUi() = Robolectric.buildActivity(LoginUi::class.java, Intent(context, LoginUi::class.java)).setup().get()

    /** LoginUi, started by the partner app, ends at once with OK and the stored account. */
    private fun assertLoginUiReturns(userId: String, accessToken: String) {
        val activity = startLoginUi()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The partner reads the account from the result extras "userId" and "accessToken".
        assertEquals(userId, shadowOf(activity).resultIntent.getStringExtra("userId"))
        assertEquals(accessToken, shadowOf(activity).resultIntent.getStringExtra("accessToken"))
    }

    @Test
    fun validStoredLoginReturnsOkWithUserAndToken() {
        // TELNO matches the device's number and the expiry lies far ahead, so LoginUi answers
        // without showing any screen.
        Screen.devicePhone("09011110001")
        storedLogin("U1", "pw", "token-1", "Fri, 01-Jan-2100 00:00:00 Coordinated Universal Time", "09011110001")
        assertLoginUiReturns("U1", "token-1")
    }

    @Test
    fun expiredTokenOrUnreadableNumberOpensTheMigrationSignIn() {
        Screen.devicePhone("09011110002")
        // An expiry already past keeps LoginUi from returning; it shows the migration sign-in
        // instead.
        storedLogin("U1", "pw", "token-1", "Thu, 01-Jan-2015 00:00:00 Coordinated Universal Time", "09011110002")
        val activity = startLoginUi()
        // The fragment may only appear after the main looper has run for a while, so the test
        // pumps it until the container holds one.
        Screen.waitFor { Screen.current(activity) != null }
        assertTrue(Screen.current(activity) is MigrationSignInFragment)
        // a valid token, but only the phone-state permission, which can't read the number on this API level
        storedLogin("U1", "pw", "token-1", "Fri, 01-Jan-2100 00:00:00 Coordinated Universal Time", "09011110002")
        // This denies READ_PHONE_NUMBERS and makes the SubscriptionManager shadow refuse the
        // number, even though the token is valid.
        Screen.phoneStatePermissionOnly()
        val second = startLoginUi()
        Screen.waitFor { Screen.current(second) != null }
        assertTrue(Screen.current(second) is MigrationSignInFragment)
        // its login asks for the number permission
        Screen.current(second)!!.requireView().findViewById<Button>(R.id.loginButton).performClick()
        // single() also fails if the click requested more than one permission.
        assertEquals(android.Manifest.permission.READ_PHONE_NUMBERS, shadowOf(second).lastRequestedPermission.requestedPermissions.single())
    }

    /** A signed-in community user (consent given, JWT stored) starts the app from the launcher. */
    private fun launchSignedInAs(communityUser: String) {
        // The launch runs as for a user who has allowed notifications.
        shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // 60100 is the version that the community server reports as the latest in
        // HttpRequestServiceTest.
        preferences.edit().putBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", true).putInt("APP_VERSION_CODE", 60100)
            .putString("JWT", CipherHelper(context).encrypt(CommunityApiStub.jwtFor(communityUser, "1"))).commit()
        val activity = Screen.launch(Screen.launcherIntent())
        // The stored migration info is checked only after the WebView fragment shows.
        Screen.waitFor { Screen.current(activity) is WebViewFragment }
    }

    @Test
    fun launchStoresTheMigrationInfoThatLoginUiReturns() {
        // User 1002 has no migration info, so IXDETOR_USERID stays empty.
        launchSignedInAs("1002") // no migration info
        assertEquals("", preferences.getString("IXDETOR_USERID", ""))
        // For user 1001 the launch writes the uid in clear and the password encrypted.
        launchSignedInAs("1001")
        assertEquals("U1001", preferences.getString("IXDETOR_USERID", ""))
        assertEquals("secret1001", CipherHelper(context).decrypt(preferences.getString("IXDETOR_PASSWORD", "")))
        Screen.devicePhone("09011110001")
        preferences.edit().putString("TELNO", "09011110001").commit()
        // The token is compared as the exact string that the server returns for U1001.
        assertLoginUiReturns("U1001", "dG9rZW4xMDAx")
    }

    @Test
    fun unsupportedModelShowsItsDialogAndOkEndsWithTheFailure() {
        // This sets Build.MODEL for this test to a model that LoginUi refuses.
        ShadowBuild.setModel("F-08E")
        val activity = startLoginUi()
        // single() also shows that no other dialog of the app is open.
        val dialog = Screen.dialogs().single()
        assertTrue(Screen.texts(dialog.window!!.decorView).contains(context.getString(R.string.dialog_msg_specific_device)))
        dialog.findViewById<Button>(R.id.dialogPositiveButton).performClick()
        // A failure is reported as RESULT_FIRST_USER plus a failureCause int extra; the
        // getIntExtra default of 0 is used only if the extra is missing.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).resultCode)
        assertEquals(FailureCause.UNSUPPORTED_DEVICE, shadowOf(activity).resultIntent.getIntExtra("failureCause", 0))
    }

    @Test(expected = IllegalStateException::class)
    fun callerOtherThanThePartnerIsRefused() {
        val controller = Robolectric.buildActivity(LoginUi::class.java, Intent(context, LoginUi::class.java))
        // The calling activity must be set before setup, because LoginUi checks it while it is
        // created; the test passes only if setup throws IllegalStateException.
        shadowOf(controller.get()).setCallingActivity(ComponentName("com.example.other", "com.example.other.Main"))
        controller.setup()
    }

    private fun bindAndSignIn(): Triple<Int, String, String> {
        // onBind with an empty Intent gives the binder directly; the call and its callback run on
        // the test thread, so received is set once signIn returns.
        val binder = Robolectric.setupService(RakuRakuCommunityService::class.java).onBind(Intent())
        val service = AuthStub.asInterface(binder)
        var received: Triple<Int, String, String>? = null
        service.registerCallback(object : AuthCallback.Stub() {
            override fun onResult(result: Int, token: String, userId: String) { received = Triple(result, token, userId) }
        })
        service.signIn()
        // The !! fails the test if signIn returned without calling onResult.
        return received!!
    }

    @Test
    fun boundServiceSignsInWithStoredCredentials() {
        clientProcess(holdsPermission = true)
        Screen.devicePhone("09011110003")
        Servers.account.addAccount("U1003", "pw3", "09011110003", false)
        // With an empty expiry and the token "old", the service signs in again: result 0, a new
        // token, and that token stored encrypted.
        storedLogin("U1003", "pw3", "old", "", "09011110003")
        val (result, token, userId) = bindAndSignIn()
        assertEquals(0, result)
        assertEquals("U1003", userId)
        assertTrue(token.isNotEmpty() && token != "old")
        // The new token is written back encrypted under IXDETOR_TOKEN.
        assertEquals(token, CipherHelper(context).decrypt(preferences.getString("IXDETOR_TOKEN", "")))
    }

    @Test
    fun boundServiceWithoutCredentialsOrPhoneNumber() {
        clientProcess(holdsPermission = true)
        // With nothing stored, the callback gets -7 with an empty token and user id.
        assertEquals(Triple(-7, "", ""), bindAndSignIn())
        // There are stored credentials but no TELNO and no phone permission, so the service
        // reports -100.
        storedLogin("U1003", "pw3", "old", "", "")
        // no phone permission: no device number
        assertEquals(-100, bindAndSignIn().first)
        // the phone-state permission alone can't read the number on this API level
        Screen.phoneStatePermissionOnly()
        // READ_PHONE_STATE alone gives the same -100.
        assertEquals(-100, bindAndSignIn().first)
    }

    @Test
    fun boundServiceStillAnswersAfterAClientDiedDuringAResult() {
        clientProcess(holdsPermission = true)
        val service = AuthStub.asInterface(Robolectric.setupService(RakuRakuCommunityService::class.java).onBind(Intent()))
        var calls = 0
        service.registerCallback(object : AuthCallback.Stub() {
            // Only the first onResult throws; calls counts every delivery.
            override fun onResult(result: Int, token: String, userId: String) { if (calls++ == 0) throw DeadObjectException() }
        })
        // The DeadObjectException reaches the signIn caller; the second signIn still delivers to
        // the same callback, so calls ends at 2.
        assertThrows(DeadObjectException::class.java) { service.signIn() }
        service.signIn()
        assertEquals(2, calls)
    }

    @Test(expected = IllegalStateException::class)
    fun boundServiceRefusesACallerWithoutThePermission() {
        // Without the bind permission, the call must throw IllegalStateException.
        clientProcess(holdsPermission = false)
        bindAndSignIn()
    }

    @Test(expected = IllegalStateException::class)
    fun boundServiceRefusesAPackageOtherThanThePartner() {
        // The permission is held, but the uid's package is foreign, so the call must still throw.
        clientProcess(holdsPermission = true, packageName = "com.example.other")
        bindAndSignIn()
    }
}
