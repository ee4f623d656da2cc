/*
 * Handles sign-in requests from another app and returns the result to it through setResult.
 * onCreate runs the flow: when the activity was started for a result it checks the caller, then
 * runs the device, SIM and privacy-policy gates, and finally calls checkLoginState or shows the
 * privacy policy screen. checkLoginState either returns the stored credentials at once or shows
 * MigrationSignInFragment. onResult, which is also that fragment's listener callback, packs userId
 * and the decrypted accessToken (or failureCause) into the result Intent and finishes. Separately,
 * ProviderInstaller updates the security provider; a resolvable failure shows a Google Play
 * services dialog, and its return makes onPostResume retry the install.
 */
package com.valneria.mobile_phone.rakurakucommunity.external

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.commit
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import com.valneria.mobile_phone.rakurakucommunity.view.MigrationSignInFragment
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.messaging.FirebaseMessaging
import app.analytics.AnalyticsTracker
import app.analytics.AppConfig
import app.analytics.CipherHelper
import app.crash.CrashReporter
import listener.DismissListener
import listener.OkClickListener
import listener.SimOkListener
import messaging.TokenCompleteListener
import app.preferences.PreferencesProvider
import settings.PreferenceKey
import app.fragments.AppPrivacyPolicyFragment
import app.fragments.CustomDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 楽々コミュニティアプリの外部起動用ログインUI
 *
 * @constructor コミュニティアプリエントリークラスのインスタンスを生成します。
 */
class LoginUi : AppCompatActivity(), MigrationSignInFragment.Listener,
    ProviderInstaller.ProviderInstallListener {

    companion object {
        const val DEFAULT_CODE = 0
    }

    /**
     * Set only in onActivityResult when the Google Play services error dialog returns;
     * onPostResume reads it, retries the provider install once and clears it.
     */
    private var needsRecheck = false

    // 警告ダイアログ
    private var dialog: CustomDialog? = null

    /**
     * Records the screen IDs of the device and SIM warning dialogs shown in onCreate.
     */
    private val screenLogger: AnalyticsTracker =
        RakuCommApplication.component().analyticsTracker()

    /**
     * Called by MigrationSignInFragment through the listener, and directly by checkLoginState with
     * RESULT_OK when the stored login is still valid. Any result other than RESULT_OK and
     * RESULT_FIRST_USER is returned with an Intent that has no extras.
     */
    override fun onResult(result: Int, failureCause: Int) {
        val intent = Intent()
        when (result) {
            Activity.RESULT_FIRST_USER -> {
                // 認証処理が失敗扱いで返ってきた場合、失敗の理由を付加する
                intent.putExtra("failureCause", failureCause)
            }
            Activity.RESULT_OK -> {
                // 認証処理完了
                // 引き連れる認証成功時の値を設定
                var token: String?

                val preferences = PreferencesProvider.getPreferences(this)
                // A missing user ID is sent as an empty string rather than being left out.
                intent.putExtra(
                    "userId",
                    preferences.getString("IXDETOR_USERID", "") as String
                )

                // The token is stored encrypted under IXDETOR_TOKEN and is decrypted here, so the
                // caller receives plain text in accessToken.
                CipherHelper(this).apply {
                    val encryptedToken: String =
                        PreferencesProvider.getPreferences(this@LoginUi).getString(
                            "IXDETOR_TOKEN",
                            ""
                        ) as String
                    token = decrypt(encryptedToken)
                }
                intent.putExtra("accessToken", token)
            }
        }

        // Both branches end in finish, so the activity closes as soon as any result is set.
        setResult(result, intent)
        finish()
    }

    /**
     * ログイン状態チェック
     * ログインしている場合はトークンの有効期限をチェックする
     * トークンの有効期限が切れていないかつ電話番号(TELNO)が一致した場合OKを返す
     */
    fun checkLoginState() {
        // Each step below must pass for an immediate RESULT_OK: user ID and token present, token
        // not expired, and a device phone number equal to the stored TELNO. Otherwise the sign-in
        // fragment is shown.
        var token = ""
        var expires = ""

        val preferences = PreferencesProvider.getPreferences(this)
        val userId = preferences.getString("IXDETOR_USERID", "") as String

        CipherHelper(this).apply {
            val encryptedToken: String =
                PreferencesProvider.getPreferences(this@LoginUi).getString(
                    "IXDETOR_TOKEN",
                    ""
                ) as String
            token = decrypt(encryptedToken)
        }

        // ログイン済
        if (!userId.isBlank() && !token.isBlank()) {
            // Starts as not expired, so a missing expiry value or a null parse result lets the
            // token count as valid.
            var isExpires = false
            CipherHelper(this).apply {
                val encryptedToken: String =
                    PreferencesProvider.getPreferences(this@LoginUi).getString(
                        "IXDETOR_TOKEN",
                        ""
                    ) as String

                val cipherToken = decrypt(encryptedToken)

                // ログイン情報有り
                if (cipherToken.isNotEmpty()) {

                    // The expiry is kept as plain text, not encrypted like the token.
                    expires = PreferencesProvider.getPreferences(this@LoginUi).getString(
                        "IXDETOR_TOKEN_EXPIRES",
                        ""
                    ) as String

                    // The pattern needs a weekday, a day-month-year part joined by hyphens and a
                    // time zone name, all in English. A value that does not match makes parse
                    // throw ParseException, which nothing in this method catches.
                    val sdf =
                        SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzzz", Locale.ENGLISH)

                    // トークンの有効期限チェック
                    if (expires.isNotEmpty()) {
                        // Expired only when the current time is strictly after the parsed date; a
                        // token checked at its exact expiry instant still counts as valid.
                        val expiresDate = sdf.parse(expires)
                        val nowDate = Date()
                        // トークンの期限切れ
                        isExpires = expiresDate != null && nowDate.after(expiresDate)
                    }
                }
            }

            // トークンの期限が切れていない場合
            if (!isExpires) {

                // The stored number is compared with the device number by exact string equality,
                // so the same number with and without a country prefix does not match.
                val preferences = PreferencesProvider.getPreferences(this)
                val tel = preferences.getString(
                    "TELNO",
                    PreferenceKey.TELNO.fallback() as String
                ) as String
                // Stays empty when none of the three permissions is granted, which always sends
                // the user to the sign-in fragment.
                var phoneNumber: String? = ""
                // 権限がある場合、端末の電話番号を取得
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_SMS
                    ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_PHONE_NUMBERS
                    ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // From Tiramisu the number is read from the default subscription, which only
                    // READ_PHONE_NUMBERS allows; without it the number stays unknown. Older
                    // versions use TelephonyManager.line1Number.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val subscriptionManager =
                            getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                        phoneNumber = try {
                            // A SecurityException yields null, which fails the match below just as
                            // an empty number does.
                            subscriptionManager.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)
                        } catch (e: SecurityException) { null }
                    } else {
                        // line1Number may be null or empty when the SIM does not provide a number,
                        // which also fails the match below.
                        phoneNumber = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
                    }
                }

                // 電話番号が一致している場合
                if (!phoneNumber.isNullOrEmpty() && phoneNumber == tel) {
                    // ログイン状態が正常な為、OKを返す。
                    onResult(Activity.RESULT_OK, 0)
                    // Returning here skips the fragment; onResult has already called finish.
                    return
                }
            }
        }

        // Reached whenever the login is missing, expired or the phone number differs; the fragment
        // reports back through onResult.
        val fragment =
            MigrationSignInFragment.newInstance(true)
        fragment.setListener(this)
        supportFragmentManager.commit {
            replace(R.id.fragmentContainer, fragment)
        }
    }

    /**
     * Request code 3 is the one passed to showErrorDialogFragment in onProviderInstallFailed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google Play開発者サービスのエラーダイアログからの戻り
        if (requestCode == 3) {
            needsRecheck = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        installSplashScreen()

        setContentView(R.layout.activity_login_ui)

        // The provider install runs asynchronously, and the rest of onCreate does not wait for its
        // callback.
        CrashReporter.getInstance().start()
        // セキュリティプロバイダを非同期で更新する
        ProviderInstaller.installIfNeededAsync(this, this)

        // 呼び出し元アプリの署名チェック
        callingActivity?.packageName?.let {
            // callingActivity is null unless the activity was started for a result, and in that
            // case the whole caller check is skipped.
            when {
                it != "com.fujitsu.mobile_phone.healthcare" -> {
                    throw IllegalStateException("不正な呼び出し元から呼び出しています。")
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    // Builds the 32-byte digest from the 64-character hex string, two characters
                    // per byte: index i takes characters 2i and 2i+1, parses them in base 16 and
                    // narrows the value to a signed byte.
                    val certificate = ByteArray(32) { i ->
                        "AF354CF7A268CD9B32BF4E3F8D2B72022E435408964884ACC372488A582066D5"
                            .substring(i * 2, (i + 1) * 2).toInt(16).toByte()
                    }
                    // CERT_INPUT_SHA256 makes the platform compare the byte array with the SHA-256
                    // digest of the calling package's signing certificate.
                    if (!packageManager.hasSigningCertificate(it, certificate, PackageManager.CERT_INPUT_SHA256)) {
                        throw IllegalStateException("不正な呼び出し元から呼び出しています。")
                    }
                }
                else -> {
                    // hasSigningCertificate exists only from API 28, so older versions reject any
                    // caller with a package name.
                    throw IllegalStateException("不正な呼び出し元から呼び出しています。")
                }
            }
        }

        val context = this.applicationContext
        val preferences = PreferencesProvider.getPreferences(context)
        // An FCM token is requested only after the privacy policy was accepted and only when none
        // is stored yet; the request runs asynchronously and TokenCompleteListener receives the
        // result.
        if (preferences.getBoolean(
                "CHECKED_APPLICATION_PRIVACY_POLICY",
                PreferenceKey.CHECKED_APPLICATION_PRIVACY_POLICY.defaultValue as Boolean
            )
        ) {
            val preferences = PreferencesProvider.getPreferences(applicationContext)
            val token = preferences.getString("FCM_TOKEN", "") as String
            if (token.isNullOrBlank()) {
                // FCMトークン取得
                FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenCompleteListener(this))
            }
        }

        // 特定機種判定
        val illegalDevice = listOf(
            "F-08E",
            "F-09E",
            "F-06F",
            "F-04J",
            "F-03K",
            "F-01L",
            "F-05G",
            "F-02J",
            "F-04H",
            "F-02K",
            "M01T",
            "801FJ",
            "arrowsRX",
            "901FJ"
        )
        // The model list is consulted only when AppConfig.IS_DEVICE_CHECK is on, and Build.MODEL
        // must match an entry exactly, including case.
        if (AppConfig.IS_DEVICE_CHECK && illegalDevice.contains(Build.MODEL)) {
            // 特定機種のサポート外ダイアログ表示
            screenLogger.trackScreenView("S101")
            dialog = CustomDialog(this).apply {
                setMessage(R.string.dialog_msg_specific_device)
                setPositiveButton(android.R.string.ok, OkClickListener(this@LoginUi))
                // The cancel listener is set on the builder so that dismissing the dialog without
                // OK is also handled.
                builder?.setOnCancelListener(DismissListener(this@LoginUi, 1))
                show()
            }

        } else {
            var isShowAlertDialog = false
            // A SIM in any state other than SIM_STATE_READY, including absent or locked, shows the
            // warning and stops the flow below.
            if (AppConfig.IS_SIM_CHECK) {
                // SIM判定
                (applicationContext?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                    .run {
                        if (simState != TelephonyManager.SIM_STATE_READY) {
                            screenLogger.trackScreenView("S81")
                            val resId =
                                R.string.dialog_msg_no_sim
                            dialog = CustomDialog(this@LoginUi).apply {
                                setMessage(resId)
                                setPositiveButton(
                                    android.R.string.ok, SimOkListener(this@LoginUi)
                                )
                                // With the dialog not cancelable, the OK button (or onPause) is
                                // the only way forward.
                                setCancelable(false)
                                show()
                            }
                            isShowAlertDialog = true
                        }
                    }

            }

            // Neither warning dialog leads to checkLoginState from this file; the login check runs
            // only when no dialog was shown.
            if (!isShowAlertDialog) {
                val preferences = PreferencesProvider.getPreferences(this)
                if (preferences.getBoolean(
                        "CHECKED_APPLICATION_PRIVACY_POLICY",
                        PreferenceKey.CHECKED_APPLICATION_PRIVACY_POLICY.defaultValue as Boolean
                    )
                ) {
                    if (PreferencesProvider.getPreferences(this).getBoolean(
                            "FIRST_SHOW_PERMISSION_CHECK_POST_NOTIFICATION",
                            PreferenceKey.FIRST_SHOW_PERMISSION_CHECK_POST_NOTIFICATION.defaultValue as Boolean
                        )
                    ) {
                        // The scope function apply sets the value, then Editor.apply writes it
                        // asynchronously; the same pattern is used at the other flag writes.
                        PreferencesProvider.getPreferences(this).edit().apply {
                            putBoolean("IS_SHOW_POST_NOTIFICATION_DIALOG", true)
                        }.apply()
                    }
                    // Reached only after the policy was accepted, so the privacy policy screen and
                    // the login check are never both shown.
                    checkLoginState()
                } else {
                    // Set before the policy is accepted, so the branch at the accepted-policy path
                    // can raise IS_SHOW_POST_NOTIFICATION_DIALOG on a later start; it is only
                    // written on Android 13 and later.
                    if (PreferencesProvider.getPreferences(this).getBoolean(
                            "FIRST_START_APP",
                            PreferenceKey.FIRST_START_APP.defaultValue as Boolean
                        ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ) {
                        PreferencesProvider.getPreferences(this).edit().apply {
                            putBoolean("FIRST_SHOW_PERMISSION_CHECK_POST_NOTIFICATION", true)
                        }.apply()
                    }
                    supportFragmentManager.commit {
                        replace(
                            R.id.fragmentContainer,
                            AppPrivacyPolicyFragment(skipReadyCheck = true)
                        )
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the activity while a warning dialog is open clicks its OK button
        // programmatically, so the dialog's positive action runs instead of the dialog staying
        // open.
        dialog?.takeIf { it.isShowing() }?.positiveButton?.performClick()
    }

    override fun onPostResume() {
        super.onPostResume()
        if (needsRecheck) {
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        // Cleared on every resume, so one return from the Play services dialog triggers at most
        // one retry.
        needsRecheck = false
    }

    override fun onProviderInstallFailed(error: Int, resolution: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        // Errors that the user cannot resolve show nothing here, and the flow started in onCreate
        // continues unchanged.
        if (availability.isUserResolvableError(error)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/upgrade/enable Google Play services.
            availability.showErrorDialogFragment(
                this, error, 3,
                DismissListener(this, 0)
            )
        }
    }

    /**
     * Success needs no action, because onCreate has already continued without waiting for the
     * provider install.
     */
    override fun onProviderInstalled() {
    }
}
