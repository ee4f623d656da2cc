/*
 * Coroutine step that calls the splash fragment's setReturnInfo, ignoring the scope it is given.
 */
package com.valneria.mobile_phone.rakurakucommunity.view

import kotlinx.coroutines.CoroutineScope

class LoginReturnInfoSetter(
    private val fragment: SplashFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.setReturnInfo()
    }
}
