/*
 * Supplies the behaviour shared by the app's screens: analytics access, the activity-scoped ready
 * flag, one tracked dialog, and opening the login site and the terms page in an external browser.
 * The login URL combines the saved return URL, fresh random state and nonce values, the fixed
 * client id and any extra parameters, all encoded by getQuery. The FCM token is saved to
 * preferences and then sent to the community API off the main thread.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.fragments.CustomDialog
import app.fragments.PostNotificationDialog
import app.preferences.PreferencesProvider
import app.util.createRandomString
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import data.ReadyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * 各画面の共通処理: 計測、準備完了の通知、ダイアログ、ログインサイトをブラウザで開く処理。
 */
open class BaseFragment : Fragment() {
    companion object {
        /** コミュニティのトップページ */
        const val COMMUNITY_TOP_URL = "https://community.example/"
    }

    /**
     * Resolved through the Application singleton on every access, so it works only after the
     * Application's onCreate has run.
     */
    val analyticsEvent get() = RakuCommApplication.getInstance().getAnalyticsEvent()
    /**
     * Scoped to the host activity, so every fragment on that activity sets the same flag.
     */
    val readyViewModel: ReadyViewModel by activityViewModels()
    var dialog: CustomDialog? = null
    var fragmentPopBackStackFlg = false

    /** ログインサイトの client_id */
    val clientId = "rakucom_android"

    /** ログイン後に戻る URL (未保存ならコミュニティのトップ) */
    fun getReturnUrl(): String =
        PreferencesProvider.getPreferences(requireContext()).getString("RETURN_URL", "").orEmpty()
            .ifBlank { COMMUNITY_TOP_URL }

    /** 値を URL エンコードしたクエリ文字列 */
    fun getQuery(params: Map<String, String>): String =
        params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

    /** 保存された文字サイズ (未保存なら既定値) */
    fun getTextZoomSize(default: Int): Int =
        PreferencesProvider.getPreferences(requireContext()).getInt("TEXT_ZOOM", default)

    fun signInBrowser() = openLoginSite("#/login")

    fun signUpBrowser() = openLoginSite("#/register")

    fun openTermsUrlBrowser() =
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/#/termsofservice")))

    /** 電話番号を添えて簡単登録のページを開く */
    fun startKantanRegisterBrowser(phoneNumber: String) = openLoginSite("#/register", mapOf("telno" to phoneNumber))

    private fun openLoginSite(path: String, extra: Map<String, String> = emptyMap()) {
        // Entries in extra come last in the plus, so they override base keys of the same name.
        // mapOf keeps insertion order, which fixes the order of parameters in the query.
        val query = mapOf(
            "returnUrl" to getReturnUrl(),
            "state" to createRandomString(),
            "scope" to "claim_all",
            "nonce" to createRandomString(),
            "client_id" to clientId
        ) + extra
        // appendEncodedPath leaves the '#' of the route unescaped, so the route reaches the
        // browser as written, with the query after it.
        val uri = Uri.parse("https://login.example").buildUpon().appendEncodedPath(path).encodedQuery(getQuery(query)).build()
        requireActivity().startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /** ユーザの通知設定に応じて FCM トークンをコミュニティ API に登録または削除する */
    fun updateUserFcmToken(token: String, userId: String, isOpenUserNotification: Boolean, jwt: String) {
        // The token is saved before the request, so it stays stored even if the request fails.
        PreferencesProvider.getPreferences(requireContext()).edit().putString("FCM_TOKEN", token).apply()
        val api = RakuCommApplication.getInstance().getApiRepository()
        // This scope is not tied to the fragment's lifecycle, so the request continues after the
        // screen closes. runCatching drops any failure, and there is no retry.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                if (isOpenUserNotification) api.updateFcmToken(jwt, token) else api.deleteFcmToken(jwt, token)
            }
        }
    }

    /** 通知許可を促すダイアログ (表示フラグが立っている場合のみ、一度だけ) */
    fun showDialogPostNotification() {
        val preferences = PreferencesProvider.getPreferences(requireContext())
        // Shows nothing unless the flag is true. The flag is cleared before the dialog shows, so
        // dismissing or leaving the dialog does not bring it back.
        if (!preferences.getBoolean("IS_SHOW_POST_NOTIFICATION_DIALOG", false)) return
        preferences.edit().putBoolean("IS_SHOW_POST_NOTIFICATION_DIALOG", false).apply()
        PostNotificationDialog(requireActivity()).show(object : PostNotificationDialog.DialogCallback {
            override fun onAction() {
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName))
            }
        })
    }
}
