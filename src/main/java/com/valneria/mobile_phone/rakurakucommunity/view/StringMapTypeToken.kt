package com.valneria.mobile_phone.rakurakucommunity.view

import com.google.gson.reflect.TypeToken

// Captures the generic type Map<String, String>.
class StringMapTypeToken : TypeToken<Map<String, String>>() {
}
