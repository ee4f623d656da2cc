/*
 * Wraps calls to the app's backend API into blocking functions that return plain values. One
 * Retrofit client is built when the object is created, and every method uses it. Each method runs
 * its suspend call inside runBlocking, checks the HTTP result, passes failed responses to errorLog
 * and returns a fallback value. Most methods take the JWT as an argument, but hasNewInformation
 * and hasNewNotification read an encrypted JWT from the default shared preferences and decrypt it
 * themselves. deleteFcmToken, isMaintenance and updateFcmToken rethrow exceptions, while the other
 * methods turn them into fallback results.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku

import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.AppNeedUpdateInfoWrap
import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.AppUpdateInfoWrap
import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model.EasyInfoFromFcnt

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import app.analytics.CipherHelper

import kotlin.reflect.KClass

import kotlinx.coroutines.runBlocking

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class HttpRequestService(val context:Context) {

    private val tag = "HttpRequestService"

    private val baseApiUrl = app.analytics.AppConfig.API_URL

    /**
     * Retrofit tries converter factories in the order they are added. The scalars converter
     * therefore handles String and primitive bodies first, and every other type falls through to
     * Moshi with the Kotlin reflection adapter.
     */
    private val client = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .let{ moshi ->
            Retrofit.Builder()
                .baseUrl(baseApiUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(HttpRequestApi::class.java)
        }

    /**
     * Logs the status code and error body only when a response object exists; a null response logs
     * nothing.
     */
    internal fun <T> errorLog(response: Response<T>?) {
        response?.let {
            Log.e(HttpRequestService::class.simpleName, "errorLog: code:${it.code()}, errorBody:${it.errorBody()}")
        }
    }

    //Fcmトークンの削除
    fun deleteFcmToken(jwt:String, fcmToken:String){
        try {
            // runBlocking blocks the calling thread until the suspend request finishes, so the
            // method returns only after the server has answered or the call has thrown.
            runBlocking {
                val response = client.fcmDelete("$jwt", fcmToken,"1")
                val responseCode = response.code()

                // Only 200 and 204 count as success here; any other code is logged. The method
                // returns nothing, so the caller cannot see the outcome.
                if (responseCode != 200 && responseCode != 204) {
                    errorLog(response)
                }
            }
        }
        catch(e:Exception){
            throw e
        }
    }

    // FCMトークンの削除（トークンが未指定ならログアウトAPIを呼ぶ）
    fun deleteUserFcmToken(jwt:String, fcmToken: String? = null): Boolean {
        // An empty string returns false at once, without a network call. Only null selects the
        // logout path below.
        if(fcmToken==""){return false}
        return try {
            runBlocking {
                // A null token calls userLogout with just the JWT. A non-empty token deletes that
                // specific FCM token, so the !! cannot meet null in that branch.
                val response = fcmToken.isNullOrEmpty().let { empty->
                    when(empty){
                        true -> client.userLogout(jwt)
                        false -> client.fcmDelete(jwt, fcmToken!!, "1")
                    }
                }
                // Success here means any 2xx response from Retrofit's isSuccessful, unlike the
                // 200/204 check in deleteFcmToken.
                val isSuccess = response.isSuccessful
                when(isSuccess){
                    true -> true
                    else -> {
                        errorLog(response)
                        false
                    }
                }
            }
        }
        catch(e : Exception){ e.cause; false }
    }

    fun easyInfoFromFcnt(jwt:String): EasyInfoFromFcnt {
        return try {
            runBlocking {
                val response = client.easyInfoFromFcnt(jwt)
                val isSuccess = response.isSuccessful
                when(isSuccess){
                    true -> {
                        // On success with a null body, every field becomes null through the safe
                        // calls, not the empty strings used for failures.
                        with(response.body()) {
                            EasyInfoFromFcnt(
                                this?.uid,
                                this?.pwd,
                                this?.token,
                                this?.token_expires
                            )
                        }
                    }
                    else -> {
                        errorLog(response)
                        // A failed response and a thrown exception both return four empty strings,
                        // so callers cannot tell the two cases apart.
                        EasyInfoFromFcnt("","","","")
                    }
                }
            }
        }
        catch(e : Exception){ e.cause; EasyInfoFromFcnt("","","","") }
    }

    // ダミーユーザのJWTの取得
    fun getDummyJwt():String{
        return try {
            runBlocking {
                val response = client.getDummyLoginInfo()
                val isSuccess = response.isSuccessful
                when(isSuccess){
                    true -> {
                        with(response.body()) {
                            // Returns the token from the dummy login body, or an empty string if
                            // the body is null.
                            this?.token ?: ""
                        }
                    }
                    else -> {
                        errorLog(response)
                        ""
                    }
                }
            }
        }
        catch(e: Exception){ e.cause; "" }
    }

    // 新着情報の有無を取得
    fun hasNewInformation():Boolean{
        return runBlocking {
            val cipherHelper = CipherHelper(context)
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // 保存済みJWTを型に応じて読み出す
            val valueType: KClass<*> = String::class
            // valueType is fixed to String::class, so the stored JWT is read with getString and
            // defaults to an empty string.
            val storedJwt = when (valueType) {
                java.lang.Integer::class -> preferences.getInt("JWT", "" as Int) as String
                Int::class -> preferences.getInt("JWT", "" as Int) as String
                Float::class -> preferences.getFloat("JWT", "" as Float) as String
                Long::class -> preferences.getLong("JWT", "" as Long) as String
                Boolean::class -> preferences.getBoolean("JWT", "" as Boolean) as String
                String::class -> preferences.getString("JWT", "")
                else -> throw Exception("サポート外の型を指定しています : " + String::class.java.simpleName)
            }
            // The preference holds the JWT in encrypted form, and CipherHelper turns it back into
            // the plain token before use.
            val jwt = cipherHelper.decrypt(storedJwt)
            // An empty JWT means there is nothing to send, so the method returns false without
            // calling the server.
            if (jwt.isEmpty()) return@runBlocking false

            val response = client.footer(jwt)

            val isSuccess = response.isSuccessful
            if (!isSuccess) {
                errorLog(response)
                return@runBlocking false
            }

            val unreadInfo = response.body() ?: return@runBlocking false
            // The answer comes only from the footer response's hasHome flag.
            val hasNewInformation = unreadInfo.hasHome
            return@runBlocking hasNewInformation
        }
    }

    // 新着通知の有無を取得
    fun hasNewNotification():Boolean{
        return runBlocking {
            val cipherHelper = CipherHelper(context)
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // 保存済みJWTを型に応じて読み出す
            val valueType: KClass<*> = String::class
            val storedJwt = when (valueType) {
                java.lang.Integer::class -> preferences.getInt("JWT", "" as Int) as String
                Int::class -> preferences.getInt("JWT", "" as Int) as String
                Float::class -> preferences.getFloat("JWT", "" as Float) as String
                Long::class -> preferences.getLong("JWT", "" as Long) as String
                Boolean::class -> preferences.getBoolean("JWT", "" as Boolean) as String
                String::class -> preferences.getString("JWT", "")
                else -> throw Exception("サポート外の型を指定しています : " + String::class.java.simpleName)
            }
            val jwt = cipherHelper.decrypt(storedJwt)
            if (jwt.isEmpty()) return@runBlocking false

            val response = client.getNotificationCount(jwt)

            val isSuccess = response.isSuccessful
            if (!isSuccess) {
                errorLog(response)
                return@runBlocking false
            }

            val unreadInfo = response.body() ?: return@runBlocking false
            // getValue throws if "unread" is missing, and this method has no try, so that
            // exception reaches the caller. Casting to Number accepts any numeric JSON value:
            // unread 3 gives true, while 0 gives false.
            val hasNewNotification = (unreadInfo.getValue("unread") as Number).toInt() > 0
            return@runBlocking hasNewNotification
        }
    }

    /**
     * Returns true only when the server reports maintenance. A failed response or a null body
     * gives false, and exceptions are rethrown.
     */
    fun isMaintenance() =
        try{
            runBlocking {
                val response = client.isMaintenance()
                val isSuccess = response.isSuccessful
                if (!isSuccess) {
                    errorLog(response)
                    false
                }
                else {
                    val statusMap = response.body() ?: return@runBlocking false
                    // A missing status falls back to false, and false never equals 1.0.
                    val isMaintenance = statusMap.get("status") ?: false
                    // The status is compared with 1.0 because Moshi decodes untyped JSON numbers
                    // as Double. A status of 1 arrives as 1.0 and gives true, while 0 or 2 give
                    // false.
                    isMaintenance == 1.0
                }
            }
        }
        catch (e : Exception){
            throw e
        }

    fun requestAppUpdateInfo(currentVersionCode:Int): AppUpdateInfoWrap{
        return try {
            runBlocking {
                val response = client.requestAppUpdateInfo(currentVersionCode)
                val isSuccess = response.isSuccessful
                when(isSuccess){
                    true -> {
                        // The body is wrapped as-is, so a successful response with an empty body
                        // still yields a wrapper holding null.
                        AppUpdateInfoWrap(response.body())
                    }
                    else -> {
                        errorLog(response)
                        AppUpdateInfoWrap(null)
                    }
                }
            }
        }
        catch(e:Exception){
            e.cause
            // The second argument true marks that an exception occurred. A non-success response
            // uses the constructor's default instead, so callers can tell the two cases apart.
            AppUpdateInfoWrap(null, true)
        }
    }

    // アップデートが必要かを返す
    fun requestNeedAppUpdate(currentVersionCode:Int): AppNeedUpdateInfoWrap {
        return try {
            runBlocking {
                val response = client.requestNeedAppUpdate(currentVersionCode)
                val isSuccess = response.isSuccessful
                when (isSuccess) {
                    true -> {
                        AppNeedUpdateInfoWrap(response.body())
                    }
                    else -> {
                        errorLog(response)
                        // A failed response wraps null with the default second argument.
                        AppNeedUpdateInfoWrap(null)
                    }
                }
            }
        } catch (e: Exception) {
            e.cause
            // As in requestAppUpdateInfo, true in the second argument separates a thrown exception
            // from a failed response.
            AppNeedUpdateInfoWrap(null, true)
        }
    }

    //Fcmトークンの更新
    fun updateFcmToken(jwt:String, fcmToken:String){
        try { runBlocking {
            // Follows the same pattern as deleteFcmToken, but calls fcmUpdate: 200 and 204 count
            // as success, other codes are logged, and exceptions propagate to the caller.
            val response = client.fcmUpdate("$jwt", fcmToken, "1")
            val responseCode = response.code()
            if (responseCode != 200 && responseCode != 204) {
                errorLog(response)
            }
            }
        }
        catch(e:Exception){
            throw e
        }
    }
}
