package com.valneria.mobile_phone.rakurakucommunity.view

import l8.y_2

/**
 * Suspend function object that runs setReturnInfo on the held fragment.
 */
class LoginReturnInfoSetter3(
    private val fragment: SplashFragment,
) : suspend (y_2) -> Unit {
    override suspend fun invoke(scope: y_2) {
        fragment.setReturnInfo()
    }
}
