/*
 * Polls DownloadManager for one download every 200 ms on its own thread and relays the outcome to
 * the listener on the main thread. downloadId must be set before worker is started, since every
 * query filters by it. A success or failure row goes through report, which sets cancelled before
 * posting, so the loop stops after one final event. In-progress rows post a percentage and keep
 * polling. setCancelled stops the loop from outside and can also remove the download.
 */
package app.download

import android.app.DownloadManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import java.net.URLConnection

/**
 * DownloadManager に登録したダウンロード (downloadId) の状態を worker が一定間隔で確認し、進捗・完了
 * (ファイルの uri と MIME タイプ)・失敗 (理由) をメインスレッドで listener に伝える。
 */
class DownloadService<T : DownloadService.DownloadListener>(private val listener: T) {
    interface DownloadListener {
        fun updateProgress(percent: Int?)
        fun onDownloadFinished(uri: Uri, mimeType: String)
        fun onDownloadFailed(status: Int)
    }

    val manager: DownloadManager = RakuCommApplication.getInstance().getSystemService(DownloadManager::class.java)
    var downloadId = -1L

    @Volatile
    private var cancelled = false
    private val mainHandler = Handler(Looper.getMainLooper())

    val worker = Thread {
        while (!cancelled) {
            manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
                if (!cursor.moveToFirst()) return@use report { onDownloadFailed(0) }
                fun column(name: String) = cursor.getColumnIndex(name)
                when (cursor.getInt(column(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val uri = Uri.parse(cursor.getString(column(DownloadManager.COLUMN_LOCAL_URI)).orEmpty())
                        val mimeType = column(DownloadManager.COLUMN_MEDIA_TYPE).takeIf { it >= 0 }?.let { cursor.getString(it) }
                            ?: URLConnection.guessContentTypeFromName(uri.lastPathSegment) ?: "image/*"
                        report { onDownloadFinished(uri, mimeType) }
                    }
                    DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(column(DownloadManager.COLUMN_REASON))
                        report { onDownloadFailed(reason) }
                    }
                    else -> {
                        val total = cursor.getLong(column(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val done = cursor.getLong(column(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        // An unknown total (zero or less) reports null; 512 of 2048 bytes gives
                        // 25.
                        val percent = if (total > 0) (done * 100 / total).toInt() else null
                        // cancelled is checked again on the main thread, so no progress arrives
                        // after setCancelled or a final report.
                        mainHandler.post { if (!cancelled) listener.updateProgress(percent) }
                    }
                }
            }
            // The sleep is skipped once cancelled, so the thread ends without a further 200 ms
            // wait.
            if (!cancelled) Thread.sleep(POLL_MS)
        }
    }

    /** 最後の通知: 以後は確認しない */
    private fun report(event: T.() -> Unit) {
        // Set before posting, so the loop sees it at its next check and exits after this event.
        cancelled = true
        mainHandler.post { listener.event() }
    }

    /** 確認をやめる。true のときはダウンロード自体も取り消す */
    fun setCancelled(removeDownload: Boolean) {
        cancelled = true
        // A downloadId below 0 means none was assigned (the default is -1), so nothing is removed.
        if (removeDownload && downloadId >= 0) manager.remove(downloadId)
    }

    companion object {
        private const val POLL_MS = 200L
    }
}
