/*
 * Sends analytics events to Firebase, each carrying one string parameter; firebaseAnalytics must
 * be assigned before either tracking method is called.
 */
package app.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsTracker {
    /**
     * Set from outside; reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics
    // Tracking button
    fun trackButtonClick(buttonId: String) {
        val params = Bundle().apply {
            putString("ButtonID", buttonId)
        }
        firebaseAnalytics.logEvent("RKCMAPP_EVENT", params)
    }

    // Tracking screen/page
    fun trackScreenView(screenId: String) {
        val params = Bundle().apply {
            putString("ScreenID", screenId)
        }
        firebaseAnalytics.logEvent("RKCMAPP_PAGE", params)
    }
}
