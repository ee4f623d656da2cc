/*
 * Answers WebView HTTP auth challenges only while AppConfig.BASIC_AUTH is on; being final, this
 * handling stays fixed in subclasses.
 */
package app.analytics

import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient

open class AuthWebViewClient : WebViewClient() {

    final override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        // With the flag off or no handler, nothing is called here.
        if (AppConfig.BASIC_AUTH && handler != null) {
            handler.proceed("", "") // empty username and password
        }
    }
}
