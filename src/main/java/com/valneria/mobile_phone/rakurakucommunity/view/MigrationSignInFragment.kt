/*
 * Signs in to the account service with a typed ID and password plus the device's own phone number,
 * for moving an account to a new device. A click leads to checkPermission, which either signs in
 * directly or asks for a phone permission; the permission and settings results come back through
 * the static handlers. On success the credentials and the encrypted token are stored and an FCM
 * token fetch starts. onTokenResult then reports RESULT_OK to the listener, or, when no listener
 * is set, replaces the screen with the web view.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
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
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import app.analytics.CipherHelper
import app.fragments.CustomDialog
import app.fragments.MigrationCallback
import app.fragments.SignInClickListener
import app.fragments.WebViewFragment
import app.permissions.PermissionChecker
import app.preferences.PreferencesProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication

/**
 * アカウントの ID とパスワード、端末の電話番号でログインする (機種変更時の引き継ぎ)。結果は保存して、
 * リスナ (LoginUi) に返すか、アプリのトップへ進む。失敗理由はバインドサービスと同じコードを使う。
 */
class MigrationSignInFragment : BaseFragment() {
    /**
     * Set by a caller that wants the outcome instead of navigation. The result is RESULT_OK with
     * cause 0, or RESULT_FIRST_USER with one of the negative causes used in signIn.
     */
    interface Listener {
        fun onResult(result: Int, failureCause: Int)
    }

    companion object {
        fun newInstance(isMigration: Boolean = true, isSave: Boolean = false) = MigrationSignInFragment().apply {
            arguments = bundleOf("isMigration" to isMigration, "isSave" to isSave)
        }

        @JvmStatic
        fun onLoginButtonClick(fragment: MigrationSignInFragment, view: View) = fragment.checkPermission()

        /** 電話番号の権限要求の結果 (MigrationCallback kind 1) */
        @JvmStatic
        fun onPermissionResult(fragment: MigrationSignInFragment, granted: Boolean) {
            // A refusal does not end the flow; the user is offered the app settings screen
            // instead.
            if (granted) fragment.signIn() else fragment.showLackPermission()
        }

        /** アプリ設定画面からの戻り (MigrationCallback kind 0) */
        @JvmStatic
        fun onSettingsResult(fragment: MigrationSignInFragment, result: ActivityResult) {
            // The ActivityResult itself is ignored. Only whether a phone permission is now held
            // decides between signing in and failing with -100.
            if (fragment.hasPhonePermission()) fragment.signIn() else fragment.fail(-100)
        }

        /** ログイン後の FCM トークン取得の完了 */
        @JvmStatic
        fun onTokenResult(fragment: MigrationSignInFragment, task: Task<String>) {
            // The task can finish after the fragment is detached, and requireContext would then
            // throw.
            if (!fragment.isAdded) return
            if (task.isSuccessful) {
                PreferencesProvider.getPreferences(fragment.requireContext()).edit().putString("FCM_TOKEN", task.result.orEmpty()).apply()
            }
            // Navigation goes ahead even when the token task failed; only the saving of the token
            // depends on success.
            fragment.listener?.onResult(Activity.RESULT_OK, 0) ?: fragment.parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, WebViewFragment.newInstance(null, null)).commit()
        }
    }

    /**
     * Null unless setListener was called. While it is null, fail does nothing and error dialogs
     * only close.
     */
    private var listener: Listener? = null

    /**
     * Both launchers are registered while the fragment is constructed, because
     * registerForActivityResult must be called before the fragment is created.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MigrationCallback(this, 1)::onActivityResult)
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MigrationCallback(this, 0)::onActivityResult)

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_migration_sign_in, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.loginButton).setOnClickListener(SignInClickListener(this, 2))
        readyViewModel.setReady()
    }

    /** From API 33 only READ_PHONE_NUMBERS lets phoneNumber() read the number. */
    private fun hasPhonePermission() = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.READ_PHONE_NUMBERS)
        else listOf(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE))
        .any { PermissionChecker.hasPermission(requireContext(), it) }

    private fun checkPermission() {
        if (hasPhonePermission()) {
            signIn()
        } else {
            // API 30 and above ask for READ_PHONE_NUMBERS and older versions ask for
            // READ_PHONE_STATE. Each is one of the permissions that hasPhonePermission accepts on
            // those versions.
            permissionLauncher.launch(
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) Manifest.permission.READ_PHONE_NUMBERS
                else Manifest.permission.READ_PHONE_STATE
            )
        }
    }

    /** 権限が無い: アプリ設定へ誘導する */
    private fun showLackPermission() {
        dialog?.dismiss()
        // Cancel reports -100 at once. OK opens this app's settings page, and the return from it
        // is handled by onSettingsResult.
        dialog = CustomDialog(requireActivity()).setMessage(R.string.permission_lack_description)
            .setPositiveButton(R.string.ok) {
                settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${requireContext().packageName}")))
            }
            .setNegativeButton(R.string.cancel) { fail(-100) }
            .setCancelable(false).also { it.show() }
    }

    /**
     * May return null or an empty string when no number is available; signIn then fails with -100.
     */
    private fun phoneNumber(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (requireContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
                .getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)
        } else {
            (requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
        }

    private fun signIn() {
        val view = requireView()
        val userId = view.findViewById<EditText>(R.id.userIdEdit).text.toString()
        val password = view.findViewById<EditText>(R.id.passwordEdit).text.toString()
        val phoneNumber = phoneNumber()
        // The field check comes first, so blank fields give -7 even when no phone number could be
        // read.
        if (userId.isBlank() || password.isBlank()) return showError(R.string.dialog_msg_login_ng, -7)
        if (phoneNumber.isNullOrBlank()) return showError(R.string.dialog_msg_sign_up_tel_no_error, -100)
        // The service waits for the reply, so the result is handled synchronously just below.
        val response = RakuCommApplication.getInstance().httpRequestIxdetorService.signIn(userId, password, phoneNumber)
        if (response.isNetworkError) return showError(R.string.dialog_msg_network_error, -6)
        val result = response.responseResult ?: return showError(R.string.dialog_msg_system_error, -4)
        // Example: returncode 2101 shows the login error and, on OK, reports (RESULT_FIRST_USER,
        // -7). Returncode -2 maps to maintenance (-3), and any code not listed maps to system
        // error (-4).
        when (result.status.returncode) {
            0 -> {
                val cipher = CipherHelper(requireContext())
                // The password and token are stored encrypted by CipherHelper. The user ID, the
                // token expiry and the phone number are stored as plain strings.
                PreferencesProvider.getPreferences(requireContext()).edit()
                    .putString("IXDETOR_USERID", userId)
                    .putString("IXDETOR_PASSWORD", cipher.encrypt(password))
                    .putString("IXDETOR_TOKEN", cipher.encrypt(result.result.cookie.value))
                    .putString("IXDETOR_TOKEN_EXPIRES", result.result.cookie.expires)
                    .putString("TELNO", phoneNumber)
                    .apply()
                FirebaseMessaging.getInstance().token.addOnCompleteListener(MigrationCallback(this, 0))
            }
            1, 9, 2001, 2101 -> showError(R.string.dialog_msg_login_ng, -7)
            2002 -> showError(R.string.dialog_msg_lock_error, -5)
            -2 -> showError(R.string.dialog_msg_maintenance, -3)
            else -> showError(R.string.dialog_msg_system_error, -4)
        }
    }

    /**
     * Every failure is marked by RESULT_FIRST_USER, and the cause says which: -3 maintenance, -4
     * system error, -5 locked, -6 network, -7 bad credentials, -100 phone number or permission.
     */
    private fun fail(failureCause: Int) = listener?.onResult(Activity.RESULT_FIRST_USER, failureCause)

    /** 失敗を表示し、閉じたらリスナに失敗を返す */
    private fun showError(messageId: Int, failureCause: Int) {
        // The old dialog is dismissed first so that only one dialog is tracked. The new dialog
        // cannot be cancelled, so OK, which reports the failure, is the only way out.
        dialog?.dismiss()
        dialog = CustomDialog(requireActivity()).setMessage(messageId)
            .setPositiveButton(R.string.ok) { fail(failureCause) }
            .setCancelable(false).also { it.show() }
    }
}
