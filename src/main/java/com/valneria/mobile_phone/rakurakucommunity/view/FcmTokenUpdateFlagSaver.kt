/*
 * Coroutine step that passes its token to the splash fragment's updateFcmToken and then stores
 * false under the NEED_OPEN_USER_FCM_TOKEN_UPDATE default preference. The flag is written only
 * after updateFcmToken returns, so an exception from that call leaves the stored flag unchanged.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import androidx.preference.PreferenceManager

class FcmTokenUpdateFlagSaver(
    private val fragment: SplashFragment,
    private val token: String
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.updateFcmToken(token)
        saveFlag(fragment.requireContext(), false)
    }

    private fun saveFlag(context: Context, value: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Picks the editor setter that matches the stored value's type.
        when (Boolean::class) {
            Int::class -> editor.putInt("NEED_OPEN_USER_FCM_TOKEN_UPDATE", value as Int)
            Float::class -> editor.putFloat("NEED_OPEN_USER_FCM_TOKEN_UPDATE", value as Float)
            Long::class -> editor.putLong("NEED_OPEN_USER_FCM_TOKEN_UPDATE", value as Long)
            Boolean::class -> editor.putBoolean("NEED_OPEN_USER_FCM_TOKEN_UPDATE", value)
            String::class -> editor.putString("NEED_OPEN_USER_FCM_TOKEN_UPDATE", value as String)
            else -> throw Exception("サポート外の型を指定しています : ${Boolean::class.javaObjectType.simpleName}")
        }
        // apply returns before the disk write finishes, so the value may not be persisted if the
        // process ends right away.
        editor.apply()
    }
}
