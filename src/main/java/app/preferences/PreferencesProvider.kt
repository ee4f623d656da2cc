/*
 * All three methods return the app's default SharedPreferences, so a value written through one is
 * visible through the others; JvmStatic lets Java call them without INSTANCE.
 */
package app.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** アプリ共通の SharedPreferences (既定の保存先) を返す */
object PreferencesProvider {
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic
    fun get(context: Context): SharedPreferences = getPreferences(context)

    @JvmStatic
    fun getSharedPreferences(context: Context): SharedPreferences = getPreferences(context)
}
