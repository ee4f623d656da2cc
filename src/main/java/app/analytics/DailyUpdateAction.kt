/*
 * Callback that takes a Boolean result and, when it is true, stores the given check time under
 * DAILY_APP_UPDATE_CHECK_TIME and writes false under IS_SHOW_UPDATE_DIALOG, each through its own
 * editor. Whatever the result, it then calls the activity's isCheckedAppPrivacyPolicy, so that
 * call comes after any preference writes.
 */
package app.analytics

import app.preferences.PreferencesProvider
import com.valneria.mobile_phone.rakurakucommunity.MainActivity
import kotlin.reflect.KClass

/**
 * As a (Boolean) -> Unit, an instance can be passed wherever such a callback is expected; the
 * activity and check time are fixed at construction.
 */
class DailyUpdateAction(val activity: MainActivity, val checkTimeMillis: Long) :
    (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            val checkTime: Long = checkTimeMillis
            val editor = PreferencesProvider.getSharedPreferences(activity.applicationContext).edit()
            // 設定値の型に応じて書き込む
            val checkTimeType: KClass<*> = Long::class
            // The type is fixed to Long, so only the Long branch runs and checkTimeMillis is
            // stored unchanged, e.g. 86400000 is written as the long 86400000.
            when (checkTimeType) {
                java.lang.Integer::class, Int::class ->
                    editor.putInt("DAILY_APP_UPDATE_CHECK_TIME", checkTime as Int)
                Float::class ->
                    editor.putFloat("DAILY_APP_UPDATE_CHECK_TIME", checkTime as Float)
                Long::class ->
                    editor.putLong("DAILY_APP_UPDATE_CHECK_TIME", checkTime)
                Boolean::class ->
                    editor.putBoolean("DAILY_APP_UPDATE_CHECK_TIME", checkTime as Boolean)
                String::class ->
                    editor.putString("DAILY_APP_UPDATE_CHECK_TIME", checkTime as String)
                else ->
                    throw Exception("サポート外の型を指定しています : ${Long::class.javaObjectType.simpleName}")
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()

            val showUpdateDialog: Boolean = false
            val dialogEditor = PreferencesProvider.getSharedPreferences(activity.applicationContext).edit()
            val showUpdateDialogType: KClass<*> = Boolean::class
            // The type is fixed to Boolean, so putBoolean stores false and the dialog flag reads
            // false until something sets it again.
            when (showUpdateDialogType) {
                java.lang.Integer::class, Int::class ->
                    dialogEditor.putInt("IS_SHOW_UPDATE_DIALOG", showUpdateDialog as Int)
                Float::class ->
                    dialogEditor.putFloat("IS_SHOW_UPDATE_DIALOG", showUpdateDialog as Float)
                Long::class ->
                    dialogEditor.putLong("IS_SHOW_UPDATE_DIALOG", showUpdateDialog as Long)
                Boolean::class ->
                    dialogEditor.putBoolean("IS_SHOW_UPDATE_DIALOG", showUpdateDialog)
                String::class ->
                    dialogEditor.putString("IS_SHOW_UPDATE_DIALOG", showUpdateDialog as String)
                else ->
                    throw Exception("サポート外の型を指定しています : ${Boolean::class.javaObjectType.simpleName}")
            }
            dialogEditor.apply()
        }
        // Runs for both true and false results, after the writes above when the result is true.
        activity.isCheckedAppPrivacyPolicy()
    }
}
