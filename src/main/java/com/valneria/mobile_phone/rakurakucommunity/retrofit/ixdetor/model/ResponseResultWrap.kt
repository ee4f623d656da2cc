/*
 * Pairs an optional ResponseResult with a flag marking network failure.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model

data class ResponseResultWrap(
    val responseResult: ResponseResult?,
    val isNetworkError: Boolean
)
