package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

/** App更新が必要かの情報を保持するクラスを内包するクラス */
data class AppNeedUpdateInfoWrap(
    /** App更新が必要かの情報 */
    val needUpdateInfo: AppNeedUpdateInfo?,
    /** 通信における不正な状態があったか評価 */
    val isNetworkError: Boolean = false
)
