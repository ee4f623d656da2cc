/*
 * Cookie fields returned inside Result; expires stays a raw string.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model

data class Cookie(
    val domain: String,
    val expires: String,
    val key: String,
    val path: String,
    val secure: Boolean,
    val value: String
)
