/*
 * Sends the results of the fragment's activity-result launchers back into the fragment, with one
 * branch for each kind. The permission branches read a Boolean grant. They then either continue
 * the flow by calling back into the fragment (storage check, phone number check, image chooser) or
 * show a dialog. Kind 2 reads no result and instead tests three fragment flags in turn, clearing
 * the first one that is set before rechecking. Kind 3 passes a picked or saved image URI to the
 * fragment's pending file callback, then clears that callback and pendingPhotoUri.
 */
package app.fragments

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import settings.PreferenceKey
import androidx.core.app.NotificationManagerCompat
import app.permissions.PermissionChecker
import app.preferences.PreferencesProvider
import util.readBoolean
import com.valneria.mobile_phone.rakurakucommunity.R

/** クラスとして切り出した ActivityResultCallback の実装 */
class PermissionResultHandler(private val fragment: WebViewFragment, private val kind: Int) : ActivityResultCallback<Any?> {
    /**
     * kind picks how result is read: Boolean for 0, 1, 4 and the rest, ActivityResult for 3,
     * unused for 2. A launcher wired to the wrong kind fails the cast.
     */
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                val isGranted = result as Boolean
                if (isGranted) {
                    fragment.checkStoragePermission()
                } else {
                    fragment.showPermissionDeniedDialog()
                }
            }
            1 -> {
                val isGranted = result as Boolean
                if (isGranted) {
                    val ctx = fragment.requireContext()
                    // Even after a grant, CAMERA is checked again directly. Only then does the
                    // chooser open with 2.
                    val granted = arrayOf(Manifest.permission.CAMERA).all {
                        PermissionChecker.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
                    }
                    if (granted) {
                        fragment.customWebChromeClient.launchImageChooser(2)
                    } else {
                        // When a rationale is due, the camera dialog is shown. Otherwise the
                        // stored FIRST_PERMISSION_CHECK_CAMERA value decides between that dialog
                        // and the chooser with 1; if nothing is stored, the key's defaultValue is
                        // used.
                        if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            fragment.showCameraPermissionDialog(false)
                        } else {
                            val prefKey = PreferenceKey.FIRST_PERMISSION_CHECK_CAMERA
                            val prefs = PreferencesProvider.getPreferences(ctx)
                            if (readBoolean(prefKey.defaultValue as Boolean, prefs, "FIRST_PERMISSION_CHECK_CAMERA")) {
                                fragment.showCameraPermissionDialog(false)
                            } else {
                                fragment.customWebChromeClient.launchImageChooser(1)
                            }
                        }
                    }
                } else {
                    // A denied request still opens the chooser, but with 1 instead of 2.
                    fragment.customWebChromeClient.launchImageChooser(1)
                }
            }
            2 -> {
                // Only the first set flag is handled, in the order isPermissionRequested,
                // isAwaitingPermission, openedAppSettings. Each is cleared before acting, and when
                // none is set nothing happens.
                if (fragment.isPermissionRequested) {
                    fragment.isPermissionRequested = false
                    val ctx = fragment.requireContext()
                    // Any one of these three storage or media permissions is enough.
                    if (PermissionChecker.hasPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        PermissionChecker.hasPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        PermissionChecker.hasPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES)
                    ) {
                        fragment.checkStoragePermission()
                    } else {
                        fragment.showPermissionDeniedDialog()
                    }
                } else if (fragment.isAwaitingPermission) {
                    fragment.isAwaitingPermission = false
                    val ctx = fragment.requireContext()
                    val checker = NotificationManagerCompat.from(ctx)
                    // The WebView is reloaded only if notifications are now enabled; otherwise
                    // nothing follows.
                    if (checker.areNotificationsEnabled()) {
                        fragment.requireView().findViewById<WebView>(R.id.webViewInFragment).reload()
                    }
                } else if (fragment.openedAppSettings) {
                    fragment.openedAppSettings = false
                    val ctx = fragment.requireContext()
                    val phoneStateGranted = arrayOf(Manifest.permission.READ_PHONE_STATE).all {
                        PermissionChecker.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
                    }
                    // Either READ_PHONE_STATE or READ_PHONE_NUMBERS lets the flow go on to
                    // checkPhoneNumberPermission. With neither, the lack dialog is shown and the
                    // method returns.
                    if (!phoneStateGranted) {
                        val numbersGranted = arrayOf(Manifest.permission.READ_PHONE_NUMBERS).all {
                            PermissionChecker.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
                        }
                        if (!numbersGranted) {
                            fragment.showLackPermissionDialog()
                            return
                        }
                    }
                    fragment.checkPhoneNumberPermission()
                }
            }
            3 -> {
                val res = result as ActivityResult
                // Without a pending callback the result is ignored, and pendingPhotoUri is left
                // untouched.
                if (fragment.mFilePathCallback != null) {
                    val uris: Array<Uri>? = if (res.resultCode == Activity.RESULT_OK) {
                        // A URI in the returned intent comes first. Otherwise pendingPhotoUri is
                        // passed to the media scanner as image/jpeg and returned. With neither,
                        // null is delivered.
                        if (res.data?.data != null) {
                            arrayOf(Uri.parse(res.data?.data.toString()))
                        } else if (fragment.pendingPhotoUri != null) {
                            MediaScannerConnection.scanFile(fragment.requireContext(), arrayOf(fragment.pendingPhotoUri!!.path), arrayOf("image/jpeg"), null)
                            arrayOf(fragment.pendingPhotoUri!!)
                        } else {
                            null
                        }
                    } else {
                        // Only RESULT_CANCELED deletes the content at pendingPhotoUri. Other
                        // non-OK codes just deliver null.
                        if (res.resultCode == Activity.RESULT_CANCELED) {
                            fragment.pendingPhotoUri?.let { fragment.requireContext().contentResolver.delete(it, null, null) }
                        }
                        null
                    }
                    // Null is delivered as well, so within this branch the callback is answered
                    // once and then released.
                    fragment.mFilePathCallback?.onReceiveValue(uris)
                    fragment.mFilePathCallback = null
                    fragment.pendingPhotoUri = null
                }
            }
            4 -> {
                val isGranted = result as Boolean
                if (isGranted) {
                    // The logged event follows isKantanRegister as it stands when the result
                    // arrives, so set that flag before launching.
                    fragment.analyticsEvent.logEvent(if (fragment.isKantanRegister) "B192a" else "B193a")
                    fragment.checkPhoneNumberPermission()
                } else {
                    fragment.analyticsEvent.logEvent(if (fragment.isKantanRegister) "B192b" else "B193b")
                    fragment.showLackPermissionDialog()
                }
            }
            else -> {
                // Both outcomes are logged. shouldCheckStorage alone decides whether the storage
                // check follows, whatever the grant.
                val isGranted = result as Boolean
                if (isGranted) fragment.analyticsEvent.logEvent("B351a") else fragment.analyticsEvent.logEvent("B351b")
                if (fragment.shouldCheckStorage) fragment.checkStoragePermission()
            }
        }
    }
}
