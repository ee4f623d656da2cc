/*
 * Saves the FCM token from a completed fetch task into preferences. A failed task leaves any
 * stored token unchanged, and a null result is stored as an empty string.
 */
package messaging

import android.content.Context
import app.preferences.PreferencesProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** 取得できた FCM トークンを保存する */
class TokenCompleteListener(private val context: Context) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            PreferencesProvider.getPreferences(context).edit().putString("FCM_TOKEN", task.result.orEmpty()).apply()
        }
    }
}
