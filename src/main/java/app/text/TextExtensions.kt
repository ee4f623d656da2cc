package app.text

/** いずれかの文字列を含むか (null は含まない扱い) */
fun String?.containsAny(values: Array<String>): Boolean = this != null && values.any { contains(it) }

/** 空文字かどうか */
fun String.isEmptyString(): Boolean = isEmpty()
