package start

import android.Manifest
import android.content.Intent
import android.telephony.SubscriptionManager
import androidx.preference.PreferenceManager
import app.analytics.CipherHelper
import app.fragments.decrypt
import app.ixdetor.ipc.AuthCallback
import app.ixdetor.ipc.AuthStub
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import com.valneria.mobile_phone.rakurakucommunity.external.LoginUi
import com.valneria.mobile_phone.rakurakucommunity.external.RakuRakuCommunityService
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import testing.Screen
import testing.Servers

/**
 * Start commands (README) for the partner app's entry points, with the account stand-in running.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartPartnerEntries {
    companion object {
        /** Before the app starts: it builds its API clients from the settings when it is created. */
        @BeforeClass @JvmStatic
        fun servers() { Servers.account; Servers.community }
    }

    private val context = RuntimeEnvironment.getApplication()

    /** LoginUi started for a result, as the partner app starts it. */
    @Test
    fun loginUi() {
        val activity = Robolectric.buildActivity(LoginUi::class.java, Intent().setClassName(context, LoginUi::class.java.name)).setup().get()
        Screen.waitFor(2000) { false }
        val shadow = shadowOf(activity)
        println("=== LoginUi ===\n" + Screen.describe(activity) +
            (if (activity.isFinishing) "result: ${shadow.resultCode} ${shadow.resultIntent?.extras?.keySet()?.associateWith { shadow.resultIntent.extras!!.get(it) }}\n" else ""))
    }

    /** The bound service, called by a client process that holds the bind permission. */
    @Test
    fun boundService() {
        // the device's number, and an account the app signed up earlier (stored as the sign-in menu stores it)
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, "09012345678")
        val signUp = RakuCommApplication.getInstance().httpRequestIxdetorService.signUp("09012345678")!!
        val cipher = CipherHelper(context)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IXDETOR_USERID", signUp.result.uid)
            .putString("IXDETOR_PASSWORD", cipher.encrypt(signUp.result.initialpwd))
            .putString("IXDETOR_TOKEN", cipher.encrypt(signUp.result.cookie.value.decrypt())).commit()

        ShadowBinder.setCallingUid(10999)
        ShadowBinder.setCallingPid(4242)
        shadowOf(context).grantPermissions(4242, 10999, "com.valneria.mobile_phone.rakurakucommunity.permission.BIND_RAKURAKUCOMMUNITY_SERVICE")
        val service = AuthStub.asInterface(Robolectric.setupService(RakuRakuCommunityService::class.java).onBind(Intent()))
        service.registerCallback(object : AuthCallback.Stub() {
            override fun onResult(result: Int, token: String, userId: String) =
                println("=== RakuRakuCommunityService ===\ncallback: (result=$result, token=$token, userId=$userId)")
        })
        service.signIn()
    }
}
