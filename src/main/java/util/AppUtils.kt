/*
 * Reads the status claim from a JWT payload, and posts work to the main thread.
 */
package util

import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject

object AppUtils {
    /** JWT のペイロードから "status" クレームを読む。クレームが無い・読めない場合は空文字 */
    fun getJwtStatus(jwt: String): String = try {
        // A token with no dot throws on index 1; the exception is caught and an empty string is
        // returned.
        val payload = jwt.split(".")[1]
        val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        JSONObject(json).optString("status", "")
    } catch (e: Exception) {
        ""
    }

    /** メインスレッドで実行する */
    fun launchOnMain(block: () -> Unit) {
        // The block is always posted, so even when called on the main thread it runs later, not at
        // once.
        Handler(Looper.getMainLooper()).post(block)
    }
}

/** AppUtils.getJwtStatus と同じクレームを読む */
fun getUserIdFromJwt(jwt: String): String = AppUtils.getJwtStatus(jwt)

/** AppUtils.getJwtStatus と同じクレームを読む */
fun String.normalize(): String = AppUtils.getJwtStatus(this)
