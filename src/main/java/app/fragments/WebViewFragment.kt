/*
 * Hosts the community site in a WebView and routes what the page needs back through this fragment.
 * onViewCreated configures the WebView and attaches the client, the chrome client and the
 * "Android" JavaScript bridge. It also queues images handed in by other apps for later
 * file-chooser requests, then loads the start URL or restores saved state. Results from the five
 * launchers all arrive at PermissionResultHandler, told apart by an integer kind. The public flags
 * and callbacks are state shared with the client, chrome client and handler objects, each of which
 * is given this fragment.
 */
package app.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewDatabase
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import app.analytics.CipherHelper
import app.analytics.FileChooserChromeClient
import app.analytics.FragmentWebViewClient
import app.analytics.ResultCallback
import app.analytics.WebViewJSInterface
import app.permissions.PermissionChecker
import app.preferences.PreferencesProvider
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment
import settings.PreferenceKey
import java.util.LinkedList
import java.util.Queue

/**
 * コミュニティサイトを表示するメイン画面。WebView のクライアント、JavaScript ブリッジ ("Android")、
 * 権限・ファイル選択の結果処理 (PermissionResultHandler) をつなぐ。
 */
class WebViewFragment : BaseFragment() {
    companion object {
        private const val ARG_URL = "url"
        /**
         * shouldOverrideUrl matches these hosts exactly, so a subdomain does not match and opens
         * outside the app.
         */
        private val COMMUNITY_HOSTS = setOf("community.example", "portal.app.example")

        fun newInstance(args: Bundle?, url: String?): Fragment = WebViewFragment().apply {
            // The caller's bundle is copied before the URL is added, so the passed-in Bundle is
            // left unchanged; a null url makes onViewCreated fall back to COMMUNITY_TOP_URL.
            arguments = Bundle(args ?: Bundle()).apply { putString(ARG_URL, url) }
        }

        /** コミュニティのトップページへ戻る */
        fun goToHome(fragment: WebViewFragment) {
            // Does nothing when the fragment has no view.
            fragment.view?.findViewById<WebView>(R.id.webViewInFragment)?.loadUrl(COMMUNITY_TOP_URL)
        }
    }

    /** 他アプリから共有された画像。ファイル選択の要求ごとに古い順に渡す */
    class SharedUris {
        val uris: Queue<Uri> = LinkedList()
    }

    val sharedUris = SharedUris()
    var pendingPhotoUri: Uri? = null
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    lateinit var customWebChromeClient: FileChooserChromeClient
    var alertDialog: AlertDialogHelper? = null

    var isTownPost = false
    var shouldCheckStorage = false
    var isStreamPost = false
    var isShareMode = false
    var isPermissionRequested = false
    var isAwaitingPermission = false
    var openedAppSettings = false
    var isKantanRegister = false
    var needClearWebHistory = false
    var clearDeviceTokenProcess = false

    /** 通知設定画面から戻ったときの確認待ち (isAwaitingPermission と同じもの) */
    var requestFinishFlag: Boolean
        get() = isAwaitingPermission
        set(value) { isAwaitingPermission = value }

    /**
     * Each launcher gets its own PermissionResultHandler with a kind code: 0 storage, 1 camera, 2
     * settings, 3 file chooser, 4 phone number. registerForActivityResult must run while the
     * fragment is being created, which is why these are property initializers.
     */
    private fun <I, O> register(contract: ActivityResultContract<I, O>, kind: Int) =
        registerForActivityResult(contract, PermissionResultHandler(this, kind)::onActivityResult)

    private val storagePermissionLauncher = register(ActivityResultContracts.RequestPermission(), 0)
    private val cameraPermissionLauncher = register(ActivityResultContracts.RequestPermission(), 1)
    val settingsLauncher = register(ActivityResultContracts.StartActivityForResult(), 2)
    /**
     * Same launcher under a second name; its results still arrive as kind 2.
     */
    val requestSettingForPostNotification get() = settingsLauncher
    val fileChooserLauncher = register(ActivityResultContracts.StartActivityForResult(), 3)
    private val phoneNumberPermissionLauncher = register(ActivityResultContracts.RequestPermission(), 4)

    /**
     * requireView throws when there is no view, so this is only usable between onViewCreated and
     * the view's destruction.
     */
    private val webView get() = requireView().findViewById<WebView>(R.id.webViewInFragment)

    /**
     * True when getTextZoomSize(100) returns anything other than 100; toggleTextSize uses it to
     * flip between 100 and 130.
     */
    val textZoomApplied get() = getTextZoomSize(100) != 100

    /**
     * Falls back to the default declared on PreferenceKey.IS_OPEN_USER_NOTIFICATION when the key
     * is unset.
     */
    val isOpenUserNotificationEnabled
        get() = PreferencesProvider.getPreferences(requireContext()).getBoolean("IS_OPEN_USER_NOTIFICATION", PreferenceKey.IS_OPEN_USER_NOTIFICATION.defaultValue as Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_web_view, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.webViewInFragment)
        // JavaScript must be on for the bridge and for the evaluateJavascript call in the back
        // handler.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.textZoom = getTextZoomSize(100)
        // The contains check keeps the marker from being appended twice.
        if (!webView.settings.userAgentString.orEmpty().contains("RakuCom2Web")) {
            webView.settings.userAgentString = webView.settings.userAgentString.orEmpty() + " RakuCom2Web"
        }
        webView.webViewClient = FragmentWebViewClient(this)
        customWebChromeClient = FileChooserChromeClient(this, view.findViewById<RelativeLayout>(R.id.fullScreenContainer))
        webView.webChromeClient = customWebChromeClient
        // Page scripts reach WebViewJSInterface as the global object Android.
        webView.addJavascriptInterface(WebViewJSInterface(this), "Android")
        // 画像のダウンロードはダウンロード画面に任せる (この画面は隠すだけなので、戻ると同じページに戻る)
        webView.setDownloadListener { url, _, _, _, _ ->
            parentFragmentManager.beginTransaction().hide(this).add(R.id.fragmentContainer, ImageDownloadFragment(url))
                .addToBackStack(null).commit()
        }

        // 戻る: ページ内に戻るボタンがあればそれを押し、無ければ履歴を戻る (ResultCallback)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // evaluateJavascript hands back the count as a JSON string, such as "0" or "2",
                // asynchronously on the main thread.
                webView.evaluateJavascript(
                    "document.getElementsByClassName('backButton').length",
                    ResultCallback(1, this@WebViewFragment)::onReceiveValue
                )
            }
        })
        // アルバムアプリから渡された画像は、投稿画面のファイル選択に渡す
        arguments?.get("com.valneria.mobile_phone.rakurakucommunity.mediastoreuri")?.toString()?.takeIf { it.isNotBlank() }?.let {
            sharedUris.uris.add(Uri.parse(it))
            isShareMode = true
        }
        // 他アプリから共有された画像 (SEND は Uri 1 つ、SEND_MULTIPLE は Uri のリスト)
        arguments?.get(Intent.EXTRA_STREAM)?.let { it as? List<*> ?: listOf(it) }?.filterIsInstance<Uri>()?.takeIf { it.isNotEmpty() }?.let {
            sharedUris.uris.addAll(it)
            isStreamPost = true
        }
        // Only a fresh start loads a URL; after re-creation, restoreState brings back the
        // WebView's history instead of reloading.
        if (savedInstanceState == null) {
            webView.loadUrl(arguments?.getString(ARG_URL) ?: COMMUNITY_TOP_URL)
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        view?.findViewById<WebView>(R.id.webViewInFragment)?.saveState(outState)
    }

    /** コミュニティのホストは WebView 内で開き、それ以外は外部アプリで開く */
    fun shouldOverrideUrl(view: WebView?, uri: Uri): Boolean {
        // Returning false lets the WebView load the page itself; a null host is not in the set and
        // goes outside.
        if (uri.host in COMMUNITY_HOSTS) return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // 開けるアプリが無い場合は何もしない
        }
        // Returns true even when no app could open the link, so the WebView never navigates away
        // from the community hosts.
        return true
    }

    /** Basic 認証の入力ダイアログ。パスワードは暗号化して保存する */
    fun showHttpAuthDialog(handler: HttpAuthHandler?, host: String?, realm: String?) {
        val context = requireContext()
        val user = EditText(context)
        val password = EditText(context).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val fields = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(user); addView(password) }
        AlertDialog.Builder(context).setTitle(host).setView(fields)
            .setPositiveButton(R.string.ok) { _, _ ->
                WebViewDatabase.getInstance(context).setHttpAuthUsernamePassword(host, realm, user.text.toString(),
                    CipherHelper(context).encrypt(password.text.toString()))
                handler?.proceed(user.text.toString(), password.text.toString())
            }
            .setNegativeButton(R.string.cancel) { _, _ -> handler?.cancel() }
            .show()
    }

    /** カメラ権限の説明。次へで権限を求め、キャンセルでカメラ無しの選択画面を開く */
    fun showCameraPermissionDialog(isFirst: Boolean) {
        if (isFirst) {
            // Records that the first-time camera explanation has been shown.
            PreferencesProvider.getPreferences(requireContext()).edit().putBoolean("FIRST_PERMISSION_CHECK_CAMERA", false).apply()
        }
        // dialog is shared with showSettingsDialog; dismissing it first keeps only one dialog on
        // screen.
        dialog?.dismiss()
        dialog = CustomDialog(requireActivity())
            .setMessage(R.string.dialog_msg_camera_permission)
            .setPositiveButton(R.string.next) {
                dialog?.dismiss()
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setNegativeButton(R.string.cancel) {
                dialog?.dismiss()
                customWebChromeClient.launchImageChooser(1)
            }
            .setCancelable(false).also { it.show() }
    }

    /** 画像の読み取り権限を確認し、無ければ求める */
    fun checkStoragePermission() {
        // From Android 13 (TIRAMISU), image access is asked for with READ_MEDIA_IMAGES instead of
        // the storage read permission.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
        when {
            // If already granted, shouldCheckStorage is cleared; after an earlier denial that
            // warrants a rationale, the settings dialog is shown; otherwise the system prompt
            // opens and its result arrives as kind 0.
            PermissionChecker.hasPermission(requireContext(), permission) -> shouldCheckStorage = false
            shouldShowRequestPermissionRationale(permission) -> showPermissionDeniedDialog()
            else -> storagePermissionLauncher.launch(permission)
        }
    }

    /** 画像の権限が無い: アプリ設定へ誘導し、戻ったら再確認する */
    fun showPermissionDeniedDialog() = showSettingsDialog { isPermissionRequested = true }

    /** 電話番号の権限が無い: アプリ設定へ誘導し、戻ったら再確認する */
    fun showLackPermissionDialog() = showSettingsDialog { openedAppSettings = true }

    /**
     * markReturn runs before settings open, so its flag is already true when the user comes back.
     */
    private fun showSettingsDialog(markReturn: () -> Unit) {
        dialog?.dismiss()
        dialog = CustomDialog(requireActivity())
            .setMessage(R.string.permission_lack_description)
            .setPositiveButton(R.string.ok) {
                dialog?.dismiss()
                markReturn()
                OpenAppSettingsAction(this, "B232a").onClick()
            }
            .setCancelable(false).also { it.show() }
    }

    /** 電話番号の権限があれば登録 (かんたん登録) またはログインへ進み、無ければ求める */
    fun checkPhoneNumberPermission() {
        val context = requireContext()
        // Either phone permission is enough to continue.
        if (PermissionChecker.hasPermission(context, Manifest.permission.READ_PHONE_STATE) ||
            PermissionChecker.hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
        ) {
            alertDialog?.dismiss()
            if (isKantanRegister) {
                parentFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AccountMenuFragment())
                    .addToBackStack(null).commit()
            } else {
                signInBrowser()
            }
        } else {
            // Versions newer than Android 10 (Q) ask for READ_PHONE_NUMBERS and older ones for
            // READ_PHONE_STATE; the result comes back as kind 4.
            phoneNumberPermissionLauncher.launch(
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) Manifest.permission.READ_PHONE_NUMBERS
                else Manifest.permission.READ_PHONE_STATE
            )
        }
    }

    /** 文字サイズを標準と拡大で切り替える */
    fun toggleTextSize() {
        // Any zoom other than 100 goes back to 100, so a stored 120 also becomes 100; only 100
        // goes up to 130.
        val zoom = if (textZoomApplied) 100 else 130
        // The new zoom is stored and applied to the live WebView at once, so no reload is needed.
        PreferencesProvider.getPreferences(requireContext()).edit().putInt("TEXT_ZOOM", zoom).apply()
        webView.settings.textZoom = zoom
    }
}
