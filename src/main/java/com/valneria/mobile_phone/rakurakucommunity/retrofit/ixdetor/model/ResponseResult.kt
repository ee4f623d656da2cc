/*
 * Reply body pairing the result payload with its status block.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model

data class ResponseResult(
    val result: Result,
    val status: Status
)
