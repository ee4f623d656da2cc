/*
 * Declares the suspend Retrofit calls the app makes to its backend for notification counts,
 * logout, maintenance state, handover info, FCM token registration, footer unread data and app
 * update checks. Each call must run in a coroutine and returns a retrofit2.Response, so callers
 * check the HTTP status and the nullable body before use. Calls that need a logged-in user send
 * the JWT in a "token" header.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku

import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.AppNeedUpdateInfo
import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.AppUpdateInfo
import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.DummyLoginInfo
import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.EasyInfoFromFcnt
import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.Unread

import retrofit2.Response

import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * fcmUpdate and fcmDelete hit the same users/fcmToken path and differ only by GET versus DELETE.
 * Both android/ update calls send the current version code as a query parameter. easyInfoFromFcnt
 * accepts a null jwt, and Retrofit then omits the header.
 */
interface HttpRequestApi {

    /** お知らせ数を取得 */
    @GET("notifications/count")
    suspend fun getNotificationCount(
        @Header("token") jwt: String
    ): Response<Map<String?, Int>?>

    /** ログイン済みユーザのログアウト */
    @GET("users/logout")
    suspend fun userLogout(@Header("token") jwt: String): Response<Array<String?>?>

    /** TEST用ログイン */
    @GET("users/dummyLogin")
    suspend fun getDummyLoginInfo(): Response<DummyLoginInfo?>

    /** メンテナンス状態を取得 */
    @GET("maintenance")
    suspend fun isMaintenance(): Response<Map<String?, Any?>?>

    /** 引き継ぎ情報を取得 */
    @GET("users/easyInfo")
    suspend fun easyInfoFromFcnt(
        @Header("token") jwt: String?
    ): Response<EasyInfoFromFcnt>

    /** FCMToken更新 */
    @GET("users/fcmToken")
    suspend fun fcmUpdate(
        @Header("token") jwt: String,
        @Query("fcm_token") token: String,
        @Query("from_app") fromapp: String
    ): Response<String?>

    /** FCMToken削除 */
    @DELETE("users/fcmToken")
    suspend fun fcmDelete(
        @Header("token") jwt: String,
        @Query("fcm_token") token: String,
        @Query("from_app") fromapp: String
    ): Response<String?>

    /** フッターに表示する未読情報を取得 */
    @GET("common/footer")
    suspend fun footer(
        @Header("token") jwt: String
    ): Response<Unread?>

    /** App更新のお知らせ情報を取得する */
    @GET("android/updates")
    suspend fun requestAppUpdateInfo(
        @Query("current_version_code") currentVersionCode: Int
    ): Response<AppUpdateInfo?>

    /** App更新が必要かチェックする */
    @GET("android/check_update")
    suspend fun requestNeedAppUpdate(
        @Query("current_version_code") currentVersionCode: Int
    ): Response<AppNeedUpdateInfo?>
}
