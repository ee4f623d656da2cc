package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

/** アプリ更新のお知らせ情報を保持するクラスを内包するクラス */
data class AppUpdateInfoWrap(
    /** アプリ更新のお知らせ情報を保持するクラス */
    val updateInfo: AppUpdateInfo?,
    /** 通信における不正な状態があったか評価 */
    val isNetworkError: Boolean = false
)
