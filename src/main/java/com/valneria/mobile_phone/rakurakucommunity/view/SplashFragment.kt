/*
 * Decides the first screen at launch and refreshes push and account data on the way. onViewCreated
 * either calls route directly or first asks for the notification permission on API 33 and above;
 * the permission handler records the choice and then calls route. route checks for maintenance,
 * then for privacy-policy consent, then uses the decrypted JWT to refresh account info and the FCM
 * token. It then handles an album launch that has no image, and finally opens the web view at url,
 * the saved return URL or the community top page. Every screen change goes through show, which
 * drops the change once the fragment is detached or its state is saved.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.analytics.CipherHelper
import app.fragments.AppPrivacyPolicyFragment
import app.fragments.MaintenanceFragment
import app.fragments.SplashCallback
import app.fragments.TaskAction
import app.fragments.WebViewFragment
import app.permissions.PermissionChecker
import app.preferences.PreferencesProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import settings.PreferenceKey

/**
 * 起動時の振り分け: メンテナンス中ならメンテナンス画面、利用規約に未同意なら同意画面、それ以外は
 * url (無ければコミュニティのトップ) の WebView 画面を開く。その前に FCM トークンと引き継ぎ情報を更新する。
 */
class SplashFragment(private val url: String? = null, private val args: Bundle? = null) : BaseFragment() {
    companion object {
        /**
         * This key in args marks a launch from the album. Its value is the chosen image URI, or
         * blank when no image was given.
         */
        private const val ALBUM_URI = "com.valneria.mobile_phone.rakurakucommunity.mediastoreuri"

        /** 通知の権限要求の結果 (SplashCallback kind 0) */
        @JvmStatic
        fun onNotificationPermissionResult(fragment: SplashFragment, granted: Boolean) {
            // FIRST_START_APP is cleared whichever answer was given, so later starts do not ask
            // again.
            PreferencesProvider.getPreferences(fragment.requireContext()).edit()
                .putBoolean("FIRST_START_APP", false).putBoolean("IS_OPEN_USER_NOTIFICATION", granted).apply()
            fragment.route()
        }

        /** アルバムからの起動で画像の指定が無い場合に選んだ画像 (SplashCallback kind 1) */
        @JvmStatic
        fun onImagePicked(fragment: SplashFragment, result: ActivityResult) {
            val picked = result.data?.data
            if (result.resultCode == Activity.RESULT_OK && picked != null) {
                // args is not null here, because the picker is launched only when args contains
                // ALBUM_URI. The picked URI goes into a copy, so args itself is unchanged.
                fragment.show(WebViewFragment.newInstance(Bundle(fragment.args).apply { putString(ALBUM_URI, picked.toString()) }, fragment.url))
            } else {
                // Cancelling the picker, or returning no URI, closes the whole activity.
                fragment.requireActivity().finish()
            }
        }

        /** FCM トークン取得の完了 (TaskAction kind 0): 保存してからサーバへ送る */
        @JvmStatic
        fun onTaskComplete(fragment: SplashFragment, jwt: String, task: Task<String>) {
            // A failed fetch, or a fragment that is already detached, means nothing is stored or
            // sent.
            if (!task.isSuccessful || !fragment.isAdded) return
            PreferencesProvider.getPreferences(fragment.requireContext()).edit().putString("FCM_TOKEN", task.result.orEmpty()).apply()
            fragment.lifecycleScope.launch { FcmTokenUpdater(fragment, jwt).invoke(this) }
        }
    }

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), SplashCallback(this, 0)::onActivityResult)
    private val imagePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SplashCallback(this, 1)::onActivityResult)

    private var returnInfo = ""
    private var isGameStarted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = PreferencesProvider.getPreferences(requireContext())
        // This branch runs only on a first start, on API 33 or above, when POST_NOTIFICATIONS is
        // not yet held. setReady is called first to release the activity's wait for the first
        // screen before the prompt shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && preferences.getBoolean("FIRST_START_APP", true) &&
            !PermissionChecker.hasPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
        ) {
            readyViewModel.setReady()
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            route()
        }
    }

    private fun route() = lifecycleScope.launch {
        val api = RakuCommApplication.getInstance().getApiRepository()
        val preferences = PreferencesProvider.getPreferences(requireContext())
        // The check runs on IO. Any exception counts as "not in maintenance", so a failed check
        // falls through to the normal flow.
        if (withContext(Dispatchers.IO) { runCatching { api.isMaintenance() }.getOrDefault(false) }) {
            show(MaintenanceFragment())
            return@launch
        }
        if (!preferences.getBoolean("CHECKED_APPLICATION_PRIVACY_POLICY", false)) {
            show(AppPrivacyPolicyFragment(referrerUrl = url, savedArgs = args))
            return@launch
        }
        // decrypt returns an empty string for a missing or unreadable value, so both of these
        // cases lead to the blank-jwt branch.
        val jwt = CipherHelper(requireContext()).decrypt(preferences.getString("JWT", ""))
        val needTokenUpdate = preferences.getBoolean("NEED_OPEN_USER_FCM_TOKEN_UPDATE", false)
        if (jwt.isBlank()) {
            if (needTokenUpdate) DummyJwtFlagSaver(this@SplashFragment).invoke(this)
        } else {
            // The stored flag falls back to the enum default, which is true. setIxdetorUserInfo
            // clears the flag once account info has been saved.
            if (preferences.getBoolean("IS_NEED_IXDETOR_USER_INFO", PreferenceKey.IS_NEED_IXDETOR_USER_INFO.defaultValue as Boolean)) IxdetorUserInfoSetter(this@SplashFragment, jwt).invoke(this)
            if (needTokenUpdate) FcmTokenUpdateFlagSaver(this@SplashFragment, jwt).invoke(this)
            // A token is fetched only when none is stored; onTaskComplete then saves it and sends
            // it.
            if (preferences.getString("FCM_TOKEN", "").isNullOrBlank()) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener(TaskAction(this@SplashFragment, 0, jwt))
            }
        }
        // An album launch whose image URI is blank or null goes to the picker, and the rest of the
        // routing waits for onImagePicked.
        if (args?.containsKey(ALBUM_URI) == true && args.get(ALBUM_URI)?.toString().isNullOrBlank()) {
            imagePickerLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
            return@launch
        }
        // ブラウザでのログインから戻った場合は、ログイン前のページ (RETURN_URL) を開く
        ReturnInfoLoader(this@SplashFragment).invoke(this)
        // Example: with url null and a saved return URL x, the web view opens x. When url is set,
        // url wins and the saved value is kept for a later launch.
        val target = url ?: returnInfo.ifBlank { COMMUNITY_TOP_URL }
        // The saved return URL is cleared only when it was actually used, so it opens once.
        if (url == null && returnInfo.isNotBlank()) LoginReturnInfoSetter(this@SplashFragment).invoke(this)
        show(WebViewFragment.newInstance(args, target))
    }

    private fun show(fragment: Fragment) {
        // Committing after the state has been saved would throw IllegalStateException, so the
        // navigation is dropped instead.
        if (!isAdded || parentFragmentManager.isStateSaved) return
        parentFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    /** 保存済みの FCM トークンをこの JWT のユーザとしてコミュニティ API に登録する */
    suspend fun updateFcmToken(jwt: String) {
        val token = PreferencesProvider.getPreferences(requireContext()).getString("FCM_TOKEN", "").orEmpty()
        // Nothing is sent when no token is stored, and a failed request is swallowed.
        if (token.isBlank()) return
        val api = RakuCommApplication.getInstance().getApiRepository()
        withContext(Dispatchers.IO) { runCatching { api.updateFcmToken(jwt, token) } }
    }

    /** 引き継ぎ情報 (アカウントの ID・パスワード・トークン) を取得して保存する */
    suspend fun setIxdetorUserInfo(jwt: String) {
        val api = RakuCommApplication.getInstance().getApiRepository()
        // Unlike updateFcmToken, there is no runCatching here, so a failing request throws to the
        // caller and nothing is saved.
        val info = withContext(Dispatchers.IO) { api.easyInfoFromFcnt(jwt) }
        // When there is no uid, nothing is written and IS_NEED_IXDETOR_USER_INFO stays set, so
        // route tries again on the next launch.
        if (info.uid.isNullOrBlank()) return
        val cipher = CipherHelper(requireContext())
        PreferencesProvider.getPreferences(requireContext()).edit()
            .putString("IXDETOR_USERID", info.uid)
            .putString("IXDETOR_PASSWORD", cipher.encrypt(info.pwd.orEmpty()))
            .putString("IXDETOR_TOKEN", cipher.encrypt(info.token.orEmpty()))
            .putString("IXDETOR_TOKEN_EXPIRES", info.token_expires.orEmpty())
            .putBoolean("IS_NEED_IXDETOR_USER_INFO", false)
            .apply()
    }

    /** 使い終わった戻り先 URL を消す */
    suspend fun setReturnInfo() {
        PreferencesProvider.getPreferences(requireContext()).edit().putString("RETURN_URL", "").apply()
    }

    /** 保存された戻り先 URL を読む */
    suspend fun getReturnInfo() {
        returnInfo = PreferencesProvider.getPreferences(requireContext()).getString("RETURN_URL", "").orEmpty()
    }

    suspend fun chkStartedGame() {
        isGameStarted = PreferencesProvider.getPreferences(requireContext()).getBoolean("IS_GAME_STARTED", false)
    }
}
