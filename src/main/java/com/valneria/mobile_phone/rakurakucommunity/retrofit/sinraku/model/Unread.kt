package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

import h5.j_2

/**
 * Kotlin property names differ from the snake_case keys in the annotations, e.g. hasInfoAll and
 * has_info_all.
 */
data class Unread(
    @j_2(name = "has_home")
    var hasHome : Boolean,
    @j_2(name = "has_mypage")
    var hasMypage : Boolean,
    @j_2(name = "has_info_all")
    var hasInfoAll : Boolean,
    @j_2(name = "has_info_individual")
    var hasInfoIndividual : Boolean
)
