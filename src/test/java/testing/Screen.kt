package testing

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valneria.mobile_phone.rakurakucommunity.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Launching the app's activities as the system would, and reading what they show. */
object Screen {
    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(ComponentName(RuntimeEnvironment.getApplication(), "com.valneria.mobile_phone.rakurakucommunity.MainActivity_default"))

    /** Starts the activity the intent names; follows the relaunches it makes of itself. */
    fun launch(intent: Intent): Activity {
        val context = RuntimeEnvironment.getApplication()
        var next: Intent? = intent
        var activity: Activity? = null
        repeat(3) {
            val target = next ?: return activity!!
            val name = context.packageManager.resolveActivity(target, PackageManager.MATCH_DISABLED_COMPONENTS)?.activityInfo?.targetActivity
                ?: target.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, target).create()
            activity = controller.get()
            // as on a device, an activity that finishes in onCreate is not started
            if (!activity!!.isFinishing) controller.start().postCreate(null).resume().visible()
            next = if (activity!!.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        return activity!!
    }

    /** The device's own number, readable with the phone-number permission granted. */
    fun devicePhone(number: String) {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_PHONE_NUMBERS, android.Manifest.permission.READ_PHONE_STATE)
        shadowOf(context.getSystemService(android.telephony.SubscriptionManager::class.java))
            .setPhoneNumber(android.telephony.SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, number)
    }

    /** Only the phone-state permission: from API 33 it can't read the number. */
    fun phoneStatePermissionOnly() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).denyPermissions(android.Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        shadowOf(context.getSystemService(android.telephony.SubscriptionManager::class.java)).setReadPhoneNumbersPermission(false)
    }

    /** Runs the main looper until the condition holds (background calls to the stand-ins take real time). */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }

    fun current(activity: Activity) = (activity as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /** The app's own dialogs (CustomDialog / AlertDialogHelper layouts) now showing. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter {
        it.isShowing && (it.findViewById<View>(R.id.dialogMessage) != null || it.findViewById<View>(R.id.dialogMessage1) != null)
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotBlank()) listOf((if (view is Button) "[" else "") + view.text + (if (view is Button) "]" else "")) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** What the activity shows: its fragment, the WebView's URL and the texts and buttons of its dialogs. */
    fun describe(activity: Activity): String = buildString {
        append("activity: ").append(activity.javaClass.simpleName).append(if (activity.isFinishing) " (finishing)" else "").append('\n')
        current(activity)?.let { fragment ->
            append("fragment: ").append(fragment.javaClass.simpleName).append('\n')
            fragment.view?.let { view ->
                listOf(R.id.webViewInFragment, R.id.webView, R.id.maintenanceWebView, R.id.termsWebView, R.id.licenseWebView)
                    .mapNotNull { view.findViewById<WebView>(it) }.forEach { append("webview: ").append(shadowOf(it).lastLoadedUrl).append('\n') }
                texts(view).forEach { append("text: ").append(it).append('\n') }
            }
        }
        dialogs().forEach { dialog -> append("dialog: ").append(texts(dialog.window!!.decorView).joinToString(" ")).append('\n') }
    }

    /** Saves a PNG of the activity's window where Robolectric's native graphics draw it. */
    fun screenshot(activity: Activity, name: String): String = try {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        "screenshot: ${file.path}"
    } catch (e: Throwable) {
        "screenshot: not available (${e.javaClass.simpleName})"
    }
}
