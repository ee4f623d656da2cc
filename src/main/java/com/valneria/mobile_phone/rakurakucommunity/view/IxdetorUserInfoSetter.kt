package com.valneria.mobile_phone.rakurakucommunity.view

import l8.y_2

/**
 * Suspend function object that hands info to the fragment's setIxdetorUserInfo.
 */
class IxdetorUserInfoSetter(
    private val fragment: SplashFragment,
    private val info: String,
) : suspend (y_2) -> Unit {
    override suspend fun invoke(scope: y_2) {
        fragment.setIxdetorUserInfo(info)
    }
}
