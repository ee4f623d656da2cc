package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

import com.squareup.moshi.Json

/** App更新が必要かの情報を保持するクラス */
data class AppNeedUpdateInfo(
    @Json(name = "needs_update")
    var needsUpdate: Boolean,
    @Json(name = "latest_version_name")
    var latestVersionName: String,
    @Json(name = "latest_version_code")
    var latestVersionCode: Int
)
