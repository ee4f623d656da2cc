/*
 * Sign-in screen. When the view is created, it logs its screen event and calls
 * showDialogPostNotification. It then writes false to IS_NEED_IXDETOR_USER_INFO, wires two buttons
 * to SignInClickListener actions 0 and 1, and reports readiness through PostNotificationHelper.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import app.common.PostNotificationHelper
import app.preferences.PreferencesProvider

import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment

class SignInFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sign_in, container, false)
        return view
    }

    /**
     * Only calls super and adds no behaviour.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        analyticsEvent.sendScreenEvent("S21")
        showDialogPostNotification()
        val editor = PreferencesProvider.getPreferences(requireContext()).edit()
        editor.putBoolean("IS_NEED_IXDETOR_USER_INFO", false)
        // apply() writes in the background and does not report failure, so nothing waits on the
        // write.
        editor.apply()
        // Action 0 pushes the migration sign-in screen, and action 1 opens the browser login.
        requireView().findViewById<Button>(R.id.ixdetorButton).setOnClickListener(
            SignInClickListener (this, 0))
        requireView().findViewById<Button>(R.id.mailAndGoogleButton).setOnClickListener(
            SignInClickListener (this, 1))
        PostNotificationHelper.markReady(readyViewModel)
    }
}
