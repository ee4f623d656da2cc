/*
 * Exercises the account menu, sign-in and migration sign-in screens against the account and
 * community servers from Servers. Each test checks what a button or call leaves in the default
 * shared preferences, which activity it starts and which dialog text it shows. Each test sets up
 * the device phone number, the permission state and the preference keys it needs through Screen
 * helpers and direct edits before it shows a screen. The migration tests share one helper, which
 * reports its result through resultHolder.
 */
package app.fragments

import android.Manifest
import android.app.Activity
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import app.analytics.CipherHelper
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.MigrationSignInFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.HostActivity
import testing.Screen
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    companion object {
        /**
         * Reads Servers.account and Servers.community once per class, before any test, so whatever
         * their first access sets up is done before a screen calls out to them.
         */
        @BeforeClass @JvmStatic
        fun servers() { Servers.account; Servers.community }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun dialogText() = Screen.dialogs().joinToString { Screen.texts(it.window!!.decorView).joinToString(" ") }

    @Test
    fun easySignUpForANewNumberStoresTheUserAndOpensTheRegisterBrowser() {
        // This is the number the device reports, and sign-up must copy it into TELNO.
        Screen.devicePhone("09055550001")
        preferences.edit().putBoolean("IS_GAME_STARTED", true).commit()
        val menu = HostActivity.show(AccountMenuFragment())
        menu.requireView().findViewById<Button>(R.id.kantanSignUpButton).performClick()
        // A stored user id beginning with 'U' shows that the account server created a user for
        // this number.
        assertTrue(preferences.getString("IXDETOR_USERID", "")!!.startsWith("U"))
        assertEquals("09055550001", preferences.getString("TELNO", ""))
        val uid = preferences.getString("IXDETOR_USERID", "")!!
        // The FCM_TOKEN preference must equal the registration id the account server recorded for
        // the new user id.
        assertEquals(preferences.getString("FCM_TOKEN", ""), Servers.account.registrationIdOf(uid))
        val browser = shadowOf(menu.requireActivity()).nextStartedActivity.data.toString()
        // The URL is also the assertion message, so a failure prints the URL that was actually
        // opened.
        assertTrue(browser, browser.startsWith("https://member.example/#/gameRegister?") && browser.contains("token="))
    }

    @Test
    fun knownNumberWithAWrongStoredPasswordShowsTheLoginFailedDialog() {
        Screen.devicePhone("09055550002")
        // The server knows U900002 with the password 'right'. The preferences below hold the same
        // id with 'wrong', encrypted with CipherHelper the way the app reads it.
        Servers.account.addAccount("U900002", "right", "09055550002", false)
        preferences.edit().putBoolean("IS_GAME_STARTED", true).putString("IXDETOR_USERID", "U900002")
            .putString("IXDETOR_PASSWORD", CipherHelper(context).encrypt("wrong")).commit()
        val menu = HostActivity.show(AccountMenuFragment())
        menu.checkPhoneNumberAndSignUp()
        assertTrue(dialogText().contains(context.getString(R.string.dialog_msg_already_exist)))
    }

    @Test
    fun missingPhonePermissionShowsThePermissionDialog() {
        // the phone-state permission alone can't read the number on this API level: the number permission is asked for
        Screen.phoneStatePermissionOnly()
        val menu = HostActivity.show(AccountMenuFragment())
        val activity = menu.requireActivity()
        menu.checkPhoneNumberAndSignUp()
        assertTrue(dialogText().contains(context.getString(R.string.dialog_msg_tel_permission_usage_kantan_sign_up)))
        Screen.dialogs().single().findViewById<Button>(R.id.dialogPositiveButton).performClick()
        // Only READ_PHONE_NUMBERS is requested after the dialog's positive button is pressed, and
        // it is the only permission requested.
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Clears the queue of started activities, so the later nextStartedActivity returns the
        // settings intent and not an earlier one.
        shadowOf(activity).clearNextStartedActivities()
        // all denied for good (asked before, the system shows its dialog no more): the button leads to the settings screen
        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        menu.requireView().findViewById<Button>(R.id.kantanSignUpButton).performClick()
        assertTrue(dialogText().contains(context.getString(R.string.dialog_msg_tel_permission_usage_kantan_sign_up)))
        Screen.dialogs().single().findViewById<Button>(R.id.dialogPositiveButton).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun signInScreenButtons() {
        val signIn = HostActivity.show(SignInFragment())
        val activity = signIn.requireActivity()
        // mailAndGoogleButton opens the login URL as an activity. ixdetorButton instead swaps in
        // MigrationSignInFragment, which only becomes current after idle runs the pending change.
        signIn.requireView().findViewById<Button>(R.id.mailAndGoogleButton).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().startsWith("https://login.example/#/login?"))
        signIn.requireView().findViewById<Button>(R.id.ixdetorButton).performClick()
        HostActivity.idle()
        assertTrue(Screen.current(activity) is MigrationSignInFragment)
    }

    /**
     * The migration listener sets this to (result, failureCause). It lives on the test instance,
     * so a second migrationSignIn in the same test needs it cleared first; otherwise the wait ends
     * at once on the old value.
     */
    private var resultHolder: Pair<Int, Int>? = null

    /**
     * Adds account U900003 with the password 'secret', fills the form and taps login. It then
     * waits until the listener reports or a dialog shows, presses every showing dialog's positive
     * button, and returns whatever the listener holds, or null if it never reported.
     */
    private fun migrationSignIn(password: String): Pair<Int, Int>? {
        Screen.devicePhone("09055550003")
        Servers.account.addAccount("U900003", "secret", "09055550003", false)
        val fragment = MigrationSignInFragment.newInstance(true)
        fragment.setListener(object : MigrationSignInFragment.Listener {
            override fun onResult(result: Int, failureCause: Int) { resultHolder = result to failureCause }
        })
        HostActivity.show(fragment)
        fragment.requireView().findViewById<EditText>(R.id.userIdEdit).setText("U900003")
        fragment.requireView().findViewById<EditText>(R.id.passwordEdit).setText(password)
        fragment.requireView().findViewById<Button>(R.id.loginButton).performClick()
        Screen.waitFor { resultHolder != null || Screen.dialogs().isNotEmpty() }
        Screen.dialogs().forEach { it.findViewById<Button>(R.id.dialogPositiveButton).performClick() }
        return resultHolder
    }

    @Test
    fun migrationSignInReportsOkOrTheFailure() {
        // The right password reports RESULT_OK with cause 0 and stores the user id.
        assertEquals(Activity.RESULT_OK to 0, migrationSignIn("secret"))
        assertEquals("U900003", preferences.getString("IXDETOR_USERID", ""))
        // Cleared so that the second call waits for a fresh report instead of returning the first
        // one.
        resultHolder = null
        assertEquals(Activity.RESULT_FIRST_USER to -7, migrationSignIn("bad"))
    }
}
