/*
 * Calls the account API through a Retrofit interface and turns each reply into a
 * ResponseResultWrap. Every public method passes a suspend call to wrap, which runs it under
 * runBlocking so that the caller gets the outcome synchronously. The methods also append the
 * device model and the fixed service id where the API takes them. signUp unwraps the result, so
 * for it a network failure and an HTTP error both become null.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor

import android.content.Context
import android.os.Build
import android.util.Log
import app.analytics.AppConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model.ResponseResult
import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model.ResponseResultWrap
import kotlinx.coroutines.runBlocking
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * アカウント API の呼び出し。各呼び出しは応答が届くまで呼び出し元のスレッドを止める。通信自体の失敗は
 * isNetworkError、HTTP エラーは responseResult が null の結果になる。機種名とサービス ID はここで付ける。
 */
class HttpRequestIxdetorService(val context: Context) {

    private val modelNo = Build.MODEL ?: ""

    private val sid = "rakucom"

    /**
     * Built once per service instance. The Kotlin reflection adapter lets Moshi map the Kotlin
     * model classes.
     */
    private val client = Retrofit.Builder()
        .baseUrl(AppConfig.IXDETOR_URL)
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .build()
        .create(HttpRequestIxdetorApi::class.java)

    /**
     * Example: a 500 reply logs "code:500" and yields (null, false), because Retrofit gives no
     * body for an unsuccessful response. A thrown IOException or a JSON parse error yields (null,
     * true).
     */
    private fun wrap(call: suspend () -> Response<ResponseResult>): ResponseResultWrap =
        try {
            runBlocking {
                val response = call()
                if (!response.isSuccessful) {
                    Log.e(HttpRequestIxdetorService::class.simpleName, "errorLog: code:${response.code()}")
                }
                ResponseResultWrap(response.body(), false)
            }
        } catch (e: Exception) {
            ResponseResultWrap(null, true)
        }

    fun signIn(uid: String, pwd: String, telNo: String): ResponseResultWrap =
        wrap { client.signIn(uid, pwd, telNo, modelNo, sid) }

    fun signInEncryptedToken(uid: String, pwd: String, telNo: String): ResponseResultWrap =
        wrap { client.signInEncryptedToken(uid, pwd, telNo, modelNo, sid) }

    /** 失敗した場合は null */
    fun signUp(telNo: String): ResponseResult? = wrap { client.signUp(telNo, modelNo, sid) }.responseResult

    fun fcmRegist(uid: String, pwd: String, registrationId: String): ResponseResultWrap =
        wrap { client.fcmRegist(uid, pwd, registrationId, sid) }
}
