package com.valneria.mobile_phone.rakurakucommunity.view

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that hands info to the fragment's setIxdetorUserInfo.
 */
class IxdetorUserInfoSetter5(
    private val fragment: SplashFragment,
    private val info: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.setIxdetorUserInfo(info)
    }
}
