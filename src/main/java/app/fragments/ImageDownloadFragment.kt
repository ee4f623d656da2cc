/*
 * Downloads one image URL through the system DownloadManager and then offers to open the file in a
 * viewer. onViewCreated wires Back and the cancel button. It then enqueues the request on a
 * DownloadService that receives this fragment as its DownloadListener, and starts that service's
 * worker. Results come back through updateProgress, onDownloadFinished and onDownloadFailed. A
 * blank URL skips the download and goes straight to onDownloadFailed(-1). Each end dialog sets
 * fragmentPopBackStackFlg while it is shown, clears it when OK is pressed, then pops the back
 * stack.
 */
package app.fragments

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity

import app.download.DownloadService

import com.valneria.mobile_phone.rakurakucommunity.R
import com.valneria.mobile_phone.rakurakucommunity.view.BaseFragment

/**
 * The default empty imageUrl gives a no-argument constructor; such an instance reports status -1
 * as soon as its view is created.
 */
class ImageDownloadFragment(private val imageUrl: String = "") : BaseFragment(), DownloadService.DownloadListener {

    /**
     * Assigned only after a non-blank URL is seen, so on the -1 path it stays uninitialized.
     */
    lateinit var fileName: String
    /**
     * Stays null until a request is enqueued, which is why onDestroy and the failure dialog reach
     * it with safe calls.
     */
    var downloader: DownloadService<ImageDownloadFragment>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_image_download, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callback: OnBackPressedCallback = ImageDownloadBackCallback(requireActivity())
        // Binding the callback to viewLifecycleOwner removes it automatically when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener(
            DownloadClickListener (this, 1, requireActivity()))
        analyticsEvent.sendScreenEvent("S243")
        // Returns before any request is built; status -1 selects the destroy-view message in
        // onDownloadFailed.
        if (imageUrl.isBlank()) {
            return onDownloadFailed(-1)
        }
        fileName = URLUtil.guessFileName(imageUrl, null, null)
        requireView().findViewById<TextView?>(R.id.descriptionText)?.let {
            it.text = getString(
                R.string.image_downloading, fileName)
        }
        val service = DownloadService(this)
        downloader = service
        // enqueue returns the id DownloadManager assigns; it is stored on the service before
        // worker.start() runs.
        service.downloadId = service.manager.enqueue(DownloadManager.Request(Uri.parse(imageUrl)).apply {
            setTitle(fileName)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // The system notification stays visible while downloading and remains after
            // completion.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The two network flags are combined with a bitwise OR, allowing either mobile or
            // Wi-Fi.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        })
        service.worker.start()
    }

    override fun onDestroy() {
        downloader?.setCancelled(false)
        super.onDestroy()
    }

    override fun updateProgress(percent : Int?) {
        // A null percent changes nothing; 42 shows "42%" and sets the horizontal bar to 42.
        percent?.let { percentText ->
            "$percentText%".also {
                requireView().findViewById<TextView?>(R.id.progressText)?.text = it
            }
            requireView().findViewById<ProgressBar>(R.id.progressBarHorizontal).progress = percentText
        }
    }

    override fun onDownloadFinished(uri: Uri, mimeType: String) {
        fragmentPopBackStackFlg = true
        analyticsEvent.sendScreenEvent("S244")
        CustomDialog(requireActivity()).also { customDialog ->
            customDialog.setMessage(R.string.image_download_finish_to_preview)
            customDialog.setPositiveButton(android.R.string.ok, object:CustomDialog.DialogClickListener{
                override fun onClick() {
                    analyticsEvent.sendClickEvent("B244a")
                    fragmentPopBackStackFlg = false
                    // context is null once detached; in that case the resolve check below is
                    // skipped and isAdded decides whether to launch.
                    val packageManager = context?.packageManager
                    Intent().let { intent ->
                        intent.action = Intent.ACTION_VIEW
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        var actualUri: Uri? = null
                        // On Android 10 (Q) and later, MediaStore is searched for a content URI of
                        // the new image; on older versions, or when no title matches, the uri
                        // passed in is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                            val imageProjection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE)
                            // Matches stored titles that contain the downloaded file name without its extension
                            val fileRegex = fileName.indexOf('.').takeIf { it != -1 }?.let {
                                Regex(fileName.substring(0, it))
                            }
                            // Newest first, so the image just downloaded wins over older ones whose
                            // titles also match.
                            requireActivity().contentResolver.query(imageCollection, imageProjection, null, null,
                                "${MediaStore.Images.Media.DATE_ADDED} DESC")?.let { cursor ->
                                if (cursor.moveToFirst()) {
                                    do {
                                        if (fileRegex!!.containsMatchIn(
                                                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE))
                                            )) {
                                            actualUri = ContentUris.withAppendedId(imageCollection,
                                                cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)))
                                            break
                                        }
                                    } while (cursor.moveToNext())
                                }
                                // Reached after the loop ends or breaks, so the cursor is closed
                                // on both paths.
                                cursor.close()
                            }
                        }
                        intent.setDataAndType(actualUri?:uri, mimeType)
                        // When no activity can handle the intent, the fragment just leaves without
                        // launching anything.
                        if (packageManager != null && packageManager.resolveActivity(intent, PackageManager.MATCH_ALL) == null) {
                            requireActivity().supportFragmentManager.popBackStack()
                        } else {
                            // startActivity on a fragment needs it attached, hence the isAdded
                            // check; the back stack is popped either way.
                            if (isAdded) { startActivity(intent) }
                            requireActivity().supportFragmentManager.popBackStack()
                        }
                    }
                }
            })
            customDialog.setCancelable(false)
            customDialog.show()
            dialog = customDialog
        }
    }

    override fun onDownloadFailed(status: Int) {
        fragmentPopBackStackFlg = true
        // -1 is this fragment's own blank-URL code; ERROR_INSUFFICIENT_SPACE has its own message,
        // and every other status gets the generic one.
        when (status) {
            -1 ->
                R.string.image_download_failed_message_destroy_view
            DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                R.string.image_download_insufficient_space
            else ->
                R.string.image_download_failed_message
        }.also { message ->
            CustomDialog(requireActivity()).also { customDialog ->
                customDialog.setMessage(message)
                customDialog.setPositiveButton(android.R.string.ok, object: CustomDialog.DialogClickListener{
                    override fun onClick() {
                        downloader?.setCancelled(true)
                        fragmentPopBackStackFlg = false
                        requireActivity().supportFragmentManager.popBackStack()
                }})
                customDialog.setCancelable(false)
                customDialog.show()
                dialog = customDialog
            }
        }
    }

    /**
     * Turns itself off before popping so later Back presses are no longer routed to this callback.
     */
    class ImageDownloadBackCallback(private val activity:FragmentActivity) : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            isEnabled = false
            activity.supportFragmentManager.popBackStack()
        }
    }
}
