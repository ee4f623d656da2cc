/*
 * Status block with a numeric return code and text fields.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model

data class Status(
    val errordetailcode: String,
    val erroritem: String,
    val returncode: Int,
    val returnmessage: String
)
