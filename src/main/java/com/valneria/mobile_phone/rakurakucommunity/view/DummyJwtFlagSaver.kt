/*
 * Coroutine step that reads the app data's dummy JWT and, based on it, sets the
 * NEED_OPEN_USER_FCM_TOKEN_UPDATE default preference: with an empty JWT it stores true, otherwise
 * it first passes the JWT to the splash fragment's updateFcmToken and then stores false.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import android.content.Context
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import kotlinx.coroutines.CoroutineScope
import androidx.preference.PreferenceManager

class DummyJwtFlagSaver(
    private val fragment: SplashFragment
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dummyJwt = RakuCommApplication.getInstance().getAppData().getDummyJwt()
        // Only the empty string skips the token update. requireContext throws if the fragment is
        // no longer attached.
        if (dummyJwt == "") {
            saveFlag(fragment.requireContext(), true)
        } else {
            fragment.updateFcmToken(dummyJwt)
            saveFlag(fragment.requireContext(), false)
        }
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
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        editor.apply()
    }
}
