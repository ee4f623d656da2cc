package com.valneria.mobile_phone.rakurakucommunity.view

import l8.y_2

/**
 * Suspend function object that passes the given token to updateFcmToken.
 */
class FcmTokenUpdater(
    private val fragment: SplashFragment,
    private val token: String
) : suspend (y_2) -> Unit {
    override suspend fun invoke(scope: y_2) {
        fragment.updateFcmToken(token)
    }
}
