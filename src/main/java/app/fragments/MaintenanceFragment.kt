/*
 * Shows a web maintenance page in a WebView with JavaScript and DOM storage enabled and
 * AuthWebViewClient as its client. Back pops the fragment off the stack. After loading starts,
 * readiness is reported through PostNotificationHelper.markReady with readyViewModel.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity

import app.analytics.AuthWebViewClient
import app.common.PostNotificationHelper

import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment

class MaintenanceFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_maintenance, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callback: OnBackPressedCallback = MaintenanceBackCallback(requireActivity())
        // Registered with viewLifecycleOwner, so the callback is removed along with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        val analyticsWebView = requireView().findViewById<WebView>(R.id.maintenanceWebView)
        analyticsWebView.settings.let {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
        }
        analyticsWebView.webViewClient = AuthWebViewClient();
        analyticsWebView.loadUrl("https://web.example/maintenance");
        // loadUrl only starts the load, so this runs without waiting for the page to finish.
        PostNotificationHelper.markReady(readyViewModel)
    }

    /**
     * Disables itself before popping so later Back presses are not handled here again.
     */
    class MaintenanceBackCallback(private val activity:FragmentActivity) : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            isEnabled = false
            activity.supportFragmentManager.popBackStack()
        }
    }
}
