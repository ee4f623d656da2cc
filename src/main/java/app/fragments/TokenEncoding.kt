package app.fragments

import android.util.Base64

/**
 * アカウント API のトークン受け渡し形式: サーバは Cookie の値を URL セーフな Base64 で送り、
 * ブラウザへ渡す URL にも同じ形式で載せる。
 */
fun String.decrypt(): String = String(Base64.decode(this, FLAGS), Charsets.UTF_8)

fun String.protect(): String = Base64.encodeToString(toByteArray(Charsets.UTF_8), FLAGS)

private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
