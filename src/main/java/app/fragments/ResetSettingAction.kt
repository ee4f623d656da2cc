/*
 * On dialog click, logs an event, stores false under the given preference key in the shared
 * preferences from PreferencesProvider, then logs a screen and passes value to the fragment's
 * permission launcher.
 */
package app.fragments

import android.content.SharedPreferences.Editor
import androidx.core.content.edit
import app.preferences.PreferencesProvider
import settings.PreferenceKey

class ResetSettingAction(
  private val fragment: AccountMenuFragment,
  private val key: PreferenceKey,
  private val value: String,
) : CustomDialog.DialogClickListener {
  override fun onClick() {
    fragment.analyticsEvent.logEvent("B191a")
    // The edit block ends with apply, so the write is queued asynchronously before the launcher
    // runs.
    PreferencesProvider.getSharedPreferences(fragment.requireContext()).edit {
      // Passing false makes T Boolean, so the putBoolean branch is the one taken.
      setValueBasically(key, false)
    }
    fragment.analyticsEvent.logScreen("S196")
    fragment.permissionLauncher.launch(value)
  }

  // Writes the value with the editor method that matches its type, stored under the key's name
  private inline fun <reified T : Any> Editor.setValueBasically(key: PreferenceKey, value: T) =
    when (T::class) {
      Integer::class -> putInt(key.name, value as Int)
      Int::class -> putInt(key.name, value as Int)
      Float::class -> putFloat(key.name, value as Float)
      Long::class -> putLong(key.name, value as Long)
      Boolean::class -> putBoolean(key.name, value as Boolean)
      String::class -> putString(key.name, value as String)
      else -> throw Exception("サポート外の型を指定しています : ${T::class.java.simpleName}")
    }
}
