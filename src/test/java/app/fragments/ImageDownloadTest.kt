/*
 * Drives ImageDownloadFragment under Robolectric. Each download starts the way the WebView screen
 * starts one, through its download listener. The outcome is then steered by setting the status of
 * the request held by the shadow DownloadManager. The fragment's downloader id links the two, so
 * setStatus only works after downloadFromWebView has run. The success test also registers an
 * in-memory MediaStore provider and a viewer activity, so that the finish dialog's OK can turn the
 * download into a content URI and start ACTION_VIEW.
 */
package app.fragments

import android.app.DownloadManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import android.widget.Button
import com.valneria.mobile_phone.rakurakucommunity.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadow.api.Shadow
import testing.HostActivity
import testing.Screen

@RunWith(RobolectricTestRunner::class)
class ImageDownloadTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager records every enqueued request, and the tests read requestCount
     * and getRequest from it.
     */
    private val manager = context.getSystemService(DownloadManager::class.java)

    /** Starts an image download from the WebView screen, as a tapped download link does. */
    private fun downloadFromWebView(): ImageDownloadFragment {
        val web = HostActivity.show(WebViewFragment.newInstance(null, "https://community.example/") as WebViewFragment)
        val webView = web.requireView().findViewById<WebView>(R.id.webViewInFragment)
        // the user is on the second page of the WebView's history
        webView.loadUrl("https://community.example/album")
        // Pushes the start page and then the loaded album URL, so the history ends on the current
        // page with one entry behind it. The cancel test relies on this when it expects canGoBack
        // to be true.
        listOf("https://community.example/", webView.url).forEach { shadowOf(webView).pushEntryToHistory(it) }
        // Passes empty user-agent and content-disposition strings and a content length of 10. The
        // idle call below lets the screen change to ImageDownloadFragment before Screen.current
        // reads it.
        shadowOf(webView).downloadListener.onDownloadStart("https://community.example/img/photo.jpg", "", "", "image/jpeg", 10)
        HostActivity.idle()
        return Screen.current(web.requireActivity()) as ImageDownloadFragment
    }

    private fun setStatus(fragment: ImageDownloadFragment, status: Int) {
        // The !! makes the test fail with a null-pointer error if the fragment holds no downloader
        // yet. The id picks out the one request the shadow manager recorded for this download.
        val request = shadowOf(manager).getRequest(fragment.downloader!!.downloadId)
        // Callers follow this with Screen.waitFor, because the resulting dialog does not appear at
        // once.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).setStatus(status)
    }

    /** The device's images: an older one whose title also holds the downloaded name, then the download. */
    class MediaImages : ContentProvider() {
        /**
         * create(null) gives an in-memory database with two rows: _id 1 titled 'myphoto' with
         * date_added 100, and _id 2 titled 'photo' with date_added 200. The success test expects
         * media/2, so whatever query the fragment runs must land on row 2, not on row 1, whose
         * title only contains 'photo'.
         */
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, date_added INTEGER)")
            execSQL("INSERT INTO images VALUES (1, 'myphoto', 100), (2, 'photo', 200)")
        }
        /**
         * Ignores the uri and hands the caller's projection, selection, arguments and sort order
         * straight to SQLite, so every MediaStore query in the test reads this one table.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            db.query("images", projection, selection, args, null, null, sortOrder)
        /**
         * Only query is backed. onCreate reports success so the provider can be used, and insert,
         * delete, update and getType do nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Joins the text of every showing dialog: texts within a dialog are separated by spaces, and
     * dialogs by joinToString's default comma. An empty result means no showing dialog had any
     * text.
     */
    private fun dialogText() = Screen.dialogs().joinToString { Screen.texts(it.window!!.decorView).joinToString(" ") }

    @Test
    fun successShowsTheFinishDialogAndOkOpensAViewer() {
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Viewer")
        shadowOf(context.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(context.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("image/*") })
        Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)
        val fragment = downloadFromWebView()
        // No dialog yet, because the request stays pending until setStatus below.
        assertTrue(dialogText().isEmpty())
        setStatus(fragment, DownloadManager.STATUS_SUCCESSFUL)
        Screen.waitFor { Screen.dialogs().isNotEmpty() }
        assertTrue(dialogText().contains(context.getString(R.string.image_download_finish_to_preview)))
        Screen.dialogs().single().findViewById<Button>(R.id.dialogPositiveButton).performClick()
        val opened = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("image/jpeg", opened.type)
        // The viewed URI is row 2 of MediaImages, the newer row whose title is exactly the
        // downloaded name.
        assertEquals("content://media/external/images/media/2", opened.data.toString())
    }

    @Test
    fun failuresShowTheirMessages() {
        val fragment = downloadFromWebView()
        setStatus(fragment, DownloadManager.STATUS_FAILED)
        Screen.waitFor { Screen.dialogs().isNotEmpty() }
        assertTrue(dialogText().contains(context.getString(R.string.image_download_failed_message)))
        // Calling onDownloadFailed directly with a specific reason replaces the general message
        // with the text for that reason, which shows that the reason code chooses the message.
        fragment.onDownloadFailed(DownloadManager.ERROR_INSUFFICIENT_SPACE)
        assertTrue(dialogText().contains(context.getString(R.string.image_download_insufficient_space)))
    }

    @Test
    fun blankUrlFailsAtOnce() {
        // The empty URL fails at once: the dialog is checked right after the fragment is shown,
        // with no status change and no waiting.
        HostActivity.show(ImageDownloadFragment(""))
        assertTrue(dialogText().contains(context.getString(R.string.image_download_failed_message_destroy_view)))
    }

    @Test
    fun cancelRemovesTheDownloadAndPops() {
        val fragment = downloadFromWebView()
        val activity = fragment.requireActivity()
        val webView = activity.findViewById<WebView>(R.id.webViewInFragment)
        // The shadow manager holds exactly the one request the tapped link enqueued, and
        // cancelling must bring the count down to zero.
        assertEquals(1, shadowOf(manager).requestCount)
        fragment.requireView().findViewById<Button>(R.id.cancelButton).performClick()
        // Lets the pending pop run, so Screen.current below sees the WebView screen again.
        HostActivity.idle()
        assertEquals(0, shadowOf(manager).requestCount)
        assertTrue(Screen.current(activity) is WebViewFragment)
        // the same WebView shows again, on the same page with its history
        assertSame(webView, activity.findViewById<WebView>(R.id.webViewInFragment))
        assertEquals("https://community.example/album", webView.url)
        assertTrue(webView.canGoBack())
    }
}
