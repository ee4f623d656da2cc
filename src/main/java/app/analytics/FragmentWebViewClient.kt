/*
 * WebView client bound to a WebViewFragment. On each page start it reads the open-user flag; for
 * the portal host it asks the page for a stored JWT when the URL has none, and it reports any
 * other host to CrashReporter. HTTP auth requests are answered by the portal shortcut, by saved
 * credentials, or by a dialog from the fragment. httpAuthPending, set when credentials are
 * supplied or a dialog is shown and cleared when a page finishes, decides whether saved
 * credentials are tried again. URL loading decisions go to the fragment while it is attached.
 */
package app.analytics

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import app.fragments.WebViewFragment
import settings.PreferenceKey
import app.preferences.PreferencesProvider
import app.crash.CrashReporter
import kotlin.reflect.KClass

@Suppress("DEPRECATION")
class FragmentWebViewClient(val webViewFragment: WebViewFragment) : WebViewClient() {

    /**
     * True from the moment credentials are supplied or the dialog is shown until the next
     * onPageFinished.
     */
    private var httpAuthPending = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Guards the requireContext call below, which throws when the fragment is not attached.
        if (url == null || !webViewFragment.isAdded) return

        val appContext = webViewFragment.requireContext()
        val key = PreferenceKey.IS_OPEN_USER
        val preferences = PreferencesProvider.getSharedPreferences(appContext)
        // 設定値の型に応じて読み出す
        val type: KClass<*> = Boolean::class
        // The type is fixed to Boolean, so the value comes from getBoolean with the key's default.
        val isOpenUser: Boolean = when (type) {
            java.lang.Integer::class, Int::class ->
                preferences.getInt("IS_OPEN_USER", key.defaultValue as Int) as Boolean
            Float::class ->
                preferences.getFloat("IS_OPEN_USER", key.defaultValue as Float) as Boolean
            Long::class ->
                preferences.getLong("IS_OPEN_USER", key.defaultValue as Long) as Boolean
            Boolean::class ->
                preferences.getBoolean("IS_OPEN_USER", key.defaultValue as Boolean)
            String::class ->
                preferences.getString("IS_OPEN_USER", key.defaultValue as String) as Boolean
            else ->
                throw Exception("サポート外の型を指定しています : ${Boolean::class.javaObjectType.simpleName}")
        }
        val uri = Uri.parse(url)

        if (uri.host == "portal.app.example") {
            val jwt = uri.getQueryParameter("jwt")
            // The stored token is read only when the URL carries none and the user is not an open
            // user. ResultCallback(0) opens the browser login when no token is stored.
            if (jwt.isNullOrEmpty() && !isOpenUser) view?.evaluateJavascript(
                "javascript:localStorage.getItem(\"Auth-JWT\")", ResultCallback(0, this)::onReceiveValue
            )
        } else {
            // Each page started on another host is reported as a non-fatal exception carrying its
            // URL.
            val exception = Exception("[SHIN_RAKU-638] url=$url")
            CrashReporter.instance.report(exception)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        this.httpAuthPending = false
        // The flag is reset after clearing, so the history is cleared once per request.
        if (webViewFragment.needClearWebHistory) {
            view?.clearHistory()
            webViewFragment.needClearWebHistory = false
        }
    }

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        if (host == "portal.app.example" && AppConfig.BASIC_AUTH) {
            handler?.proceed("", "")
        } else if (webViewFragment.isAdded) {
            val appContext = webViewFragment.requireContext()
            // From API 26 saved credentials are read from WebViewDatabase; older versions read
            // them through the WebView method.
            val credentials = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebViewDatabase.getInstance(appContext).getHttpAuthUsernamePassword(host, realm)
            } else {
                view?.getHttpAuthUsernamePassword(host, realm)
            }

            if (credentials == null) {
                webViewFragment.showHttpAuthDialog(handler, host, realm)
                this.httpAuthPending = true
            } else if (this.httpAuthPending) {
                WebViewDatabase.getInstance(appContext).clearHttpAuthUsernamePassword()
                webViewFragment.showHttpAuthDialog(handler, host, realm)
            } else {
                val username = credentials[0]
                // The second element is the stored password, which is decrypted with CipherHelper
                // before it is passed on.
                val password = CipherHelper(appContext).decrypt(credentials[1])
                handler?.proceed(username, password)
                this.httpAuthPending = true
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning true while detached cancels the load instead of calling into a fragment that
        // has no context.
        return if (webViewFragment.isAdded) {
            val uri = Uri.parse(request?.url.toString())
            webViewFragment.shouldOverrideUrl(view, uri)
        } else {
            true
        }
    }

    /**
     * Overload for older versions that receives a plain URL string; it follows the same rule as
     * the request-based one.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return if (webViewFragment.isAdded) {
            val uri = Uri.parse(url)
            webViewFragment.shouldOverrideUrl(view, uri)
        } else {
            true
        }
    }
}
