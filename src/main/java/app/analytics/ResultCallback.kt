/*
 * Receives the string result of a JavaScript evaluation and acts on it according to mode. target
 * is cast to FragmentWebViewClient or WebViewFragment to match the mode. In back handling, the
 * page's own back button is used when the script reports one. Otherwise the web history is used,
 * and when that is exhausted a stored launch URL is read once, cleared, and used with fragment
 * flags to choose between finishing the activity and going home.
 */
package app.analytics

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import app.fragments.WebViewFragment
import app.preferences.PreferencesProvider
import app.text.isEmptyString
import com.valneria.mobile_phone.rakurakucommunity.R
import kotlin.reflect.KClass

// Mode 0: opens the login page in a browser when the script result is empty;
// any other mode: handles back navigation of the fragment's web view.
class ResultCallback(
    private val mode: Int,
    private val target: Any
) : ValueCallback<Any?> {
    /**
     * A target whose type does not match the mode fails its cast with a ClassCastException.
     */
    override fun onReceiveValue(data: Any?) {
        when (mode) {
            0 -> {
                val client = target as FragmentWebViewClient
                val cookie = data as String?
                if (cookie == null || cookie.isEmpty() || cookie == "null") {
                    val loginUri =
                        Uri.parse("https://sso.example/login?redirect=/android/redirect&sso=1")
                    val intent = Intent(Intent.ACTION_VIEW, loginUri)
                    // The browser is started only while the fragment is attached, since
                    // requireActivity throws otherwise.
                    if (client.webViewFragment.isAdded) {
                        val activity = client.webViewFragment.requireActivity()
                        activity.startActivity(intent)
                    }
                }
            }
            else -> {
                val fragment = target as WebViewFragment
                // Any result other than "0" or "null", for example "1", clicks the first child of
                // the first element with class backButton, leaving navigation to the page.
                val data = data as String?
                if (data != "0" && data != "null") {
                    fragment.view
                        ?.findViewById<WebView>(R.id.webViewInFragment)
                        ?.evaluateJavascript(
                            "document.getElementsByClassName('backButton')[0].children[0].click();",
                            null
                        )
                } else {
                    if (fragment.view
                            ?.findViewById<WebView>(R.id.webViewInFragment) != null
                    ) {
                        val webView = fragment.view
                            ?.findViewById<WebView>(R.id.webViewInFragment)!!
                        // Native history comes next; the stored URL is consulted only when the
                        // WebView has no page to go back to.
                        if (webView.canGoBack()) webView.goBack()
                        else {
                            val preferences = PreferencesProvider.get(fragment.requireContext())
                            // Typed lookup of the stored value; the requested type is String
                            val valueType: KClass<*> = String::class
                            // valueType is fixed to String::class, so only the getString branch
                            // runs, and "/" is returned when the key is unset.
                            val url: String = when (valueType) {
                                Int::class -> preferences.getInt(
                                    "LAUNCH_FROM_LALASIA_URL",
                                    "/" as Int
                                ) as String
                                Float::class -> preferences.getFloat(
                                    "LAUNCH_FROM_LALASIA_URL",
                                    "/" as Float
                                ) as String
                                Long::class -> preferences.getLong(
                                    "LAUNCH_FROM_LALASIA_URL",
                                    "/" as Long
                                ) as String
                                Boolean::class -> preferences.getBoolean(
                                    "LAUNCH_FROM_LALASIA_URL",
                                    "/" as Boolean
                                ) as String
                                String::class -> preferences.getString(
                                    "LAUNCH_FROM_LALASIA_URL",
                                    "/"
                                ) as String
                                else -> throw Exception(
                                    "\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u578b\u3092\u6307\u5b9a\u3057\u3066\u3044\u307e\u3059 : " +
                                            String::class.java.simpleName
                                )
                            }
                            val uri = Uri.parse(url)
                            // Resetting the key to "/" consumes the stored URL, so a later back
                            // press with empty history sees "/" unless it is stored again.
                            val editor = PreferencesProvider.get(fragment.requireContext()).edit()
                            when (valueType) {
                                Int::class -> editor.putInt("LAUNCH_FROM_LALASIA_URL", "/" as Int)
                                Float::class -> editor.putFloat("LAUNCH_FROM_LALASIA_URL", "/" as Float)
                                Long::class -> editor.putLong("LAUNCH_FROM_LALASIA_URL", "/" as Long)
                                Boolean::class -> editor.putBoolean("LAUNCH_FROM_LALASIA_URL", "/" as Boolean)
                                String::class -> editor.putString("LAUNCH_FROM_LALASIA_URL", "/")
                                else -> throw Exception(
                                    "\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u578b\u3092\u6307\u5b9a\u3057\u3066\u3044\u307e\u3059 : " +
                                            String::class.java.simpleName
                                )
                            }
                            editor.apply()
                            // Uri equality compares the full string form, so only these exact
                            // path-and-query values set isTownPost. The next test parses as
                            // (non-empty path and path equals "/community/redirect") or the exact
                            // postHistory URI, and sets isShareMode.
                            if (uri == Uri.parse("/dementiainfo?type=1") ||
                                uri == Uri.parse("/dementiainfo?type=2")
                            ) fragment.isTownPost = true
                            else if (uri?.path?.isEmptyString() == false &&
                                    uri.path == "/community/redirect" ||
                                uri == Uri.parse("/mypage/postHistory?type=3")
                            ) fragment.isShareMode = true

                            // If any of the four flags is set, all are cleared and the activity
                            // finishes. Otherwise, for example with the default "/" and no flag
                            // set earlier, the fragment goes home.
                            if (fragment.isTownPost ||
                                fragment.shouldCheckStorage ||
                                fragment.isStreamPost ||
                                fragment.isShareMode
                            ) {
                                fragment.isTownPost = false
                                fragment.shouldCheckStorage = false
                                fragment.isStreamPost = false
                                fragment.isShareMode = false
                                fragment.requireActivity().finish()
                            } else WebViewFragment.goToHome(fragment)
                        }
                    }
                }
            }
        }
    }
}
