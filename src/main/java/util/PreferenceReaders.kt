/*
 * Wraps the typed SharedPreferences getters, taking the default first and the key last.
 * unsupportedTypeMessage joins its two arguments with no separator, so its prefix must end with
 * any space it needs.
 */
package util

import android.content.SharedPreferences

/** 型ごとの SharedPreferences 読み出し (引数は既定値、保存先、キーの順) */
fun readInt(default: Int, prefs: SharedPreferences, key: String): Int = prefs.getInt(key, default)

fun readFloat(default: Float, prefs: SharedPreferences, key: String): Float = prefs.getFloat(key, default)

fun readLong(default: Long, prefs: SharedPreferences, key: String): Long = prefs.getLong(key, default)

fun readBoolean(default: Boolean, prefs: SharedPreferences, key: String): Boolean = prefs.getBoolean(key, default)

/** サポート外の型を指定した場合のエラーメッセージ */
fun unsupportedTypeMessage(prefix: String, typeName: String): String = prefix + typeName
