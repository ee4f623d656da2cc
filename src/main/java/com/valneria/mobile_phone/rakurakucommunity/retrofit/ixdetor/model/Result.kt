/*
 * Result payload whose two flag fields are typed as Int, not Boolean.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.model

data class Result(
    val cookie: Cookie,
    val registrationid: String,
    val registrationidvalidflag: Int,
    val uid: String,
    val initialpwd: String,
    val migratedflag: Int
)
