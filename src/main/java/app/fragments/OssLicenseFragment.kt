/*
 * Shows the bundled licenses.html from the app's assets in a WebView. Back pops the fragment
 * through a callback bound to the view's lifecycle.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity

import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment

class OssLicenseFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_oss_license, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callback: OnBackPressedCallback = OssLicenseBackCallback(requireActivity())
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        requireView().findViewById<WebView>(R.id.licenseWebView).loadUrl("file:///android_asset/licenses.html")
    }

    /**
     * Disables itself first so any further Back press goes to other handlers.
     */
    class OssLicenseBackCallback(private val activity:FragmentActivity) : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            isEnabled = false
            activity.supportFragmentManager.popBackStack()
        }
    }
}
