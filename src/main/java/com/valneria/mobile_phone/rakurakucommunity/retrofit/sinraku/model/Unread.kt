/*
 * Data model for four unread flags; Moshi fills each field from its snake_case JSON key named in
 * the @Json annotation.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

import com.squareup.moshi.Json

data class Unread(
    @Json(name = "has_home")
    var hasHome : Boolean,
    @Json(name = "has_mypage")
    var hasMypage : Boolean,
    @Json(name = "has_info_all")
    var hasInfoAll : Boolean,
    @Json(name = "has_info_individual")
    var hasInfoIndividual : Boolean
)
