/*
 * Hosts a single fragment in the app's main layout for tests: show builds and fully sets up a
 * HostActivity, puts the fragment into fragmentContainer with commitNow, then idles the main
 * looper so posted work has run before the fragment is returned.
 */
package testing

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.valneria.mobile_phone.rakurakucommunity.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A plain activity with the app's fragment container, to show one screen in a test. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so the layout inflates with the app's style.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    companion object {
        fun <F : Fragment> show(fragment: F): F {
            val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow()
            idle()
            return fragment
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
