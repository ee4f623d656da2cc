package start

import android.Manifest
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.Screen
import testing.Servers

/**
 * Start command (README): launches MainActivity from the launcher intent with the stand-ins running,
 * lets the main looper settle and prints what shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMainActivity {
    companion object {
        /** Before the app starts: it builds its API clients from the settings when it is created. */
        @BeforeClass @JvmStatic
        fun servers() { Servers.community; Servers.account }
    }

    @Test
    fun start() {
        // the user answers the notification permission prompt of the first start with "allow"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Screen.launch(Screen.launcherIntent())
        Screen.waitFor(3000) { false }
        println("=== MainActivity ===\n" + Screen.describe(activity) + Screen.screenshot(activity, "main"))
    }
}
