/*
 * Hosts the consent page in a WebView and decides which navigations stay in it. The constructor
 * writes its values into the fragment arguments, and the getters read them back from there on each
 * access. When the view is created, the fragment logs a screen event and registers a back handler
 * that walks the WebView history before leaving. It then configures the WebView, exposes a
 * JavaScript bridge and installs a client that keeps portal links inside and sends others to an
 * external app. Finally it loads the consent page and applies the ready state unless
 * skipReadyCheck is set.
 */
package app.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import app.analytics.AppPrivacyPolicyJsInterface
import app.analytics.AuthWebViewClient
import app.common.PostNotificationHelper
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment
import java.util.regex.Pattern

/**
 * Shows the consent page in a WebView. Unless skipReadyCheck is set, it also applies the ready
 * state once the page load has started. The constructor's values are kept in the arguments, which
 * the system hands back when it recreates the fragment through the no-argument constructor.
 */
class AppPrivacyPolicyFragment(
    showAgreeButton: Boolean = false,
    skipReadyCheck: Boolean = false,
    referrerUrl: String? = null,
    savedArgs: Bundle? = null,
    embedded: Boolean = false,
): BaseFragment() {
    /**
     * The keys written here must match those read by the getters below; a key renamed in only one
     * place reads back as false or null.
     */
    init {
        arguments = bundleOf("showAgreeButton" to showAgreeButton, "skipReadyCheck" to skipReadyCheck,
            "referrerUrl" to referrerUrl, "savedArgs" to savedArgs, "embedded" to embedded)
    }
    /**
     * Each getter calls requireArguments, which throws IllegalStateException if no arguments are
     * set; a missing boolean key reads as false, and a missing string or bundle key reads as null.
     */
    val showAgreeButton get() = requireArguments().getBoolean("showAgreeButton")
    val skipReadyCheck get() = requireArguments().getBoolean("skipReadyCheck")
    val referrerUrl get() = requireArguments().getString("referrerUrl")
    val savedArgs get() = requireArguments().getBundle("savedArgs")
    val embedded get() = requireArguments().getBoolean("embedded")

    companion object {
        const val DEFAULT_VALUE = 0
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_app_privacy_policy, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        analyticsEvent.logScreen("S321")

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed, and
        // each new view adds its own.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // If the view or its WebView is gone, the press is consumed and nothing happens.
                val webView = this@AppPrivacyPolicyFragment.view?.findViewById<WebView>(R.id.webView)
                if (webView != null) {
                    // Go back in the fragment's own history if possible
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // Disabling first means the dispatcher call below skips this callback and
                        // reaches the next enabled one, instead of looping back here.
                        isEnabled = false
                        // If no history in FragmentManager, delegate back to activity
                        if (activity.supportFragmentManager.backStackEntryCount == 0) {
                            activity.onBackPressedDispatcher.onBackPressed()
                        }
                        activity.supportFragmentManager.popBackStack()
                    }
                }
            }
        })

        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        view.findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        view.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        view.findViewById<WebView>(R.id.webView).settings.textZoom = getTextZoomSize(100)
        view.findViewById<WebView>(R.id.webView).settings.minimumFontSize = 6
        view.findViewById<WebView>(R.id.webView).settings.minimumLogicalFontSize = 6
        view.findViewById<WebView>(R.id.webView).settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        // Page scripts reach the annotated methods of AppPrivacyPolicyJsInterface through a global
        // object named Android; the interface is given this fragment.
        view.findViewById<WebView>(R.id.webView).addJavascriptInterface(AppPrivacyPolicyJsInterface(this@AppPrivacyPolicyFragment), "Android")
        val webSettings = view.findViewById<WebView>(R.id.webView).settings
        // The marker is appended only when it is not already in the user agent, so running this on
        // the same settings again does not add it twice.
        val pattern = Pattern.compile("RakuCom2Web")
        val m = pattern.matcher(webSettings.userAgentString)
        if(!m.find()) {
            webSettings.userAgentString = webSettings.userAgentString + " RakuCom2Web"
        }

        view.findViewById<WebView>(R.id.webView).webViewClient = object: AuthWebViewClient() {
            // Both overloads lead to handleUrlOverride; API 24 and later call this one, while
            // older versions call the deprecated string variant.
            @TargetApi(24)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return handleUrlOverride(
                    uri = Uri.parse(request?.url.toString())
                )
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUrlOverride(
                    uri = Uri.parse(url)
                )
            }

            // Pages on the own site stay in the WebView, everything else opens externally
            private fun handleUrlOverride(uri: Uri): Boolean {
                // Returning false lets the WebView load the URL itself, and true cancels the load.
                // A URL whose host equals the portal host stays in place. A URL on any other host,
                // or with no host at all, is sent to ACTION_VIEW. While the fragment is not added,
                // every URL is cancelled and nothing is launched.
                if (isAdded) {
                    if (Uri.parse("https://portal.example").host == uri.host) {
                        return false
                    }
                    val offsiteActionInterceptor = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        requireContext().startActivity(offsiteActionInterceptor)
                    } catch (e: ActivityNotFoundException) {
                        // No installed app opens the link; the load is still cancelled.
                    }
                }
                return true
            }
        }

        // Loaded after the client is installed, so redirects and link taps from this first page
        // already pass through the host check.
        view.findViewById<WebView>(R.id.webView).loadUrl("https://portal.example/terms/AppConsentScreen?versionCode=60100")

        // This runs right after loadUrl starts, not when the page finishes, so the ready state
        // does not wait for the page to render.
        if (!skipReadyCheck) {
            PostNotificationHelper.applyReadyState(readyViewModel)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
