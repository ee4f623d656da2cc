/*
 * Builds random alphanumeric strings from one shared SecureRandom, each character drawn from 62.
 */
package app.util

import java.security.SecureRandom

private val random = SecureRandom()

/** OAuth の state / nonce に使う、呼び出しごとに異なる英数字の文字列 */
fun createRandomString(length: Int = 32): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    // A length of 0 or less gives an empty string, because the range is empty.
    return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
}
