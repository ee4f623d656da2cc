/*
 * Holds the token read from the getDummyLoginInfo JSON response.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.model

import com.squareup.moshi.Json

data class DummyLoginInfo(
    @Json(name = "token")
    var token: String
)
