/*
 * Encrypts and decrypts strings with AES-GCM under one 256-bit key kept in a private
 * SharedPreferences file. The constructor loads or creates that key once through loadKey. encrypt
 * puts a fresh random 12-byte IV in front of the ciphertext and tag and Base64-encodes the whole.
 * decrypt splits the same layout back apart, so only output of encrypt made under the stored key
 * can be read.
 */
package app.analytics

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 端末内に保存する値 (JWT、パスワード、トークン) の暗号化・復号。AES-GCM で暗号化し、IV と暗号文を
 * Base64 の文字列にする。鍵は初回に生成してアプリ専用の設定ファイルに保存する。
 */
class CipherHelper(context: Context) {
    /**
     * Every instance reads the same stored key, so text encrypted by one instance decrypts with
     * another.
     */
    private val key: SecretKey = loadKey(context.applicationContext ?: context)

    fun encrypt(plainText: String): String {
        // A new IV per call, because GCM must not reuse an IV under the same key; the IV travels
        // inside the output so decrypt can recover it.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // Output layout is the 12 IV bytes, then the ciphertext, then the 16-byte tag that doFinal
        // appends; a 5-byte UTF-8 input gives 12 + 5 + 16 = 33 bytes before Base64.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    /** 空・null、または復号できない値は空文字を返す */
    fun decrypt(encryptedText: String?): String {
        if (encryptedText.isNullOrEmpty()) return ""
        return try {
            val data = Base64.decode(encryptedText, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The first IV_SIZE bytes are read as the IV, and only the rest (ciphertext and tag)
            // goes to doFinal; input shorter than the IV or with a failing tag throws and ends in
            // the catch.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
            String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private const val KEY_FILE = "cipher_helper"
        private const val KEY_NAME = "key"

        /**
         * Synchronized on the companion, so two helpers built at the same moment cannot each
         * generate and store a different key.
         */
        @Synchronized
        private fun loadKey(context: Context): SecretKey {
            val preferences = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
            val stored = preferences.getString(KEY_NAME, null)
            if (stored != null) {
                return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
            }
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            // commit writes synchronously, so the key is on disk before anything encrypted with it
            // can be saved.
            preferences.edit().putString(KEY_NAME, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
            return key
        }
    }
}
