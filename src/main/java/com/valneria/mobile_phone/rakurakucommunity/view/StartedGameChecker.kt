/*
 * Coroutine step that calls the splash fragment's chkStartedGame, ignoring the scope it is given.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import kotlinx.coroutines.CoroutineScope

class StartedGameChecker(
    private val fragment: SplashFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.chkStartedGame()
    }
}
