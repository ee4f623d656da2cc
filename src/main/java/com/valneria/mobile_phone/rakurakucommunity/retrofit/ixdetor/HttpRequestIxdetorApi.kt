/*
 * These are the Retrofit endpoints for signing up, signing in and registering a push token. Each
 * is a suspend POST whose arguments travel as URL query parameters rather than a body, and whose
 * reply is parsed into ResponseResult. Callers receive the raw Response, so they must check the
 * HTTP status and handle a null body themselves.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor

import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model.ResponseResult
import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query

interface HttpRequestIxdetorApi {

    @POST("/common/admission/rkxrkJoin/encryptedToken/")
    suspend fun signUp(
        @Query("telno") telNo: String,
        @Query("modelno") modelNo: String,
        @Query("sid") sid: String
    ): Response<ResponseResult>

    @POST("/common/authentication/rkxrkAuthenticate/encryptedToken/")
    suspend fun signInEncryptedToken(
        @Query("uid") userId: String,
        @Query("pwd") pwd: String,
        @Query("telno") telNo: String,
        @Query("modelno") modelNo: String,
        @Query("sid") sid: String
    ): Response<ResponseResult>

    @POST("/common/authentication/rkxrkAuthenticate/")
    suspend fun signIn(
        @Query("uid") userId: String,
        @Query("pwd") pwd: String,
        @Query("newpwd") newPwd: String,
        @Query("telno") telNo: String,
        @Query("modelno") modelNo: String,
        @Query("sid") sid: String
    ): Response<ResponseResult>

    /**
     * This overload of signIn has no newpwd parameter. Kotlin picks between the two by argument
     * list, and both post to the same path.
     */
    @POST("/common/authentication/rkxrkAuthenticate/")
    suspend fun signIn(
        @Query("uid") userId: String,
        @Query("pwd") pwd: String,
        @Query("telno") telNo: String,
        @Query("modelno") modelNo: String,
        @Query("sid") sid: String
    ): Response<ResponseResult>

    /**
     * The parameter named telNo carries the registrationid query value.
     */
    @POST("/common/push/fcmRegist/")
    suspend fun fcmRegist(
        @Query("uid") userId: String,
        @Query("pwd") pwd: String,
        @Query("registrationid") telNo: String,
        @Query("sid") sid: String
    ): Response<ResponseResult>

}
