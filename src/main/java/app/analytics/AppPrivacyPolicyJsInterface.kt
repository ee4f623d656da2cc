/*
 * Bridges calls from the privacy-policy web page to native work for an AppPrivacyPolicyFragment:
 * logging button taps, refreshing the FCM token and choosing the next screen. Both bridge methods
 * log the button id on the main thread. startAgreeProcess then decrypts the stored JWT and may
 * fetch a new token. It routes by the fragment's flags (skipReadyCheck, showAgreeButton,
 * referrerUrl, savedArgs, embedded) and the host activity type. Finally it records in default
 * SharedPreferences that the policy was accepted.
 */
package app.analytics

import android.webkit.JavascriptInterface
import androidx.preference.PreferenceManager
import com.valneria.mobile_phone.rakurakucommunity.MainActivity
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import com.valneria.mobile_phone.rakurakucommunity.external.LoginUi
import com.google.firebase.messaging.FirebaseMessaging
import app.fragments.AppPrivacyPolicyFragment
import app.fragments.SignInFragment
import app.fragments.AccountMenuFragment
import app.fragments.WebViewFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import settings.PreferenceKey
import util.getUserIdFromJwt
import kotlin.coroutines.CoroutineContext

class AppPrivacyPolicyJsInterface(val fragment: AppPrivacyPolicyFragment) :
    CoroutineScope {
    /**
     * JavascriptInterface methods are called off the main thread; returning Dispatchers.Main makes
     * every launch run on the main thread, where fragment transactions and activity access are
     * allowed.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    @JavascriptInterface
    fun showAppPrivacypolicy(btnId: String) {
        // The bridge call returns to the page at once; the log runs later as a queued coroutine.
        this.launch {
            RakuCommApplication.instance.buttonLogger.log(btnId)
        }
    }

    @JavascriptInterface
    fun startAgreeProcess(btnId: String) {
        this.launch {
            RakuCommApplication.instance.buttonLogger.log(btnId)
            fragment.run {
                // The coroutine runs after the JavaScript call has returned, so the fragment may
                // have been detached by then; without this guard requireContext() and
                // requireActivity() would throw.
                if (isAdded) {
                    val cipher = CipherHelper(requireContext())
                    val storedJwt = PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .getString("JWT", "") as String
                    // The token is stored encrypted under the "JWT" key, so it is decrypted before
                    // any user id can be read from it.
                    var jwt = cipher.decrypt(storedJwt)
                    // Fall back to the dummy JWT when the stored one is blank
                    if (jwt.isBlank()) {
                        jwt = RakuCommApplication.instance.jwtProvider.getDummyJwt()
                    }
                    // With no usable JWT no token is sent; the flag records that the update is
                    // still pending.
                    if (jwt == "") {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                            .putBoolean("NEED_OPEN_USER_FCM_TOKEN_UPDATE", true)
                            .apply()
                    } else {
                        val userId = getUserIdFromJwt(jwt)
                        val isOpenUserNotification =
                            PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(
                                "IS_OPEN_USER_NOTIFICATION",
                                PreferenceKey.IS_OPEN_USER_NOTIFICATION.defaultValue as Boolean
                            )
                        // User "0" with notifications on always fetches a token; others only without a stored one
                        val needsTokenUpdate = if (userId != "0" || !isOpenUserNotification) {
                            val fcmToken = PreferenceManager.getDefaultSharedPreferences(requireContext())
                                .getString("FCM_TOKEN", "") as String
                            fcmToken.isBlank()
                        } else {
                            true
                        }
                        if (needsTokenUpdate) {
                            // The fetch is asynchronous, so the routing below does not wait for
                            // it; the listener acts only on success and sends the token with the
                            // user id, notification flag and JWT.
                            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    updateUserFcmToken(task.result, userId, isOpenUserNotification, jwt)
                                }
                            }
                        }
                    }
                    // checkLoginState is called only when the fragment asked to skip the ready
                    // check and the host implements LoginUi.
                    if (skipReadyCheck && requireActivity() is LoginUi) {
                        (requireActivity() as LoginUi).checkLoginState()
                    }

                    if (requireActivity() is MainActivity) {
                        // When the agree button was shown, the flow restarts through the splash
                        // instead of picking a screen here.
                        if (showAgreeButton) {
                            (requireActivity() as MainActivity).startSplash()
                        } else {
                            val isGameStarted =
                                PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(
                                    "IS_GAME_STARTED",
                                    PreferenceKey.IS_GAME_STARTED.defaultValue as Boolean
                                )
                            // The web view opens only if referrerUrl is null or blank, savedArgs
                            // is null or contains "profile", and the game has not started; with
                            // savedArgs null, containsKey gives null and null != false is true, so
                            // that clause passes.
                            if ((referrerUrl.isNullOrBlank() && savedArgs?.containsKey("profile") != false) && !isGameStarted) {
                                // IS_OPEN_USER is written before the transaction so the next
                                // screen can read it.
                                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                                    .putBoolean("IS_OPEN_USER", true)
                                    .apply()
                                val loginUrl = "https://community.example/login?reset=1"
                                val url = if (loginUrl.isBlank())
                                    referrerUrl
                                else {
                                    loginUrl
                                }
                                // replace removes this policy fragment from fragmentContainer, so
                                // the page that made the call goes away.
                                requireActivity().supportFragmentManager.beginTransaction().replace(
                                    R.id.fragmentContainer,
                                    WebViewFragment.newInstance(savedArgs, url),
                                    null
                                ).commit()
                            } else if (embedded) {
                                // Embedded hosts go to sign-in; all other cases fall through to
                                // the account menu.
                                requireActivity().supportFragmentManager.beginTransaction().replace(
                                    R.id.fragmentContainer,
                                    SignInFragment(),
                                    null
                                ).commit()
                            } else {
                                requireActivity().supportFragmentManager.beginTransaction().replace(
                                    R.id.fragmentContainer,
                                    AccountMenuFragment(),
                                    null
                                ).commit()
                            }
                        }
                    }
                    // This runs after routing and whatever the host activity type, so acceptance
                    // is stored even when no screen was replaced.
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                        .putBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", true)
                        .apply()
                    val isFirstPermissionCheck =
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(
                            "FIRST_SHOW_PERMISSION_CHECK_POST_NOTIFICATION",
                            PreferenceKey.FIRST_SHOW_PERMISSION_CHECK_POST_NOTIFICATION.defaultValue as Boolean
                        )
                    // Only the dialog flag is set here;
                    // FIRST_SHOW_PERMISSION_CHECK_POST_NOTIFICATION itself is left unchanged.
                    if (isFirstPermissionCheck) {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                            .putBoolean("IS_SHOW_POST_NOTIFICATION_DIALOG", true)
                            .apply()
                    }
                }
            }
        }
    }

}
