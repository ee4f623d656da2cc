/*
 * Gates the app's start-up: on the first run it enables the launcher alias that suits the API
 * level and relaunches itself, then holds the splash screen until a shared ready flag is set. A
 * fresh start updates the security provider and checks for release notes in checkVersionUpContent.
 * onResume adds FCM token saving, a once-a-day store update check and a phone-number match check.
 * Version paths that don't stop at an error dialog or an exit hand off to
 * isCheckedAppPrivacyPolicy, which commits either the policy fragment or the splash fragment. One
 * dialog at a time is tracked in versionUpDialog, and lifecycle flags decide when dialogs are
 * replayed or dismissed and when fragment commits are skipped.
 */
package com.valneria.mobile_phone.rakurakucommunity

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.preference.PreferenceManager
import app.crash.CrashReporter
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.valneria.mobile_phone.rakurakucommunity.view.SplashFragment
import com.google.firebase.messaging.FirebaseMessaging
import settings.PreferenceKey
import data.ReadyViewModel
import app.analytics.CipherHelper
import java.util.Calendar
import app.fragments.AppPrivacyPolicyFragment
import app.fragments.CustomDialog
import app.fragments.TextViewHeightFitter
import util.AppUtils

/**
 * Implements ProviderInstallListener, so the asynchronous security-provider update started in
 * onCreate and retried in onPostResume reports back to onProviderInstalled or
 * onProviderInstallFailed.
 */
open class MainActivity : AppCompatActivity(), ProviderInstaller.ProviderInstallListener {
    /**
     * Gate for startSplash: set true when a splash may be started, consumed by startSplash, and
     * set again there if the fragment commit had to be skipped.
     */
    private var isStartedOnCreate = false
    /**
     * True between onSaveInstanceState and the next onResume. While it is set, startSplash and
     * showAppPrivacyPolicy skip fragment transactions, because committing after state is saved
     * throws IllegalStateException.
     */
    private var isAfterOnSaveInstanceState = false
    /**
     * Set by onActivityResult when the provider error dialog (request code 3) returns.
     * onPostResume retries the install once and then clears it.
     */
    private var retryProviderInstall = false

    /**
     * Holds whichever dialog is current: release notes, store update, or network error. Each show
     * method overwrites it, and onNewIntent, onPause and onStop dismiss it and set it to null.
     */
    private var versionUpDialog: CustomDialog? = null
    /**
     * Taken from the application singleton when the activity object is constructed.
     */
    private val analyticsEvent = RakuCommApplication.getInstance().getAnalyticsEvent()
    /**
     * Its isReady flag gates the first draw through the pre-draw listener in onCreate. Each dialog
     * path calls setReady before showing, so drawing can proceed and the dialog appears.
     */
    private val readyViewModel: ReadyViewModel by viewModels()

    // バージョンアップダイアログを再表示するかどうか
    private var isReCheckVersionUpContentFLG = false
    /**
     * Set only while the network error dialog is up. onPause reads it to replay that dialog's OK
     * click, which finishes the activity. The click clears it.
     */
    private var isPositiveButtonClickFlg = false

    /**
     * Set when checkVersionUpContent answers false, or by onNewIntent. The next onResume that
     * finds the daily check already done consumes it and runs isCheckedAppPrivacyPolicy.
     */
    private var isShowedVersionUpContent = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Picks the launcher alias for this API level: MainActivity_api33 on 33 and above,
        // MainActivity_alias below. Its enabled state tells whether the alias switch has already
        // been done.
        val componentName =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ComponentName(packageName, "$packageName.MainActivity_api33")
            else
                ComponentName(packageName, "$packageName.MainActivity_alias")
        val componentEnabledSetting = packageManager.getComponentEnabledSetting(componentName)
        when (componentEnabledSetting) {
            // Default or disabled means the switch hasn't run yet. Example on API 33: _api33 reads
            // DEFAULT, so _default and _alias are disabled and _api33 is enabled. The activity
            // then relaunches, and the next onCreate reads ENABLED and falls through to normal
            // start-up.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.COMPONENT_ENABLED_STATE_DISABLED ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val componentToState = listOf(
                        mapOf(
                            "componentName" to ComponentName(
                                packageName,
                                "$packageName.MainActivity_default"
                            ), "newState" to PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        ),
                        mapOf(
                            "componentName" to ComponentName(
                                packageName,
                                "$packageName.MainActivity_api33"
                            ), "newState" to PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        ),
                        mapOf(
                            "componentName" to ComponentName(
                                packageName,
                                "$packageName.MainActivity_alias"
                            ), "newState" to PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        )
                    )
                    // DONT_KILL_APP keeps the process alive while the components change, so the
                    // relaunch below runs in the same process.
                    componentToState.forEach { map ->
                        packageManager.setComponentEnabledSetting(
                            map["componentName"] as ComponentName,
                            map["newState"] as Int,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                    // Rebuilds the launching intent for the relaunch. Extras, data and clip data
                    // are carried over, but of the flags only the read-URI grant is kept, so a
                    // shared content URI stays readable.
                    val intent = Intent(this, MainActivity::class.java)
                    this.intent.extras?.let { intent.putExtras(it) }
                    intent.data = this.intent.data
                    if ((this.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    if (this.intent.clipData != null) {
                        intent.clipData = this.intent.clipData
                    }
                    // finish comes first, and the return skips splash and layout setup, so this
                    // instance never draws.
                    finish()
                    startActivity(intent)
                    return
                } else {
                    // Below API 33 the mirror case applies: only MainActivity_alias ends up
                    // enabled.
                    val componentToState = listOf(
                        mapOf(
                            "componentName" to ComponentName(
                                packageName,
                                "$packageName.MainActivity_default"
                            ), "newState" to PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        ),
                        mapOf(
                            "componentName" to ComponentName(
                                packageName,
                                "$packageName.MainActivity_api33"
                            ), "newState" to PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        ),
                        mapOf(
                            "componentName" to ComponentName(
                                packageName,
                                "$packageName.MainActivity_alias"
                            ), "newState" to PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        )
                    )
                    componentToState.forEach { map ->
                        packageManager.setComponentEnabledSetting(
                            map["componentName"] as ComponentName,
                            map["newState"] as Int,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                    // Same intent copy as in the API 33 branch.
                    val intent = Intent(this, MainActivity::class.java)
                    this.intent.extras?.let { intent.putExtras(it) }
                    intent.data = this.intent.data
                    if ((this.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    if (this.intent.clipData != null) {
                        intent.clipData = this.intent.clipData
                    }
                    finish()
                    startActivity(intent)
                    return
                }

            // Already switched, so normal start-up continues.
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> {}
            else -> {}
        }
        // スプラッシュスクリーンの設定
        installSplashScreen()
        CrashReporter.getInstance().start()

        // A launch carrying both media-store extras is handed to MainActivitySingleTask in a fresh
        // task (NEW_TASK plus CLEAR_TASK). Only extras and data are copied, then this instance
        // finishes without inflating its layout.
        if (hasLaunchFromAlbumApp()) {
            val intent = Intent(this, MainActivitySingleTask::class.java)
            this.intent.extras?.let { intent.putExtras(it) }
            intent.data = this.intent.data
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        // Arms the gate for the first startSplash call after creation.
        isStartedOnCreate = true
        // Runs the start-up checks on a fresh start, or on a restore that brought back no
        // fragments. A restore that has fragments keeps what the system restored.
        if (savedInstanceState == null || supportFragmentManager.fragments.isEmpty()) {
            // Google Play ServicesのSecurity Providerを更新
            ProviderInstaller.installIfNeededAsync(this, this)
            // Where checkVersionUpContent answers false it calls back before returning, so the
            // flag is already set when onResume runs. A true answer arrives later, from the
            // release-notes dialog's OK button.
            checkVersionUpContent { result ->
                if (result) {
                    //バージョンアップ処理が完了した場合、利用規約の同意処理
                    isCheckedAppPrivacyPolicy()
                } else {
                    // ダイアログ表示されていたら、一旦OFFにしておく
                    isShowedVersionUpContent = true
                }
            }
        }
        val contentView: View = findViewById(android.R.id.content)
        // Holds the first frame, and with it the splash screen, while isReady is not true, because
        // returning false cancels the draw. Once the flag is ready, the listener removes itself so
        // later frames skip the check.
        contentView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val isReady = readyViewModel.isReady.value == true
                if (isReady) {
                    contentView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return isReady
            }
        })
    }

    public override fun onNewIntent(intent: Intent?) {
        // 新規インテントで取得し直さないと、getIntent()で取得できない
        setIntent(intent)
        super.onNewIntent(intent)
        // Lets the next startSplash call run with the new intent's data. It also marks the version
        // step as handled, so onResume goes on to the policy check when the daily check is already
        // done.
        isStartedOnCreate = true
        isShowedVersionUpContent = true
        // Drops any open dialog. A release-notes dialog comes back from onResume, because
        // isReCheckVersionUpContentFLG is still set.
        versionUpDialog?.let {
            it.dismiss()
        }
        versionUpDialog = null
    }

    override fun onProviderInstalled() {
        // Provider が最新なら何も行わない。
    }

    /**
     * Request code 3 links the error dialog to onActivityResult, which schedules a retry.
     * Cancelling the dialog and errors the user can't resolve both end in
     * onProviderInstallerNotAvailable.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        if (availability.isUserResolvableError(errorCode)) {
            // ダイアログを表示するため readyViewModel の値を更新
            readyViewModel.setReady()
            availability.showErrorDialogFragment(this, errorCode, 3) { onProviderInstallerNotAvailable() }
        } else {
            // 回復不能なエラー
            onProviderInstallerNotAvailable()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result for request 3 arms the retry, whatever resultCode is.
            3 -> retryProviderInstall = true
            else -> {}
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        if (retryProviderInstall) {
            // エラーダイアログから戻った場合は Provider install をリトライする
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        // Cleared every time, so the retry happens only once per return from the dialog.
        retryProviderInstall = false
    }

    /**
     * Provider を最新にすることができなかったが、エラーコード的に回復不能とはいえない場合にコールされる
     */
    private fun onProviderInstallerNotAvailable() {
        // 何もしない。
        // すでにダイアログ表示中の可能性もあるため、勝手に終了はしない。
    }

    /**
     * Runs after onCreate and after each return to the activity. The steps run in this order: FCM
     * token save, release-notes recheck, daily store check, then the phone-number check.
     */
    override fun onResume() {
        super.onResume()

        // Fragment commits are allowed again from here.
        isAfterOnSaveInstanceState = false

        // Turns an unset (null) flag into false. A true value stays, so a first-frame gate that
        // has opened is not closed again here.
        readyViewModel.run {
            if (isReady.value != true) {
                isReady.value = false
            }
        }

        // 利用規約同意済みでFCMトークンが未保存の場合、トークンを取得して保存する
        val atPPF = readPreference<Boolean>(
            applicationContext, "CHECKED_APPLICATION_PRIVACY_POLICY",
            PreferenceKey.CHECKED_APPLICATION_PRIVACY_POLICY.defaultValue
        )
        // The FCM token is fetched only once agreement is stored and no token is saved yet. The
        // write is skipped if the activity is finishing, and a null result is stored as an empty
        // string, so the next resume fetches again.
        if (atPPF) {
            // 利用規約同意済みのみ
            val fcmToken = readPreference<String>(
                applicationContext,
                "FCM_TOKEN", ""
            )
            if (fcmToken.isBlank()) {
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful && !isFinishing) {
                            writePreference(applicationContext, "FCM_TOKEN", task.result ?: "")
                        }
                    }
            }
        }
        // Shows the release notes again after onStop or onPause dismissed the dialog before OK was
        // pressed. The null check on versionUpDialog stops a second copy from opening.
        if (versionUpDialog == null && isReCheckVersionUpContentFLG) {
            checkVersionUpContent { result ->
                if (result) {
                    //バージョンアップ処理が完了した場合、利用規約の同意処理
                    isCheckedAppPrivacyPolicy()
                } else {
                    // ダイアログ表示されていたら、一旦OFFにしておく
                    isShowedVersionUpContent = true
                }
            }
        }

        // アプリの日次バージョンアップチェック
        val nextTime = readPreference<Long>(
            applicationContext,
            "DAILY_APP_UPDATE_CHECK_TIME", PreferenceKey.DAILY_APP_UPDATE_CHECK_TIME.defaultValue
        )
        // Captured before the asynchronous store check, so the time recorded later is when the
        // check began.
        val nowTime = Calendar.getInstance().timeInMillis
        val now = Calendar.getInstance()
        val today = now.clone() as Calendar
        // Zeroes only the hour and minute. Seconds and milliseconds keep the values taken from
        // now.
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        if (now.before(today)) {
            // 00:00前
            today.add(Calendar.DATE, -1) // 前の日にする
        }
        val nextTimeCal = Calendar.getInstance().apply {
            timeInMillis = nextTime
        }

        // The stored value is the time written when the last daily check finished. Example: stored
        // 08:15 today and now 14:30 puts it after today's 00:00, so the check is skipped. Stored
        // 23:00 yesterday is before it, so the store check runs and writes nowTime.
        val isNextTimeCheck = nextTimeCal.after(today)

        if (isNextTimeCheck) {
            // The check is already done today. If the version step left the hand-off pending, the
            // policy check runs now; otherwise nothing happens here.
            if (isShowedVersionUpContent) {
                // ダイアログ表示中
                isShowedVersionUpContent = false
                // 利用規約チェック
                isCheckedAppPrivacyPolicy()
            }
        } else {
            // The result is ignored: any answer that reaches the callback records today's check
            // and moves on to the policy check. The network error dialog path does not call back,
            // so in that case neither step happens.
            checkAppVersionUp { _ ->
                writePreference(applicationContext, "DAILY_APP_UPDATE_CHECK_TIME", nowTime)
                isCheckedAppPrivacyPolicy()
            }
        }

        val ixdetorToken = readPreference<String>(
            applicationContext,
            "IXDETOR_TOKEN", ""
        )
        // The number check runs only when a token is stored. A missing or different device number
        // re-arms isStartedOnCreate and restarts the splash, unless the skip flag is set.
        if (!ixdetorToken.isBlank() && !chkTelNo()) {
            // 問題あり
            // 電話番号スキップフラグを見る
            val isPhoneNumberSkipFlg = readPreference<Boolean>(
                applicationContext,
                "IS_CHECK_TEL_NO_SKIP_FLG", PreferenceKey.IS_CHECK_TEL_NO_SKIP_FLG.defaultValue
            )
            if (!isPhoneNumberSkipFlg) {
                isStartedOnCreate = true
                startSplash()
            }
        }
    }

    /**
     * アプリバージョンアップチェック
     */
    private fun checkAppVersionUp(callback: (Boolean) -> Unit) {
        // Play Core の更新情報を取得し、即時更新が可能な場合のみ更新ダイアログの要否を判定する
        val appUpdateManager = AppUpdateManagerFactory.create(applicationContext ?: this)
        // Only a success result is handled. Update dialogs are considered only when an update
        // exists and the immediate type is allowed; the two outer else branches answer
        // callback(false).
        appUpdateManager.appUpdateInfo.addOnSuccessListener onSuccess@{ appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    val savedVersionCode = readPreference<Int>(
                        applicationContext,
                        "AGREEMENT_UPDATE_DIALOG_VERSION", PreferenceKey.AGREEMENT_UPDATE_DIALOG_VERSION.defaultValue
                    )
                    // Raises the show flag once per new store version. Example: saved 5 and
                    // available 7 sets the flag and saves 7; later checks with 7 available leave
                    // both values as they are.
                    if (savedVersionCode < appUpdateInfo.availableVersionCode()) {
                        writePreference(applicationContext, "IS_SHOW_UPDATE_DIALOG", true)
                        writePreference(applicationContext, "AGREEMENT_UPDATE_DIALOG_VERSION", appUpdateInfo.availableVersionCode())
                    }
                    // The server is asked with the fixed code 60100. A non-null needUpdateInfo
                    // lets the stored flag decide whether to prompt.
                    val appNeedUpdateInfoWrap = RakuCommApplication.getInstance().getApiRepository()
                        .requestNeedAppUpdate(60100)
                    if (appNeedUpdateInfoWrap?.needUpdateInfo != null) {
                        val isShowUpdateDialog = readPreference<Boolean>(
                            applicationContext,
                            "IS_SHOW_UPDATE_DIALOG", PreferenceKey.IS_SHOW_UPDATE_DIALOG.defaultValue
                        )
                        if (isShowUpdateDialog) {
                            // バージョン更新ダイアログを表示する
                            AppUtils.launchOnMain {
                                // needsUpdate becomes the force argument, and the dialog is posted
                                // to the main thread. The early return stops the code below from
                                // also calling back.
                                showVersionUpDialog(
                                    appNeedUpdateInfoWrap.needUpdateInfo!!.needsUpdate,
                                    callback
                                )
                            }
                            return@onSuccess
                        }
                    }
                    // アップデートなし
                    if ((appNeedUpdateInfoWrap?.isNetworkError)!!) {
                        this@MainActivity.showNetworkErrorDialog()
                    } else {
                        callback(false)
                    }
                } else {
                    // アップデートなし
                    callback(false)
                }
            } else {
                // アップデートなし
                callback(false)
            }
        }
    }

    /**
     * Compares the stored version code with 60100. A value of 0 (never stored) marks a first run:
     * 60100 is stored and the answer is false. An equal value also answers false. Any other value
     * asks the server what changed since the stored code.
     */
    private fun checkVersionUpContent(callback: (Boolean) -> Unit) {
        val oldAppVersion = readPreference<Int>(
            applicationContext,
            "APP_VERSION_CODE", PreferenceKey.APP_VERSION_CODE.defaultValue
        )
        if (oldAppVersion == 0) {
            // 初回利用時の処理
            // バージョンコードを保存して、そのまま同意済み案件をチェックする
            writePreference(applicationContext, "APP_VERSION_CODE", 60100)
            callback(false)
        } else if (oldAppVersion != 60100) {
            val appUpdateInfoWrap =
                RakuCommApplication.getInstance().getApiRepository().requestAppUpdateInfo(oldAppVersion)
            // An update record sets the update dialog flag. If re-agreement is needed, it also
            // clears the stored agreement, so isCheckedAppPrivacyPolicy will show the policy
            // again.
            if (appUpdateInfoWrap?.updateInfo != null) {
                // バージョンアップがあった場合、更新ダイアログ表示フラグを保存
                writePreference(applicationContext, "IS_SHOW_UPDATE_DIALOG", true)
                // 再同意フラグ
                if (appUpdateInfoWrap.updateInfo!!.needsReAgree) {
                    writePreference(this, "CHECKED_APPLICATION_PRIVACY_POLICY", false)
                }
                val list = appUpdateInfoWrap.updateInfo!!.updateVersionInfoList
                // The notes of all entries are joined with newlines; for example, entries A and B
                // give A, a newline, then B. They are shown as HTML in a dialog that taps outside
                // it don't close.
                if (list.isNotEmpty()) {
                    var content = ""
                    for (appVersionInfo in list) {
                        if (content.isNotEmpty()) {
                            content += "\n"
                        }
                        content += appVersionInfo.content
                    }
                    // バージョンアップ内容を表示
                    analyticsEvent.sendScreenEvent("S54")
                    // 再チェックフラグ
                    isReCheckVersionUpContentFLG = true
                    // Opens the first-frame gate so the dialog can be drawn.
                    readyViewModel.setReady()

                    val dialog = CustomDialog(this).apply {
                        setTitle(R.string.app_update_content)
                        // 本文をHTMLとして表示する
                        val msg = fromHtml(content)
                        // The message container and text view are made visible and filled with the
                        // converted HTML. LinkMovementMethod makes the links in the text tappable.
                        val messageContainer =
                            contentView?.findViewById<ScrollView>(R.id.dialogMessageContainer)
                        messageContainer?.visibility = View.VISIBLE
                        val messageView = contentView?.findViewById<TextView>(R.id.dialogMessage)
                        messageView?.let {
                            it.visibility = View.VISIBLE
                            it.text = msg
                            it.movementMethod = LinkMovementMethod.getInstance()
                        }
                        messageView!!.viewTreeObserver.addOnPreDrawListener(TextViewHeightFitter(messageView))
                        setPositiveButton(
                            R.string.ok,
                            object : CustomDialog.DialogClickListener {
                                // Only OK stores 60100 and clears the recheck flag. Until it is
                                // pressed, the notes return on every resume, because the stored
                                // code still differs.
                                override fun onClick() {
                                    analyticsEvent.sendClickEvent("B54a")
                                    writePreference(applicationContext, "APP_VERSION_CODE", 60100)
                                    // 再チェックフラグ
                                    isReCheckVersionUpContentFLG = false
                                    callback(true)
                                }
                            })
                        setCancelable(false) // ダイアログ外をタップしたときに閉じない
                        show()
                    }
                    versionUpDialog = dialog
                } else {
                    // With no notes to show, 60100 is stored right away, so this check doesn't
                    // repeat.
                    writePreference(applicationContext, "APP_VERSION_CODE", 60100)
                    callback(false)
                }
                // トークン情報がある場合のみ実行
                val encryptedJwt = readPreference<String>(
                    this,
                    "JWT", ""
                )
                // 利用規約同意済みかチェック
                val atPPF = readPreference<Boolean>(
                    this, "CHECKED_APPLICATION_PRIVACY_POLICY",
                    PreferenceKey.CHECKED_APPLICATION_PRIVACY_POLICY.defaultValue
                )
                // ユーザー通知許可フラグ
                val isOpenNotification = readPreference<Boolean>(
                    this,
                    "IS_OPEN_USER_NOTIFICATION", PreferenceKey.IS_OPEN_USER_NOTIFICATION.defaultValue
                )
                // Runs after either branch above. With a stored JWT, stored agreement and
                // notifications allowed, a JWT status of 0 sends the current FCM token to the
                // server. When re-agreement cleared the flag above, atPPF reads false and the send
                // is skipped.
                if (!encryptedJwt.isBlank() && atPPF && isOpenNotification) {
                    val jwt = CipherHelper(this).decrypt(encryptedJwt)
                    val notificationSetKbn = AppUtils.getJwtStatus(jwt)
                    if (notificationSetKbn == "0") {
                        updateFcmToken(jwt)
                    }
                }
            } else {
                // No update record: a network error shows the error dialog; otherwise the answer
                // is false.
                if ((appUpdateInfoWrap?.isNetworkError)!!) {
                    this@MainActivity.showNetworkErrorDialog()
                } else {
                    callback(false)
                }
            }
        } else {
            // アップデート結果なし
            callback(false)
        }
    }

    /**
     * A null input gives an empty span. API 24 and later use legacy mode; older releases use the
     * one-argument form.
     */
    private fun fromHtml(html: String?): CharSequence {
        return if (html == null) {
            SpannableString("")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION") Html.fromHtml(html)
        }
    }

    /**
     * tel番号チェック
     * @return Boolean true:未登録または一致(問題なし) false:取得できないまたは不一致(問題あり)
     */
    private fun chkTelNo(): Boolean {
        val telNoIxdetor = readPreference<String>(
            this,
            "TELNO", ""
        )
        // No stored number means there is nothing to compare, so the check passes.
        if (telNoIxdetor.isBlank()) {
            return true
        }
        // Example: with stored number A, a device read of A gives true and B gives false. An empty
        // string, returned when no phone permission is granted, gives false, and a null read also
        // fails the equality check.
        val telNo = telNo
        // チェック処理
        if (telNo?.isEmpty() == true) {
            return false
        }
        return telNo == telNoIxdetor
    }

    /**
     * 端末のtelNo取得
     * @return telNo
     */
    @get:SuppressLint("HardwareIds")
    private val telNo: String?
        get() {
            // "" is returned only when none of the three permissions is granted. If any one of
            // them is, the number is read.
            if (ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.READ_SMS"
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.READ_PHONE_NUMBERS"
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.READ_PHONE_STATE"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return ""
            }
            // On API 33 and later a SecurityException turns into null. Below 33, whatever
            // line1Number returns is passed through as is.
            val telNo: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val subscriptionManager =
                    getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager?
                // Only READ_PHONE_NUMBERS allows this read; without it the number is unknown.
                telNo = try {
                    subscriptionManager!!.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)
                } catch (e: SecurityException) { null }
            } else {
                val telephonyManager =
                    getSystemService(TELEPHONY_SERVICE) as TelephonyManager?
                telNo = telephonyManager!!.line1Number
            }
            return telNo
        }

    /**
     * Any dialog is dropped when the activity stops. onResume can bring the release notes back
     * through isReCheckVersionUpContentFLG.
     */
    override fun onStop() {
        super.onStop()

        versionUpDialog?.let {
            it.dismiss()
        }
        versionUpDialog = null
    }

    override fun onPause() {
        super.onPause()

        // Handles a dialog that is still on screen. For the network error dialog,
        // isPositiveButtonClickFlg is set, so its OK click is replayed and the activity finishes.
        // Any showing dialog is then dismissed and forgotten.
        versionUpDialog?.let {
            if (it.isShowing()) {
                // バージョンアップダイアログ表示中の場合の処理
                if (isPositiveButtonClickFlg) {
                    versionUpDialog?.positiveButton?.performClick()
                }
                versionUpDialog?.let {
                    it.dismiss()
                }
                versionUpDialog = null
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Blocks fragment commits until onResume clears the flag.
        isAfterOnSaveInstanceState = true
    }

    /**
     * FCMトークン更新
     */
    private fun updateFcmToken(jwtIxdetor: String) {
        // Fetches the current token and sends it with the decrypted JWT. A failed task or a null
        // token sends nothing, and an exception from the request is caught and dropped.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                task.exception
                return@addOnCompleteListener
            }
            val token: String? = task.result
            if (token != null) {
                try {
                    RakuCommApplication.getInstance().getApiRepository().updateFcmToken(jwtIxdetor, token)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Splash表示
     */
    fun startSplash() {
        // Runs once per arming of isStartedOnCreate, so repeated calls from onResume and the
        // policy check don't stack splash fragments.
        if (!isStartedOnCreate) {
            return
        }
        isStartedOnCreate = false

        var argUrl: String? = null
        val uri = intent?.data
        if (uri != null) {
            argUrl = uri.toString()
        }
        var bundle = intent.extras
        // The logout URL clears the stored JWT, and the splash starts with neither a URL nor
        // extras.
        if (argUrl != null && argUrl == "https://community.example/login") {
            // ログアウト時の処理
            writePreference(applicationContext, "JWT", "")
            argUrl = null
            bundle = null
        }
        if (!supportFragmentManager.isDestroyed && !isAfterOnSaveInstanceState) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.fragmentContainer,
                SplashFragment(argUrl, bundle), null
            )
            transaction.commit()
        }
        // The commit was skipped, so the gate is armed again for a later call.
        if (isAfterOnSaveInstanceState) {
            isStartedOnCreate = true
        }
    }

    /**
     * バージョン更新ダイアログ(強制時は「いいえ」で終了させる)
     */
    private fun showVersionUpDialog(force: Boolean, callback: (Boolean) -> Unit) {
        // No dialog is shown for an activity that is already finishing.
        if (isFinishing) {
            return
        }
        val messageResId: Int
        if (force) {
            analyticsEvent.sendScreenEvent("S61")
            messageResId = R.string.dialog_msg_request_force_update
        } else {
            analyticsEvent.sendScreenEvent("S51")
            messageResId = R.string.dialog_msg_request_update
        }

        // 準備完了状態を更新
        readyViewModel.setReady()

        val versionUpDialog = CustomDialog(this).apply {
            setCancelable(false) // ボタン以外の領域タッチで消えない
            setMessage(messageResId)
            setPositiveButton(
                R.string.yes,
                object : CustomDialog.DialogClickListener {
                    override fun onClick() {
                        if (force) {
                            analyticsEvent.sendClickEvent("S61b")
                        } else {
                            analyticsEvent.sendClickEvent("B51b")
                        }
                        openAppPlayStore()
                        // Yes opens the store listing and answers !force: true for an optional
                        // update, false for a forced one.
                        callback(!force) // 「はい」ボタンが押された際のコールバック実行
                    }
                })
            setNegativeButton(
                R.string.no,
                object : CustomDialog.DialogClickListener {
                    override fun onClick() {
                        // For a forced update, No closes the activity and never calls back. For an
                        // optional update, No answers true, the same as Yes.
                        if (force) {
                            analyticsEvent.sendClickEvent("S61a")
                            this@MainActivity.finish()
                        } else {
                            analyticsEvent.sendClickEvent("B51a")
                            callback(!force) // 「いいえ」ボタンが押された際のコールバック実行
                        }
                    }
                })
            show() // ダイアログ表示
        }
        this.versionUpDialog = versionUpDialog
    }

    /**
     * Google Play Storeのアプリページを開く
     */
    private fun openAppPlayStore() {
        // Tries the store app's market scheme first. If no app handles it, the store's web page is
        // opened instead.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.valneria.mobile_phone.rakurakucommunity")
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.valneria.mobile_phone.rakurakucommunity")
                )
            )
        }
    }

    /**
     * ネットワークエラーダイアログ表示
     */
    private fun showNetworkErrorDialog() {
        // Marks this dialog as the one whose OK onPause replays. Any earlier dialog is dismissed,
        // so only this one is tracked.
        isPositiveButtonClickFlg = true
        if (versionUpDialog != null) {
            versionUpDialog!!.dismiss()
            versionUpDialog = null
        }
        analyticsEvent.sendScreenEvent("S91")
        readyViewModel.setReady()
        val versionUpDialog = CustomDialog(this).apply {
            setMessage(R.string.dialog_msg_network_error)
            setPositiveButton(
                R.string.ok,
                object : CustomDialog.DialogClickListener {
                    override fun onClick() {
                        analyticsEvent.sendClickEvent("B91a")
                        isPositiveButtonClickFlg = false
                        // OK is the only button, and it always finishes the activity.
                        this@MainActivity.finish()
                    }
                })
            setCancelable(false)
            show()
        }
        this.versionUpDialog = versionUpDialog
    }

    /**
     * AlbumManager アプリから単独起動されたかチェックする
     *
     * AlbumManagerからの場合は下記の付帯データが加えられているのでそれを判定材料にする
     *
     * mediaStoreUri -> com.valneria.mobile_phone.rakurakucommunity.mediastoreuri
     * mediaStoreId -> com.valneria.mobile_phone.rakurakucommunity.mediastoreid
     */
    open fun hasLaunchFromAlbumApp(): Boolean {
        // A null intent or null extras counts as not launched from the album app.
        val bundle = intent?.extras
        return (null != bundle
                && bundle.containsKey("com.valneria.mobile_phone.rakurakucommunity.mediastoreuri")
                && bundle.containsKey("com.valneria.mobile_phone.rakurakucommunity.mediastoreid"))
    }

    fun isCheckedAppPrivacyPolicy() {
        // 利用規約同意確認画面表示
        // 端末内保存済みの利用規約同意済みかチェック
        val isAlreadyCheckedPrivacyPolicy: Boolean = readPreference(
            this,
            "CHECKED_APPLICATION_PRIVACY_POLICY", PreferenceKey.CHECKED_APPLICATION_PRIVACY_POLICY.defaultValue
        )
        val encryptedJwt = readPreference<String>(
            this,
            "JWT", ""
        )
        // With no JWT, or with agreement already stored, the splash starts straight away.
        // Otherwise the decrypted JWT status picks the fragment argument: empty or 0 passes false,
        // and any other value passes true.
        if (encryptedJwt.isBlank() || isAlreadyCheckedPrivacyPolicy) {
            startSplash()
        } else {
            val jwt = CipherHelper(this).decrypt(encryptedJwt)
            val notificationSetKbn = AppUtils.getJwtStatus(jwt)
            if (notificationSetKbn.isEmpty() || notificationSetKbn == "0") {
                showAppPrivacyPolicy(false)
            } else {
                showAppPrivacyPolicy(true)
            }
        }
    }

    private fun showAppPrivacyPolicy(showAgreeButton: Boolean) {
        // Uses the same commit guard as startSplash.
        if (!supportFragmentManager.isDestroyed && !isAfterOnSaveInstanceState) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = AppPrivacyPolicyFragment(showAgreeButton)
            transaction.replace(R.id.fragmentContainer, fragment, null)
            transaction.commit()
        }
    }

    /**
     * SharedPreferences から指定した型で値を読み出す
     */
    private inline fun <reified T : Any> readPreference(context: Context, key: String, defaultValue: Any?): T {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Dispatches on the reified type, so a key must be read with the type it was written with.
        // The default is cast to that type as well, so a Long read needs a Long default. Any other
        // type throws.
        return when (T::class) {
            Int::class -> preferences.getInt(key, defaultValue as Int) as T
            Float::class -> preferences.getFloat(key, defaultValue as Float) as T
            Long::class -> preferences.getLong(key, defaultValue as Long) as T
            Boolean::class -> preferences.getBoolean(key, defaultValue as Boolean) as T
            String::class -> preferences.getString(key, defaultValue as String) as T
            else -> throw Exception("サポート外の型を指定しています : " + T::class.java.simpleName)
        }
    }

    /**
     * SharedPreferences に指定した型で値を書き込む
     */
    private inline fun <reified T : Any> writePreference(context: Context, key: String, value: T) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // T is inferred from the value: 60100 writes an Int, nowTime a Long, and true a Boolean.
        // Any other type throws before anything is written.
        when (T::class) {
            Int::class -> editor.putInt(key, value as Int)
            Float::class -> editor.putFloat(key, value as Float)
            Long::class -> editor.putLong(key, value as Long)
            Boolean::class -> editor.putBoolean(key, value as Boolean)
            String::class -> editor.putString(key, value as String)
            else -> throw Exception("サポート外の型を指定しています : " + T::class.java.simpleName)
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()
    }
}
