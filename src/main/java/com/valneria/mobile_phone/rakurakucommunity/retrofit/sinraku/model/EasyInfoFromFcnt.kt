package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

import com.squareup.moshi.Json

/** 引き継ぎ用のユーザ情報 */
data class EasyInfoFromFcnt(
    @Json(name = "uid")
    var uid: String?,
    @Json(name = "pwd")
    var pwd: String?,
    @Json(name = "token")
    var token: String?,
    @Json(name = "token_expires")
    var token_expires: String?
)
