/*
 * Coroutine step that calls the splash fragment's getReturnInfo and discards any result it
 * returns.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import kotlinx.coroutines.CoroutineScope

class ReturnInfoLoader(
    private val fragment: SplashFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.getReturnInfo()
    }
}
