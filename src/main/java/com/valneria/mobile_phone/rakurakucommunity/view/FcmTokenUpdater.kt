/*
 * Coroutine step that forwards its token to the splash fragment's updateFcmToken, ignoring the
 * given scope.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import kotlinx.coroutines.CoroutineScope

class FcmTokenUpdater(
    private val fragment: SplashFragment,
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.updateFcmToken(token)
    }
}
