package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

import com.squareup.moshi.Json

/** アプリ更新のお知らせ情報を保持するクラス */
data class AppUpdateInfo(
    @Json(name = "updates")
    var updateVersionInfoList: List<AppVersionInfo>,
    @Json(name = "needs_re_agree")
    var needsReAgree: Boolean
)
