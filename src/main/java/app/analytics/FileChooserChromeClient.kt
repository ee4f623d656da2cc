/*
 * Routes a web page's file-upload request to native pickers and forwards page events (load
 * progress, fullscreen video, console errors, alerts) to the hosting fragment. onShowFileChooser
 * first serves a URI already queued on the fragment. Otherwise it stores the page callback on the
 * fragment and, depending on camera permission and a stored first-check flag, either shows a
 * permission dialog or calls launchImageChooser. launchImageChooser builds a chooser whose result
 * goes to the fragment's fileChooserLauncher. A static one-shot listener on IntentChooserReceiver
 * learns which app was picked and removes the prepared photo entry when that app is not a camera.
 */
package app.analytics

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import app.common.PostNotificationHelper
import settings.PreferenceKey
import app.fragments.WebViewFragment
import app.preferences.PreferencesProvider
import app.permissions.PermissionChecker
import app.crash.CrashReporter
import app.text.containsAny
import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.receiver.IntentChooserReceiver
import java.io.File
import java.util.regex.Pattern
import kotlin.reflect.KClass

class FileChooserChromeClient(
    private val fragment: WebViewFragment,
    fullScreenContainer: RelativeLayout
) : WebChromeClient() {

    /**
     * Holds custom (fullscreen) views; it is shown only while such a view is attached.
     */
    private val container: ViewGroup = fullScreenContainer

    /**
     * Remembered so onHideCustomView can remove the same view that onShowCustomView added.
     */
    private var customView: View? = null
    /**
     * Mode 2 offers the camera as an extra chooser entry alongside the image picker; any other
     * mode offers only the image picker.
     */
    fun launchImageChooser(mode: Int) {
        val context = fragment.requireContext()
        //Default intent
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"

        // getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
        // next line means the album package is installed; Android 13 and later need the
        // PackageInfoFlags overload.
        val isAlbumInstalled = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) fragment.context?.packageManager?.getPackageInfo(
                "com.fujitsu.mobile_phone.album",
                PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
            )
            else fragment.context?.packageManager?.getPackageInfo(
                "com.fujitsu.mobile_phone.album",
                PackageManager.GET_ACTIVITIES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        // Setting the class name makes the GET_CONTENT intent explicit, so the installed album's
        // list screen opens instead of a generic picker.
        if (isAlbumInstalled) intent.setClassName(
            "com.fujitsu.mobile_phone.album",
            "com.fujitsu.mobile_phone.album.activities.AlbumListActivity"
        )

        val cameraIntent = Intent(
            MediaStore.ACTION_IMAGE_CAPTURE
        )

        cameraIntent.apply {
            if (mode == 2) {
                // The file lives in the app's external Pictures directory and is named with the
                // current epoch milliseconds plus ".jpg". FileProvider resolves the authority
                // built from the package name and throws IllegalArgumentException if no provider
                // with that authority is declared.
                val photoUri: Uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileProvider",
                    File(
                        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        System.currentTimeMillis()
                            .toString() + ".jpg"
                    )
                )
                // Stored on the fragment so the result handler and the listener below can find or
                // delete the same URI.
                fragment.pendingPhotoUri = photoUri
                putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    photoUri
                )
            }
        }

        // Deletes the prepared photo entry when an app other than a camera was chosen
        val listener = object : IntentChooserReceiver.OnIntentListener {
            // Runs once, after the user picks an entry in the chooser. EXTRA_CHOSEN_COMPONENT
            // identifies the picked app.
            override fun onIntentReceived(context: Context?, intent: Intent?) {
                if (intent != null) {
                    val chosenComponent = intent.extras
                        ?.get(Intent.EXTRA_CHOSEN_COMPONENT)
                    if (chosenComponent is ComponentName) {
                        // Case-insensitive search in the package name: a package such as
                        // "com.example.camera" keeps the photo entry, while "com.example.gallery"
                        // causes it to be deleted and the pending URI to be cleared.
                        if (!Pattern.compile("(?i)camera")
                                .matcher(chosenComponent.packageName).find()
                        ) {
                            fragment.pendingPhotoUri?.let { pendingUri ->
                                context?.contentResolver?.delete(pendingUri, null, null)
                            }
                            fragment.pendingPhotoUri = null
                        }
                    }
                }
                // The listener clears itself so a later chooser cannot reuse it.
                IntentChooserReceiver.listener = null
            }
        }
        // Must be set before the chooser launches, because the receiver can fire as soon as a
        // choice is made.
        IntentChooserReceiver.listener = listener

        // The IntentSender from this broadcast is handed to createChooser, which uses it to report
        // the chosen component to IntentChooserReceiver.
        val callback = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, IntentChooserReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        //Chooser of filesystem options.
        val chooserIntent = Intent.createChooser(
            intent,
            context.getString(R.string.select_picture_intent_operation),
            callback.intentSender
        )
        // EXTRA_INITIAL_INTENTS lists the camera capture as an additional entry in the chooser.
        if (mode == 2) chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf(cameraIntent)
        )
        fragment.fileChooserLauncher.launch(chooserIntent)
    }

    /**
     * Always returns true, so the WebView waits for filePathCallback instead of cancelling the
     * upload.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {

        // URIs shared into the app are used first: one is taken from the queue per request and
        // returned without showing a picker.
        if (fragment.sharedUris.uris.size > 0) {
            filePathCallback?.onReceiveValue(arrayOf(fragment.sharedUris.uris.poll()!!))
            return true
        } else {
            // Any earlier pending callback is answered with null before being replaced, so the
            // page never holds two open upload requests.
            fragment.mFilePathCallback?.onReceiveValue(null)
            fragment.mFilePathCallback = filePathCallback
            val context = fragment.requireContext()
            // Granted camera permission leads to the camera-capable chooser. If a rationale should
            // be shown, the dialog is opened with false. Otherwise the stored first-check flag
            // decides between the dialog with true and the picker without camera.
            if (arrayOf(Manifest.permission.CAMERA).all {
                    PermissionChecker.check(context, it) == PackageManager.PERMISSION_GRANTED
                }) launchImageChooser(2)
            else if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) fragment.showCameraPermissionDialog(
                false
            )
            else {
                val preferenceKey = PreferenceKey.FIRST_PERMISSION_CHECK_CAMERA
                val preferences = PreferencesProvider.get(fragment.requireContext())
                // Typed lookup of the stored value; the requested type is Boolean
                val valueType: KClass<*> = Boolean::class
                // Because valueType is fixed to Boolean::class, only the getBoolean branch is
                // taken.
                val isFirstCameraCheck: Boolean = when (valueType) {
                    Int::class -> preferences.getInt(
                        "FIRST_PERMISSION_CHECK_CAMERA",
                        preferenceKey.defaultValue as Int
                    ) as Boolean
                    Float::class -> preferences.getFloat(
                        "FIRST_PERMISSION_CHECK_CAMERA",
                        preferenceKey.defaultValue as Float
                    ) as Boolean
                    Long::class -> preferences.getLong(
                        "FIRST_PERMISSION_CHECK_CAMERA",
                        preferenceKey.defaultValue as Long
                    ) as Boolean
                    Boolean::class -> preferences.getBoolean(
                        "FIRST_PERMISSION_CHECK_CAMERA",
                        preferenceKey.defaultValue as Boolean
                    )
                    String::class -> preferences.getString(
                        "FIRST_PERMISSION_CHECK_CAMERA",
                        preferenceKey.defaultValue as String
                    ) as Boolean
                    else -> throw Exception(
                        "\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u578b\u3092\u6307\u5b9a\u3057\u3066\u3044\u307e\u3059 : " +
                                Boolean::class.javaObjectType.simpleName
                    )
                }
                // True shows the permission dialog with true; false falls back to the picker
                // without the camera entry.
                if (isFirstCameraCheck) fragment.showCameraPermissionDialog(true)
                else launchImageChooser(1)
            }
        }
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Ready is signalled only while the fragment is attached, and once progress reaches 60
        // percent. It can fire again on each later progress update at or above that value.
        if (fragment.isAdded) {
            if (newProgress >= 60) PostNotificationHelper.notifyReady(fragment.readyViewModel)
        }
    }

    /**
     * Adds the view to the fullscreen container and makes the container visible.
     */
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        customView = view
        container.addView(view)
        container.visibility = View.VISIBLE
    }

    /**
     * Reverses onShowCustomView: the stored view is removed and the container hidden again.
     */
    override fun onHideCustomView() {
        super.onHideCustomView()
        container.removeView(customView)
        customView = null
        container.visibility = View.GONE
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Only ERROR-level console messages are recorded. Each one carries the message, source,
        // line and the web view's original URL, or an empty URL when the fragment is detached.
        if (consoleMessage != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            val currentUrl = if (fragment.isAdded) fragment.view
                ?.findViewById<WebView>(R.id.webViewInFragment)!!.originalUrl
            else ""
            CrashReporter.instance.apply { record(Exception("ConsoleLog : ${consoleMessage.message()} ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()},URL:${currentUrl}")) }
        }
        // Returning true marks every console message as handled by this client.
        return true
    }

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        super.onJsAlert(view, url, message, result)
        // When the alert text contains either of the two fixed messages, the fragment's progress
        // overlay is hidden so it does not stay over the page. This happens only while the
        // fragment is attached.
        if (message.containsAny(
                arrayOf(
                    "\u30d5\u30a1\u30a4\u30eb\u30b5\u30a4\u30ba\u304c\u5927\u304d\u3044\u305f\u3081\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002\n10MB\u4ee5\u4e0b\u306e\u30d5\u30a1\u30a4\u30eb\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044",
                    "\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002\n\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u3067\u304d\u308b\u30d5\u30a1\u30a4\u30eb\u5f62\u5f0f\u306fjpeg\u3001jpg\u3001gif\u3001png\u306e\u307f\u3067\u3059"
                )
            ) && fragment.isAdded
        )
            fragment.view?.findViewById<ConstraintLayout>(R.id.progress)!!.visibility =
                View.GONE
        // Returning false lets the WebView show its own alert dialog.
        return false
    }
}
