package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

import com.squareup.moshi.Json

/** アプリのバージョンごとの更新情報を保持するクラス */
data class AppVersionInfo(
    @Json(name = "version_code")
    var versionCode: Int,
    @Json(name = "version_name")
    var versionName: String,
    @Json(name = "content")
    var content: String
)
