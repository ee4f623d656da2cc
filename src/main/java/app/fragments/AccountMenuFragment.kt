/*
 * Drives the sign-in menu: it reads the device's phone number and asks for the phone permissions
 * it needs. From stored flags and credentials it then signs in, signs up, or sends the user to a
 * browser page. Button taps and both launcher callbacks lead into checkPhoneNumberAndSignUp, which
 * calls the service. On success, saveLoginResult stores encrypted credentials in preferences, and
 * registerFcmToken and openGameRegisterBrowser read them back. Failures surface through
 * showErrorDialog, and the inherited dialog field holds the dialog shown last. onViewCreated must
 * run first, because it assigns the service and activity fields that the other methods use.
 */
package app.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.HttpRequestIxdetorService
import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model.ResponseResult
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment
import com.google.firebase.messaging.FirebaseMessaging
import app.common.PostNotificationHelper
import settings.PreferenceKey
import app.analytics.CipherHelper
import app.preferences.PreferencesProvider
import app.util.createRandomString

class AccountMenuFragment : BaseFragment() {
    companion object {
        const val DEFAULT_CODE = 0
    }

    /**
     * Assigned from the application object in onViewCreated. Any service call made before then
     * throws UninitializedPropertyAccessException, because the property is lateinit.
     */
    lateinit var httpRequestIxdetorService: HttpRequestIxdetorService
    /**
     * This private property hides the Fragment's own activity accessor inside this class. It is
     * only valid once onViewCreated has assigned it, and it is read in the sign-in success branch
     * and in the back-press callback.
     */
    private lateinit var activity: FragmentActivity
    /**
     * A marker value that checkPhoneNumberAndSignUp returns in place of a number when it has
     * started the permission flow. The check further down compares against it so that no error
     * dialog appears on top of the permission dialog.
     */
    private val noPermissionValue = "NOPERMISSION"

    /**
     * Registered in a property initializer, so it exists before the fragment is created, which
     * registerForActivityResult requires. The granted/denied result goes to PermissionCallback's
     * onActivityResult with the code 0.
     */
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), PermissionCallback(this, 0)::onActivityResult)

    /**
     * The settings screen returns no useful result, so the callback ignores it and simply reruns
     * the whole check. The check then reads the permission state again, whatever the user changed
     * in settings.
     */
    val intentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            checkPhoneNumberAndSignUp()
        }

    /**
     * ログイン結果を保存します
     */
    fun saveLoginResult(
        result: ResponseResult,
        phoneNumber: String
    ): Boolean {
        // Returns true only for returncode 0, after all five values are written. Every other code
        // shows a dialog and returns false, so the caller skips registerFcmToken. Example: -3
        // shows the network error message and stores nothing.
        val context = requireActivity()
        var ret = false
        val returnCode = result.status.returncode
        when (returnCode) {
            0 -> {
                // The cookie value is first passed through its own decrypt() and then re-encrypted
                // with CipherHelper before it is stored. openGameRegisterBrowser reverses this
                // with CipherHelper.decrypt.
                val cipherHelper = CipherHelper(requireContext())
                val value = cipherHelper.encrypt(result.result.cookie.value.decrypt())
                // Each edit block is a separate apply() write. The stored keys are read back right
                // afterwards by registerFcmToken, which is called only when this method returns
                // true.
                PreferencesProvider.getPreferences(context).edit {
                    putString("IXDETOR_TOKEN", value)
                }
                val uid = result.result.uid
                PreferencesProvider.getPreferences(context).edit {
                    putString("IXDETOR_USERID", uid)
                }
                // The password is kept encrypted. checkPhoneNumberAndSignUp and registerFcmToken
                // both decrypt it, and an empty stored password sends a later check down the fresh
                // sign-up path.
                val initialPwd =
                    CipherHelper(requireContext()).encrypt(result.result.initialpwd)
                PreferencesProvider.getPreferences(context).edit {
                    putString("IXDETOR_PASSWORD", initialPwd)
                }
                // The expiry string is stored exactly as the server sent it, without encryption or
                // parsing.
                val expires = result.result.cookie.expires
                PreferencesProvider.getPreferences(context).edit {
                    putString("IXDETOR_TOKEN_EXPIRES", expires)
                }
                PreferencesProvider.getPreferences(context).edit {
                    putString("TELNO", phoneNumber)
                }
                ret = true
            }

            -1 -> {
                showErrorDialog(R.string.dialog_msg_system_error_new)
            }

            -3 -> {
                showErrorDialog(R.string.dialog_msg_network_error)
            }

            -2 -> {
                showErrorDialog(R.string.dialog_msg_maintenance)
            }

            else -> {
                showErrorDialog(R.string.dialog_msg_system_error)
            }
        }
        return ret
    }

    /**
     * Reads the device's phone number and then picks one of these paths: sign in with stored
     * credentials, sign up fresh, or open the browser registration. A permission request is
     * started only when READ_SMS, READ_PHONE_NUMBERS and READ_PHONE_STATE are all denied, or from
     * API 33 when READ_PHONE_NUMBERS is, since only it lets the number be read there. In that
     * case the number becomes noPermissionValue, and the rest of the method waits for the
     * permission or settings callback to run it again.
     */
    fun checkPhoneNumberAndSignUp() {
        // 電話番号の取得に必要な許可がいずれも無い場合は許可を求める
        val phoneNumber =
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.READ_SMS
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.READ_PHONE_NUMBERS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Both values are chosen on API above Q, that is API 30 and up. On API 29 the flag
                // key is FIRST_PERMISSION_CHECK_READ_PHONE_STATE and the requested permission is
                // READ_PHONE_STATE. On API 30 and later they are the READ_PHONE_NUMBERS pair.
                val prefKey =
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) PreferenceKey.FIRST_PERMISSION_CHECK_READ_PHONE_NUMBERS else PreferenceKey.FIRST_PERMISSION_CHECK_READ_PHONE_STATE
                val permission =
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) Manifest.permission.READ_PHONE_NUMBERS else Manifest.permission.READ_PHONE_STATE

                // The flag is true only until the first request. It is set to false before
                // launching, so later passes go to the rationale check below.
                if (PreferencesProvider.getPreferences(requireContext())
                        .getBoolean(prefKey.name, prefKey.defaultValue as Boolean)
                ) {
                    // All three branches log the same screen event and reuse the same message;
                    // they differ only in what the Next button does. The old dialog is dismissed
                    // before its reference is replaced, so it does not stay on screen untracked.
                    analyticsEvent.logEvent("S191")
                    dialog?.dismiss()
                    dialog = CustomDialog(requireActivity())
                        .setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_up)
                        .setPositiveButton(R.string.next) {
                            PreferencesProvider.getPreferences(requireContext()).edit {
                                putBoolean(prefKey.name, false)
                            }
                            analyticsEvent.logAction("B191a($permission)")
                            permissionLauncher.launch(permission)
                        }.setCancelable(false)
                        .also { it.show() }
                } else {
                    // After an earlier request, a false answer here means the system will no
                    // longer show its permission dialog. The Next button therefore opens this
                    // app's settings page, and intentLauncher reruns the check on return.
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        analyticsEvent.logEvent("S191")
                        dialog?.dismiss()
                        dialog = CustomDialog(requireActivity())
                            .setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_up)
                            .setPositiveButton(R.string.next) {
                                analyticsEvent.logAction("B233a")
                                val intent =
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                        // The package: URI points the details screen at this app
                                        // rather than at a list of apps.
                                        data = Uri.parse("package:${requireContext().packageName}")
                                    }
                                intentLauncher.launch(intent)
                            }.setCancelable(false)
                            .also { it.show() }
                    } else {
                        // 一度拒否されても許可ダイアログを OS上は表示する
                        // 「Don't ask again」（今後は表示しない）オプションも表示するので
                        analyticsEvent.logEvent("S191")
                        dialog?.dismiss()
                        dialog = CustomDialog(requireActivity())
                            .setMessage(R.string.dialog_msg_tel_permission_usage_kantan_sign_up)
                            .setPositiveButton(R.string.next) {
                                analyticsEvent.logAction("B191a($permission)")
                                permissionLauncher.launch(permission)
                            }.setCancelable(false)
                            .also { it.show() }
                    }
                }
                // This value is returned at once, while the dialog is still open. The flow
                // continues only through the permission or settings callback.
                noPermissionValue
            } else {
                // Reached when the relevant permission is granted. Either API can still return
                // null or an empty string, for example with no number stored on the SIM, and that
                // case is handled after the when below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    (requireActivity().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager).getPhoneNumber(
                        Int.MAX_VALUE
                    )
                } else {
                    (requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
                }
            }

        // Only a real number goes on to the server. A null or blank number shows the phone-number
        // error, and the marker value shows nothing more because a permission dialog is already
        // up.
        if (!phoneNumber.isNullOrBlank() && phoneNumber != noPermissionValue) {
            //ゲーム開始チェック
            val isGameStarted = PreferencesProvider.getPreferences(requireContext())
                .getBoolean(
                    PreferenceKey.IS_GAME_STARTED.name,
                    PreferenceKey.IS_GAME_STARTED.defaultValue as Boolean
                )
            //ゲームを始めていない場合
            val isNotGame = isGameStarted && PreferencesProvider.getPreferences(requireContext())
                .getBoolean(
                    PreferenceKey.IS_NOT_GAME.name,
                    PreferenceKey.IS_NOT_GAME.defaultValue as Boolean
                )
            if (isGameStarted && !isNotGame) {
                //ログイン通信
                val ixdetorId = PreferencesProvider.getPreferences(requireContext())
                    .getString("IXDETOR_USERID", "") as String
                val cipher = CipherHelper(requireContext())
                val encryptPass = PreferencesProvider.getPreferences(requireContext())
                    .getString("IXDETOR_PASSWORD", "") as String
                val password = cipher.decrypt(encryptPass)
                // Both the user ID and the decrypted password must be non-empty to attempt a
                // sign-in. If either is empty, the code falls through to signUp with the phone
                // number alone.
                if (ixdetorId != "" && password != "") {
                    // The service call returns its response directly, and the rest of this method
                    // runs on that response in the same call.
                    val response = httpRequestIxdetorService.signInEncryptedToken(
                        ixdetorId, password, phoneNumber
                    )
                    if (response.isNetworkError) {
                        showErrorDialog(R.string.dialog_msg_network_error)
                    } else {
                        // When isNetworkError is false, responseResult is expected to be present;
                        // the !! throws if it is not.
                        val responseResult = response.responseResult!!
                        val returnCode = responseResult.status.returncode
                        when (returnCode) {
                            -2 -> {
                                showErrorDialog(R.string.dialog_msg_maintenance)
                            }
                            -1 -> {
                                showErrorDialog(R.string.dialog_msg_system_error_new)
                            }
                            // Codes 1 and 2101 show a choice between registering again, handled by
                            // SignUpAction with the number, and entering the password in the
                            // browser sign-in.
                            1, 2101 -> {
                                dialog = CustomDialog(requireActivity())
                                    .setMessage(R.string.dialog_msg_already_exist)
                                    .setPositiveButton(R.string.re_registration, SignUpAction(this, phoneNumber))
                                    .setNegativeButton(R.string.re_enter_password) {
                                        signInBrowser()
                                    }
                                    .also { it.show() }
                            }
                            // Code 9 switches to a fresh sign-up. When saveLoginResult succeeds,
                            // registerFcmToken follows, and the return skips any further handling.
                            9 -> {
                                val responseSignUp = httpRequestIxdetorService.signUp(phoneNumber)
                                if (responseSignUp != null) {
                                    if (saveLoginResult(responseSignUp, phoneNumber)) {
                                        registerFcmToken()
                                    }
                                    return
                                }
                            }
                            2002 -> {
                                showErrorDialog(R.string.dialog_msg_lock_error)
                            }
                            else -> {
                                // Every other code, including 0, counts as a successful sign-in.
                                // Only the token, its expiry and the number are rewritten; the
                                // stored user ID and password are kept. The browser then opens
                                // without an FCM registration.
                                val cipherHelper = CipherHelper(activity)
                                //ログイン通信から取得したトークンを暗号化
                                val value = cipherHelper.encrypt(
                                    responseResult.result.cookie.value.decrypt()
                                )
                                PreferencesProvider.getPreferences(activity).edit {
                                    putString("IXDETOR_TOKEN", value)
                                }
                                val expires = responseResult.result.cookie.expires
                                PreferencesProvider.getPreferences(activity).edit {
                                    putString("IXDETOR_TOKEN_EXPIRES", expires)
                                }
                                PreferencesProvider.getPreferences(activity).edit {
                                    putString("TELNO", phoneNumber)
                                }
                                openGameRegisterBrowser()
                            }
                        }
                    }
                } else {
                    // Reached when stored credentials are incomplete. It follows the same sequence
                    // as code 9: store the result, then register the FCM token, which opens the
                    // browser on success.
                    val responseSignUp = httpRequestIxdetorService.signUp(phoneNumber)
                    if (responseSignUp != null) {
                        if (saveLoginResult(responseSignUp, phoneNumber)) {
                            registerFcmToken()
                        }
                        return
                    }
                }
            } else {
                startKantanRegisterBrowser(phoneNumber)
            }
        } else {
            if (phoneNumber.isNullOrBlank()) {
                showErrorDialog(R.string.dialog_msg_sign_up_tel_no_error)
            }
        }

    }

    /**
     * Sends the stored user ID, the decrypted password and the stored FCM_TOKEN (empty if none has
     * been saved yet) to fcmRegist. It expects saveLoginResult to have written the credentials
     * first.
     */
    fun registerFcmToken() {
        val ixdetorId = PreferencesProvider.getPreferences(requireContext())
            .getString("IXDETOR_USERID", "") as String
        val cipher = CipherHelper(requireContext())
        val encryptedPw = PreferencesProvider.getPreferences(requireContext())
            .getString("IXDETOR_PASSWORD", "") as String
        val password = cipher.decrypt(encryptedPw)
        val fcmToken = PreferencesProvider.getPreferences(requireContext())
            .getString("FCM_TOKEN", "") as String
        val response = httpRequestIxdetorService.fcmRegist(ixdetorId, password, fcmToken)
        if (response.isNetworkError) {
            showErrorDialog(R.string.dialog_msg_network_error)
        } else {
            val responseResult = response.responseResult!!
            // Only returncode 0 sets this flag, so the game registration browser opens after a
            // successful registration and never after a failure dialog.
            var canOpenBrowser = false
            when (responseResult.status.returncode) {
                0 -> {
                    canOpenBrowser = true
                }
                -1 -> {
                    showErrorDialog(R.string.dialog_msg_system_error)
                }
                2001, 2101 -> {
                    // ログインNG
                    showErrorDialog(R.string.dialog_msg_login_ng)
                }
                2002 -> {
                    // アカウントロック
                    showErrorDialog(R.string.dialog_msg_lock_error)
                }
                -2 -> {
                    showErrorDialog(R.string.dialog_msg_maintenance)
                }
                else -> {
                    showErrorDialog(R.string.dialog_msg_system_error)
                }
            }
            if (canOpenBrowser) {
                openGameRegisterBrowser()
            }
        }
    }

    /**
     * エラー時のダイアログ表示
     *
     * @param stringId 表示文言のリソースID
     */
    fun showErrorDialog(stringId: Int) {
        // Only two messages carry analytics IDs. Example: the network error logs S91 when shown
        // and B91a when OK is tapped, while any other message shows the dialog with no logging.
        var alertId = ""
        // dialogを閉じたときのアクション
        var closeDialogActionId: String
        when (stringId) {
            R.string.dialog_msg_network_error -> {
                alertId = "S91"
                closeDialogActionId = "B91a"
            }
            R.string.permission_lack_description -> {
                alertId = "S232"
                closeDialogActionId = "B232a"
            }
            else -> {
                closeDialogActionId = ""
            }
        }

        if (alertId.isNotBlank()) analyticsEvent.logEvent(alertId)

        dialog = CustomDialog(requireActivity()).setMessage(stringId)
            .setPositiveButton(R.string.ok,
                object : CustomDialog.DialogClickListener {
                    override fun onClick() {
                        if (closeDialogActionId.isNotBlank()) analyticsEvent.logAction(
                            closeDialogActionId
                        )
                    }
                }).setCancelable(false).also {
                it.show()
            }
    }

    /**
     * ゲーム登録ブラウザ起動
     */
    private fun openGameRegisterBrowser() {
        // 保存済みトークンを復号
        val cipherHelper = CipherHelper(requireContext())
        val encryptedToken = PreferencesProvider.getPreferences(requireContext())
            .getString("IXDETOR_TOKEN", "") as String
        // The token stored by saveLoginResult or by the sign-in branch is decrypted here. An empty
        // stored value is passed to decrypt as it is.
        val token = cipherHelper.decrypt(encryptedToken)

        // state and nonce are newly generated random strings on every call, so each browser launch
        // carries different values.
        val param = mapOf(
            "returnUrl" to getReturnUrl(),
            "state" to createRandomString(),
            "scope" to "claim_all",
            "nonce" to createRandomString(),
            "token" to token.protect(),
            "client_id" to clientId,
        )
        // The path segment contains an unescaped '#', so a browser treats '/gameRegister' and the
        // query added after it as the URL fragment rather than as a server path and query.
        val uri = Uri.parse("https://member.example")
            .buildUpon()
            .appendEncodedPath("#/gameRegister")
            .encodedQuery(getQuery(param))
            .build()
        requireActivity().startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Existing views are cleared from the container before the layout is inflated.
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        container?.removeAllViews()
        return inflater.inflate(R.layout.fragment_sign_in_menu, container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        analyticsEvent.logEvent("S4")

        //通知促進モーダル制御フラグ
        showDialogPostNotification()

        // The flag is reset to false every time this view is created, whatever its stored value
        // was.
        PreferencesProvider.getPreferences(requireContext()).edit {
            putBoolean("IS_NEED_IXDETOR_USER_INFO", false)
        }

        // activity and httpRequestIxdetorService are assigned here, before any click listener or
        // launcher callback can use them.
        activity = requireActivity()
        // The callback is bound to viewLifecycleOwner, so it is removed when the view is destroyed
        // and does not outlive this screen.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The callback disables itself first, so the dispatcher call on the next line
                    // skips it and does not loop back here. It stays disabled for later presses
                    // while this view exists.
                    isEnabled = false
                    // With an empty back stack (count 0), the press goes to the next enabled
                    // handler and the pop that follows does nothing. With one or more entries,
                    // only the top entry is popped.
                    if (activity.supportFragmentManager.backStackEntryCount == 0) activity.onBackPressedDispatcher.onBackPressed()
                    activity.supportFragmentManager.popBackStackImmediate()
                }
            })

        // Completion of the FCM token request is handled by a PermissionCallback with the code 1.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(PermissionCallback(this, 1))
        httpRequestIxdetorService =
            (requireActivity().application as RakuCommApplication).httpRequestIxdetorService

        view.findViewById<TextView>(R.id.termsLinkText).setOnClickListener {
            analyticsEvent.logAction("B4e")
            openTermsUrlBrowser()
        }

        view.findViewById<Button>(R.id.kantanSignUpButton).setOnClickListener {
            analyticsEvent.logAction("B4a")
            // When all three are denied and the system would still show its dialog after an
            // earlier denial, the version-specific permission is requested directly. Otherwise
            // checkPhoneNumberAndSignUp runs: it reads the number, or shows the explanation
            // dialog that leads to the request, or to the settings screen once denied for good.
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.READ_SMS
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.READ_PHONE_NUMBERS
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val permission =
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) Manifest.permission.READ_PHONE_NUMBERS else Manifest.permission.READ_PHONE_STATE
                // A true answer means the user denied the request earlier and the system will
                // still show its dialog, so the explanation dialog is skipped and the request
                // starts directly.
                if (shouldShowRequestPermissionRationale(permission)) {
                    analyticsEvent.logAction("B191a($permission)")
                    permissionLauncher.launch(permission)
                } else {
                    checkPhoneNumberAndSignUp()
                }
            } else {
                // This check is stricter than the one inside checkPhoneNumberAndSignUp. Example:
                // on API 33 with READ_SMS granted but READ_PHONE_NUMBERS denied, this branch runs,
                // and the inner check still takes its permission path.
                checkPhoneNumberAndSignUp()
            }
        }

        view.findViewById<Button>(R.id.signUpButton).setOnClickListener {
            analyticsEvent.logAction("B4b")
            signUpBrowser()
        }

        view.findViewById<Button>(R.id.signInButton).setOnClickListener {
            analyticsEvent.logAction("B4c")
            signInBrowser()
        }

        // The inherited readyViewModel is passed to PostNotificationHelper last, after all
        // listeners are set.
        PostNotificationHelper.observeReadyViewModel(readyViewModel)
    }
}
