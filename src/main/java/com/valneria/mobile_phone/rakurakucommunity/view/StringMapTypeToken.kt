package com.valneria.mobile_phone.rakurakucommunity.view

import f5.a_2

// Captures the generic type Map<String, String>.
class StringMapTypeToken : a_2<Map<String, String>>() {
}
