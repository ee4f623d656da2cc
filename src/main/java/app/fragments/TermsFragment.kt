/*
 * Shows the terms of service in a WebView using a two-step load. A local blank asset loads first,
 * and its first finish starts the terms page. If the blank asset finishes loading again, the
 * fragment pops itself. The termsLoaded flag records which step the client is on. Every link the
 * page tries to follow is cancelled and handed to an external app, and a back press pops the
 * fragment without walking the WebView history.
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
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import app.analytics.AuthWebViewClient
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment

class TermsFragment: BaseFragment() {

    /**
     * Stays false until the blank asset has finished once and the terms load has been started from
     * onPageFinished.
     */
    private var termsLoaded = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_terms, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, TermsBackCallback(activity))

        view.findViewById<WebView>(R.id.termsWebView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.termsWebView).settings.domStorageEnabled = true

        view.findViewById<WebView>(R.id.termsWebView).webViewClient = object: AuthWebViewClient() {
            // On the first finish of the blank asset termsLoaded is false, so the terms page is
            // loaded and the flag becomes true. Any later finish of the blank asset pops the back
            // stack. Finishes of other URLs only reach the superclass.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (url != null && url == "file:///android_asset/blank.html") {
                    if (termsLoaded) {
                        activity.supportFragmentManager.popBackStack()
                    } else {
                        view?.loadUrl("https://accounts.example/#/termsofservice")
                        termsLoaded = true
                    }
                }
                super.onPageFinished(view, url)
            }

            // There is no host check here, so every link or redirect the page triggers leaves the
            // WebView, including links within the terms site.
            @TargetApi(24)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return openInBrowser(
                    Uri.parse(request?.url.toString())
                )
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return openInBrowser(
                    Uri.parse(url)
                )
            }
        }
        view.findViewById<WebView>(R.id.termsWebView).loadUrl("file:///android_asset/blank.html")
        // Reset after loadUrl; the blank page's onPageFinished arrives later, so it still sees
        // false on the first finish.
        termsLoaded = false
    }

    /**
     * Always returns true so the WebView cancels the load; while the fragment is not added,
     * nothing is launched.
     */
    fun openInBrowser(uri: Uri): Boolean {
        if (isAdded) {
            val offsiteActionInterceptor = Intent(Intent.ACTION_VIEW, uri)
            try {
                requireContext().startActivity(offsiteActionInterceptor)
            } catch (e: ActivityNotFoundException) {
                // No installed app opens the link; the load is still cancelled.
            }
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class TermsBackCallback(val activity: FragmentActivity) : OnBackPressedCallback(true) {
        /**
         * Disabling the callback first sends any further press to the next enabled callback while
         * the pop is pending.
         */
        override fun handleOnBackPressed() {
            isEnabled = false
            activity.supportFragmentManager.popBackStack()
        }
    }
}
