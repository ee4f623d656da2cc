/*
 * Bridges script on a page shown in the fragment's WebView to the native app: the page calls the
 * annotated methods to read flags, toggle text size and notification settings, store or clear
 * sign-in tokens, log analytics events, drive a progress overlay and open other screens or an
 * external sign-in page. Every preference access goes through the two reified helpers below, on
 * the default SharedPreferences. JavaScript interface methods run on a background thread, so view
 * work is moved to the main thread with launch or runOnUiThread. Many methods check isAdded first,
 * because a call can arrive while the fragment is detached.
 */
package app.analytics

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.valneria.mobile_phone.rakurakucommunity.NotificationHelper
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import settings.PreferenceKey
import app.util.createRandomString
import app.fragments.AlertDialogHelper
import app.fragments.DisableFlagAction
import app.fragments.EnableFlagAction
import app.fragments.FcmTokenCallback
import app.fragments.OssLicenseFragment
import app.fragments.TermsFragment
import app.fragments.WebViewFragment
import kotlin.coroutines.CoroutineContext

// Reads a preference by its Kotlin type; only Int, Float, Long, Boolean and String are supported.
private inline fun <reified T> SharedPreferences.getValue(key: String, defaultValue: Any?): T {
    // The branch is chosen by the reified type, and the default is cast to match it. For example,
    // getValue<Boolean>("X", false) calls getBoolean. A default of another type fails the cast
    // before the preference is even read.
    return when (T::class) {
        Int::class -> getInt(key, defaultValue as Int) as T
        Float::class -> getFloat(key, defaultValue as Float) as T
        Long::class -> getLong(key, defaultValue as Long) as T
        Boolean::class -> getBoolean(key, defaultValue as Boolean) as T
        String::class -> getString(key, defaultValue as String) as T
        else -> throw Exception(
            "\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u578b\u3092\u6307\u5b9a\u3057\u3066\u3044\u307e\u3059 : " + T::class.java.simpleName
        )
    }
}

// Writes a preference by its Kotlin type; only Int, Float, Long, Boolean and String are supported.
private inline fun <reified T> SharedPreferences.Editor.putValue(key: String, value: T): SharedPreferences.Editor {
    when (T::class) {
        Int::class -> putInt(key, value as Int)
        Float::class -> putFloat(key, value as Float)
        Long::class -> putLong(key, value as Long)
        Boolean::class -> putBoolean(key, value as Boolean)
        String::class -> putString(key, value as String)
        else -> throw Exception(
            "\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u578b\u3092\u6307\u5b9a\u3057\u3066\u3044\u307e\u3059 : " + T::class.java.simpleName
        )
    }
    // The same editor is returned so that callers can chain apply() directly.
    return this
}

/**
 * The scope's context is only Dispatchers.Main, with no Job. Launched blocks are therefore not
 * cancelled with the fragment, which is why each one checks isAdded again when it runs.
 */
class WebViewJSInterface(private val webViewFragment: WebViewFragment) : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    @JavascriptInterface
    fun isDefaultTextSize(): Boolean {
        return webViewFragment.textZoomApplied
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun isOpenUserNotification(): Boolean {
        return webViewFragment.isOpenUserNotificationEnabled
    }

    @JavascriptInterface
    fun isPostNotificationSettingStatus(): Boolean {
        // When the fragment is detached, this reports true without asking the system.
        if (!webViewFragment.isAdded) {
            return true
        }
        val context = webViewFragment.requireContext()
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    @JavascriptInterface
    fun toggleTextSize() {
        // requireActivity throws if the fragment is detached, and the toggle itself is posted to
        // the UI thread because it touches the WebView.
        webViewFragment.requireActivity().runOnUiThread {
            webViewFragment.toggleTextSize()
        }
    }

    @JavascriptInterface
    fun showSettingForPostNotification() {
        if (!webViewFragment.isAdded) {
            return
        }
        // The flag is set before the settings screen opens, so the fragment can read it when the
        // launcher's result returns.
        webViewFragment.requestFinishFlag = true

        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"

        // The action string matches Settings.ACTION_APP_NOTIFICATION_SETTINGS. The two plain
        // extras are the keys older settings screens read, and the third is
        // Settings.EXTRA_APP_PACKAGE for newer ones.
        intent.putExtra("app_package", webViewFragment.requireActivity().packageName)
        intent.putExtra("app_uid", webViewFragment.requireActivity().applicationInfo.uid)

        intent.putExtra("android.provider.extra.APP_PACKAGE", webViewFragment.requireActivity().packageName)

        // The intent goes through the fragment's registered result launcher rather than
        // startActivity, so the fragment is called back when the user returns.
        webViewFragment.requestSettingForPostNotification.launch(intent)
    }

    @JavascriptInterface
    fun getVersionCode(): String {
        // The value is a fixed literal, separate from the versionCode query value in
        // startAppPrivacyPolicy, so each must be changed on its own.
        return "6.1"
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun toggleOpenUserNotification() {
        // The stored JWT is encrypted, so it is decrypted here before being handed to the token
        // callback.
        val jwt = CipherHelper(webViewFragment.requireContext())
            .decrypt(PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).getValue<String?>("JWT", ""))
        // The new state is the inverse of the fragment's current flag. It is written to
        // preferences at once, before the asynchronous token request completes.
        val isEnable = !webViewFragment.isOpenUserNotificationEnabled
        PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit().putValue("IS_OPEN_USER_NOTIFICATION", isEnable).apply()
        // FcmTokenCallback runs later, when the token task finishes, and receives the new state
        // and the decrypted JWT.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(FcmTokenCallback(webViewFragment, isEnable, jwt))
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun setToken(token: String) {
        if (!webViewFragment.isAdded) {
            return
        }
        // The token is stored encrypted, but the raw value is what reaches FcmTokenCallback below.
        PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit()
            .putValue("JWT", CipherHelper(webViewFragment.requireContext()).encrypt(token)).apply()

        // The two remove methods set this flag to true. It is cleared only when notifications are
        // enabled, so while they are off the pending update carries over to the next setToken
        // call.
        val needUpdate = PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext())
            .getValue<Boolean>("NEED_OPEN_USER_FCM_TOKEN_UPDATE", PreferenceKey.NEED_OPEN_USER_FCM_TOKEN_UPDATE.defaultValue)
        if (needUpdate) {
            val isEnabled = PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext())
                .getValue<Boolean>("IS_OPEN_USER_NOTIFICATION", PreferenceKey.IS_OPEN_USER_NOTIFICATION.defaultValue)
            if (isEnabled) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener(FcmTokenCallback(webViewFragment, true, token))
                // The flag is cleared right after the listener is registered, not when the
                // callback finishes, so a failed token request is not retried by a later setToken.
                PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit().putValue(
                    "NEED_OPEN_USER_FCM_TOKEN_UPDATE", false
                ).apply()
            }
        }
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun removeToken() {
        // Each key is written through its own editor and apply(), so the four writes are queued
        // separately rather than committed as one batch.
        PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit().putValue(
            "JWT", ""
        ).apply()
        PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit().putValue(
            "IXDETOR_TOKEN", ""
        ).apply()
        PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit()
            .putValue("IXDETOR_TOKEN_EXPIRES", "").apply()
        PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit().putValue(
            "NEED_OPEN_USER_FCM_TOKEN_UPDATE", true
        ).apply()
        // Only this variant asks the fragment to clear WebView history;
        // removeTokenWithNotification does not.
        webViewFragment.needClearWebHistory = true
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun removeTokenWithNotification() {
        val context = webViewFragment.requireContext()
        // Shown notifications are cancelled before the stored tokens are blanked.
        NotificationHelper.cancelAllNotifications(context)

        PreferenceManager.getDefaultSharedPreferences(context).edit().putValue(
            "JWT", ""
        ).apply()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putValue(
            "IXDETOR_TOKEN", ""
        ).apply()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putValue("IXDETOR_TOKEN_EXPIRES", "").apply()
        PreferenceManager.getDefaultSharedPreferences(webViewFragment.requireContext()).edit().putValue(
            "NEED_OPEN_USER_FCM_TOKEN_UPDATE", true
        ).apply()
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun getRegistrationId(): String {
        val context = webViewFragment.requireContext()

        // Only IXDETOR_TOKEN is stored encrypted; the user ID and the expiry are read as plain
        // strings.
        val userID = PreferenceManager.getDefaultSharedPreferences(context).getValue<String>("IXDETOR_USERID", "")
        val decrypter = CipherHelper(context)
        val token = decrypter.decrypt(PreferenceManager.getDefaultSharedPreferences(context).getValue<String>("IXDETOR_TOKEN", ""))
        val expires = PreferenceManager.getDefaultSharedPreferences(context).getValue<String>("IXDETOR_TOKEN_EXPIRES", "")

        // The user ID is returned only when all three values are non-empty. After removeToken the
        // token and expiry are "", so the page gets "" even though IXDETOR_USERID is untouched.
        return if (token.isEmpty() || expires.isEmpty() || userID.isEmpty()) {
            ""
        } else {
            userID
        }
    }

    @JavascriptInterface
    fun showProgress() {
        // The view lookup is posted to the main thread, and the isAdded check runs there, at
        // execution time.
        launch {
            if (webViewFragment.isAdded) {
                (webViewFragment.view?.findViewById<View>(R.id.progress) as ConstraintLayout).visibility = View.VISIBLE
            }
        }
    }

    @JavascriptInterface
    fun goneProgress() {
        launch {
            if (webViewFragment.isAdded) {
                (webViewFragment.view?.findViewById<View>(R.id.progress) as ConstraintLayout).visibility = View.GONE
            }
        }
    }

    @JavascriptInterface
    fun startAppPrivacyPolicy() {
        // The safe cast means nothing loads when the fragment has no view at that moment.
        launch {
            (webViewFragment.view?.findViewById<View>(R.id.webViewInFragment) as? WebView)
                ?.loadUrl("https://portal.example/terms/privacypolicy?versionCode=60100")
        }
    }

    @JavascriptInterface
    fun startTerms(btnId: String) {
        // A blank button ID skips the analytics event, but the navigation still happens.
        if (!btnId.isBlank()) {
            RakuCommApplication.instance.analyticsEvent.sendButtonEvent(btnId)
        }
        // replace removes the WebView fragment's view from the container; back navigation restores
        // it from the back stack entry named after this class.
        webViewFragment.requireActivity().supportFragmentManager.beginTransaction()
            .addToBackStack(this::class.java.simpleName)
            .replace(R.id.fragmentContainer, TermsFragment())
            .commit()
    }

    @JavascriptInterface
    fun startOssLicense() {
        // Unlike startTerms, this hides the WebView fragment and adds the license screen on top,
        // so the WebView keeps its view and page state.
        webViewFragment.requireActivity().supportFragmentManager.beginTransaction()
            .addToBackStack(this::class.java.simpleName)
            .hide(webViewFragment)
            .add(R.id.fragmentContainer, OssLicenseFragment())
            .commit()
    }

    @JavascriptInterface
    fun sendAnalyticsEvent(id: String) {
        // The ID is routed by its first letter, case-sensitively. For example, "S10" is logged as
        // a screen, "B3" as a button, and "s10" or "X1" are dropped silently.
        when {
            id.startsWith("S") -> {
                RakuCommApplication.instance.analyticsEvent.sendScreenEvent(id)
            }
            id.startsWith("B") -> {
                RakuCommApplication.instance.analyticsEvent.sendButtonEvent(id)
            }
        }
    }

    @JavascriptInterface
    fun inputPhoto() {
        // The number of shared images decides how many photos the script clicks; with none it does
        // nothing.
        val imageCount = webViewFragment.sharedUris.uris.size
        if (imageCount <= 0) return
        // Clicks one unselected photo after another, waiting for the list to change in between
        val script = """
            javascript:(function() {
                function selectPhoto() {
                    var file = document.querySelector('ul.choosePhotoList li:not(.selected) a');
                    file.click();
                }
                function registWaitEvent(waitEventCount) {
                    var observer = new MutationObserver(function (record, observer) {
                        if (waitEventCount <= 0) {
                            Android.goneProgress();
                        } else {
                            selectPhoto();
                            registWaitEvent(waitEventCount - 1);
                        }
                        observer.disconnect();
                    });
                    var observeTarget = document.querySelector('ul.choosePhotoList');
                    observer.observe(observeTarget, {attributes: true, subtree: true, childList: true});
                }
                Android.showProgress();
                selectPhoto();
                registWaitEvent(${imageCount - 1});
            })()
            """.trimIndent().replace("\n", "")
        // Newlines are stripped so the script forms one javascript: URL. With 3 images, it clicks
        // once and calls registWaitEvent(2). Each later list change clicks again, counting 2 to 1
        // to 0, and the third change calls goneProgress, for 3 clicks in total.
        launch {
            if (webViewFragment.isAdded) {
                (webViewFragment.view?.findViewById<View>(R.id.webViewInFragment) as WebView).loadUrl(script)
            }
        }
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun startSignIn(btnId: String, returnUrl: String) {
        if (!btnId.isBlank()) {
            RakuCommApplication.instance.analyticsEvent.sendButtonEvent(btnId)
        }
        // RETURN_URL is written before the isAdded check, through the application context, so it
        // is stored even when the rest is skipped.
        PreferenceManager.getDefaultSharedPreferences(RakuCommApplication.instance).edit().putValue(
            "RETURN_URL", returnUrl
        ).apply()
        if (!webViewFragment.isAdded) {
            return
        }
        // From here on, work happens only while attached; the RETURN_URL write above does not
        // depend on that.
        val context = webViewFragment.requireContext()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putValue(
            "IS_NEED_IXDETOR_USER_INFO", false
        ).apply()
        // This fragment flag is reset before the app hands control to the external sign-in page.
        webViewFragment.clearDeviceTokenProcess = false
        // state and nonce are new random strings on each call. The returnUrl query value comes
        // from the fragment's getReturnUrl(), not straight from this method's parameter.
        val query = mapOf(
            "returnUrl" to webViewFragment.getReturnUrl(),
            "state" to createRandomString(),
            "scope" to "claim_all",
            "nonce" to createRandomString(),
            "client_id" to webViewFragment.clientId
        )
        // The route is appended as an already-encoded path, so its '#' is not escaped, and the
        // fragment's getQuery output is set as the encoded query.
        val uri = Uri.parse("https://member.account.example").buildUpon()
            .appendEncodedPath("#/register").encodedQuery(webViewFragment.getQuery(query)).build()
        // ACTION_VIEW hands the URI to whatever app handles it, usually a browser, outside this
        // WebView.
        Intent(Intent.ACTION_VIEW, uri).run {
            webViewFragment.requireActivity().startActivity(this)
        }
    }

    @JavascriptInterface
    @Throws(Exception::class)
    fun startSignInMenu(btnId: String, returnUrl: String) {
        if (!btnId.isBlank()) {
            RakuCommApplication.instance.analyticsEvent.sendButtonEvent(btnId)
        }
        PreferenceManager.getDefaultSharedPreferences(RakuCommApplication.instance).edit().putValue(
            "RETURN_URL", returnUrl
        ).apply()
        if (!webViewFragment.isAdded) {
            return
        }
        // Any earlier dialog or helper dialog is dismissed first, so only the one built here stays
        // on screen.
        webViewFragment.analyticsEvent.sendScreenEvent("S381")
        webViewFragment.dialog?.dismiss()
        webViewFragment.alertDialog?.dismiss()
        val dialogHelper = AlertDialogHelper(webViewFragment.requireActivity())
        // Each message area is made visible and filled only if the layout contains it; a missing
        // view is skipped by the safe calls.
        dialogHelper.contentView?.findViewById<LinearLayout>(R.id.MessageArea1)?.let {
            it.visibility = View.VISIBLE
            AlertDialogHelper.setTextFromResource(
                dialogHelper.contentView?.findViewById<TextView>(R.id.dialogMessage1),
                R.string.permission_phone_number_message1
            )
        }
        dialogHelper.contentView?.findViewById<LinearLayout>(R.id.MessageArea2)?.let {
            it.visibility = View.VISIBLE
            AlertDialogHelper.setTextFromResource(
                dialogHelper.contentView?.findViewById<TextView>(R.id.dialogMessage2),
                R.string.permission_phone_number_message2
            )
        }
        AlertDialogHelper.setTextFromResource(
            dialogHelper.contentView?.findViewById<TextView>(R.id.dialogHeaderMessage),
            R.string.permission_phone_number_header
        )
        AlertDialogHelper.setTextFromResource(
            dialogHelper.contentView?.findViewById<TextView>(R.id.dialogFooterMessage),
            R.string.permission_phone_number_footer
        )
        // The positive button runs EnableFlagAction and the negative one runs DisableFlagAction,
        // both bound to this fragment.
        dialogHelper.setButton(
            dialogHelper.contentView?.findViewById<Button>(R.id.dialogPositiveButton),
            R.string.next, EnableFlagAction(webViewFragment)
        )
        dialogHelper.setButton(
            dialogHelper.contentView?.findViewById<Button>(R.id.dialogNegativeButton),
            R.string.permission_phone_number_login, DisableFlagAction(webViewFragment)
        )
        dialogHelper.builder?.setCancelable(true)
        // The dialog is created only while the activity is alive, and isFinishing is checked again
        // just before show().
        if (!dialogHelper.activity.isDestroyed && !dialogHelper.activity.isFinishing) {
            dialogHelper.dialog = dialogHelper.builder?.create()
            if (!dialogHelper.activity.isFinishing) {
                dialogHelper.dialog?.show()
            }
        }
        // The builder is dropped once the dialog exists. Storing the helper in the fragment lets
        // the next call dismiss this dialog through alertDialog.
        dialogHelper.builder = null
        webViewFragment.alertDialog = dialogHelper
    }
}
