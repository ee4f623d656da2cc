/*
 * Handles a sign-in request made over IPC and reports the outcome to registered callbacks rather
 * than through a return value. The caller is checked first by package name, signing-certificate
 * SHA-256 and a bind permission, and any failed check throws before callbacks hear anything. The
 * service then reads the device phone number and loads the stored user ID and encrypted password.
 * It calls the HTTP sign-in, maps the server return code to a local result code and, on success,
 * stores the encrypted token and its expiry. Clients must call registerCallback before signIn to
 * receive the (result, token, userId) broadcast.
 */
package app.ixdetor.ipc

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.RemoteCallbackList
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.analytics.CipherHelper
import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication
import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.HttpRequestIxdetorService
import kotlin.reflect.KClass
import app.preferences.PreferencesProvider
import settings.PreferenceKey
import util.readBoolean
import util.readFloat
import util.readInt
import util.readLong
import util.unsupportedTypeMessage

/**
 * Binder stub implementation; the context must belong to the application whose application object
 * is the one cast at construction.
 */
class IxdetorAuthService(val context: Context) : AuthStub() {

    /**
     * Holds remote callbacks keyed by their binder; an entry is dropped automatically when its
     * client process dies, and registering the same callback twice keeps one entry.
     */
    val callbackList = RemoteCallbackList<AuthCallback>()
    /**
     * Resolved once at construction; the cast throws ClassCastException if the application object
     * is a different class.
     */
    val httpService: HttpRequestIxdetorService =
        (context.applicationContext as RakuCommApplication).httpRequestIxdetorService

    override fun registerCallback(callback: AuthCallback?) {
        callbackList.register(callback)
    }

    override fun unregisterCallback(callback: AuthCallback?) {
        callbackList.unregister(callback)
    }

    /**
     * Exceptions thrown by signInAndBroadcast propagate to the IPC caller, and in that case no
     * callback is invoked.
     */
    override fun signIn() = signInAndBroadcast()

    @SuppressLint("HardwareIds", "MissingPermission")
    @Throws(Exception::class)
    fun signInAndBroadcast() {
        // Assigned on every branch below, ending up as 0 on success or a negative code on failure.
        var result: Int

        // 接続元のパッケージ名を取得する
        val packageManager = context.packageManager
        // Binder.getCallingUid reflects the remote caller only while handling an incoming
        // transaction; for a local call it is this process's own uid. A null name skips the
        // package and signature checks, leaving only the permission check.
        val packageName = packageManager.getNameForUid(Binder.getCallingUid())

        // apkを比較する
        if (packageName != null) {
            // パッケージ名の確認
            if (packageName != "com.fujitsu.mobile_phone.healthcare") {
                // Only one fixed package name is accepted.
                throw IllegalStateException("不正な呼び出し元から呼び出しています。")
            }
            // APKの署名を確認
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // hasSigningCertificate needs API 28, so older devices are rejected outright.
                throw IllegalStateException("不正な呼び出し元から呼び出しています。")
            }
            // 64 hex characters, which decode to a 32-byte SHA-256 certificate digest.
            val expectedSignature = "AF354CF7A268CD9B32BF4E3F8D2B72022E435408964884ACC372488A582066D5"
            // 16進文字列をバイト列に変換する
            val expectedSignatureBytes = ByteArray(32)
            // Each byte comes from two hex characters at offset i*2, for example "7F" gives 127
            // and "FF" gives 255, which toByte turns into -1.
            for (i in 0 until 32) {
                expectedSignatureBytes[i] = expectedSignature.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            // True when any signing certificate of the package has this SHA-256 digest.
            val hasExpectedSignature =
                packageManager.hasSigningCertificate(packageName, expectedSignatureBytes, PackageManager.CERT_INPUT_SHA256)
            if (!hasExpectedSignature) {
                throw IllegalStateException("不正な呼び出し元から呼び出しています。")
            }
        }

        // bind元のアプリの権限を取得する
        val hasPermission = context.checkPermission(
            "com.valneria.mobile_phone.rakurakucommunity.permission.BIND_RAKURAKUCOMMUNITY_SERVICE",
            Binder.getCallingPid(),
            Binder.getCallingUid()
        )
        // 不正な呼び出し元からbindしない
        if (hasPermission == PackageManager.PERMISSION_DENIED) {
            // Checked even when the package name was null, so every caller must hold this
            // permission.
            throw IllegalStateException("不正な呼び出し元から呼び出しています。")
        }

        // 電話番号を読み取る
        var phoneNumber: String? = null
        // 必要権限チェック
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_SMS)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_NUMBERS)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) {
            // 電話番号取得処理
            phoneNumber = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                // Either branch may return an empty string; only null leads to result -100. Only
                // READ_PHONE_NUMBERS allows this read; without it the number is null.
                try { sm.getPhoneNumber(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID) } catch (e: SecurityException) { null }
            } else {
                // On older releases line1Number may be null or empty depending on the SIM.
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                tm.line1Number
            }
        }

        // ログイン処理開始
        // ユーザID・パスワードの取得（保存値の型に応じて読み出す）
        val valueType: KClass<*> = String::class
        // valueType is String::class, so each of the when blocks below takes its String branch.
        val userIdKey = PreferenceKey.IXDETOR_USERID
        val userIdPreferences = PreferencesProvider.getPreferences(context)
        // A var, because it is cleared to an empty string when sign-in does not succeed.
        var userId: String = when (valueType) {
            java.lang.Integer::class ->
                readInt(userIdKey.defaultValue as Int, userIdPreferences, "IXDETOR_USERID") as String
            Int::class ->
                readInt(userIdKey.defaultValue as Int, userIdPreferences, "IXDETOR_USERID") as String
            Float::class ->
                readFloat(userIdKey.defaultValue as Float, userIdPreferences, "IXDETOR_USERID") as String
            Long::class ->
                readLong(userIdKey.defaultValue as Long, userIdPreferences, "IXDETOR_USERID") as String
            Boolean::class ->
                readBoolean(userIdKey.defaultValue as Boolean, userIdPreferences, "IXDETOR_USERID") as String
            String::class ->
                userIdPreferences.getString("IXDETOR_USERID", userIdKey.defaultValue as String) as String
            else -> throw Exception(
                unsupportedTypeMessage("サポート外の型を指定しています : ", String::class.java.simpleName)
            )
        }
        // Decrypts the password that is stored in encrypted form.
        val cipherHelper = CipherHelper(context)
        val passwordKey = PreferenceKey.IXDETOR_PASSWORD
        val passwordPreferences = PreferencesProvider.getPreferences(context)
        val encryptedPassword: String = when (valueType) {
            java.lang.Integer::class ->
                readInt(passwordKey.defaultValue as Int, passwordPreferences, "IXDETOR_PASSWORD") as String
            Int::class ->
                readInt(passwordKey.defaultValue as Int, passwordPreferences, "IXDETOR_PASSWORD") as String
            Float::class ->
                readFloat(passwordKey.defaultValue as Float, passwordPreferences, "IXDETOR_PASSWORD") as String
            Long::class ->
                readLong(passwordKey.defaultValue as Long, passwordPreferences, "IXDETOR_PASSWORD") as String
            Boolean::class ->
                readBoolean(passwordKey.defaultValue as Boolean, passwordPreferences, "IXDETOR_PASSWORD") as String
            String::class ->
                passwordPreferences.getString("IXDETOR_PASSWORD", passwordKey.defaultValue as String) as String
            else -> throw Exception(
                unsupportedTypeMessage("サポート外の型を指定しています : ", String::class.java.simpleName)
            )
        }
        // If the stored value is empty, the outcome depends on what CipherHelper.decrypt does with
        // empty input.
        val password = cipherHelper.decrypt(encryptedPassword)

        // Checked before the phone number, so missing credentials yield -7 even when the number is
        // also missing.
        if (userId.isBlank() || password.isBlank()) {
            // ユーザID、パスワードが登録済みか確認する
            result = -7
        } else if (phoneNumber == null) {
            // 電話番号が取れているか確認する
            result = -100
        } else {
            // サインイン処理を行う
            val signInResult = httpService.signIn(userId, password, phoneNumber)
            // サインイン結果に応じて次の処理を実施
            if (signInResult.isNetworkError) {
                // A network error yields -6 without inspecting any response.
                result = -6
            } else {
                // Assumes every non-network-error result carries a response.
                val responseResult = signInResult.responseResult!!
                // Server codes map to local ones, for example 2002 gives -5, 1, 9 and 2101 each
                // give -7, and any code not listed gives -100.
                result = when (responseResult.status.returncode) {
                    0 -> {
                        // 取得したtokenを保存する
                        val encryptedToken = CipherHelper(context).encrypt(responseResult.result.cookie.value)
                        val tokenEditor = PreferencesProvider.getPreferences(context).edit()
                        when (valueType) {
                            java.lang.Integer::class -> tokenEditor.putInt("IXDETOR_TOKEN", encryptedToken as Int)
                            Int::class -> tokenEditor.putInt("IXDETOR_TOKEN", encryptedToken as Int)
                            Float::class -> tokenEditor.putFloat("IXDETOR_TOKEN", encryptedToken as Float)
                            Long::class -> tokenEditor.putLong("IXDETOR_TOKEN", encryptedToken as Long)
                            Boolean::class -> tokenEditor.putBoolean("IXDETOR_TOKEN", encryptedToken as Boolean)
                            String::class -> tokenEditor.putString("IXDETOR_TOKEN", encryptedToken)
                            else -> throw Exception(
                                unsupportedTypeMessage("サポート外の型を指定しています : ", String::class.java.simpleName)
                            )
                        }
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the read below through the same preferences object
                        // sees the new token.
                        tokenEditor.apply()
                        // The expiry is stored under its own key through a second editor.
                        val expires = responseResult.result.cookie.expires
                        val expiresEditor = PreferencesProvider.getPreferences(context).edit()
                        when (valueType) {
                            java.lang.Integer::class -> expiresEditor.putInt("IXDETOR_TOKEN_EXPIRES", expires as Int)
                            Int::class -> expiresEditor.putInt("IXDETOR_TOKEN_EXPIRES", expires as Int)
                            Float::class -> expiresEditor.putFloat("IXDETOR_TOKEN_EXPIRES", expires as Float)
                            Long::class -> expiresEditor.putLong("IXDETOR_TOKEN_EXPIRES", expires as Long)
                            Boolean::class -> expiresEditor.putBoolean("IXDETOR_TOKEN_EXPIRES", expires as Boolean)
                            String::class -> expiresEditor.putString("IXDETOR_TOKEN_EXPIRES", expires)
                            else -> throw Exception(
                                unsupportedTypeMessage("サポート外の型を指定しています : ", String::class.java.simpleName)
                            )
                        }
                        expiresEditor.apply()
                        // The block's last expression becomes the result for returncode 0.
                        0
                    }
                    1, 9 -> -7
                    2002 -> -5
                    2101 -> -7
                    -1 -> -4
                    -2 -> -3
                    else -> -100
                }
            }
        }

        // Remains empty unless sign-in succeeded.
        var token = ""
        if (result == 0) {
            // tokenの取得
            val tokenCipherHelper = CipherHelper(context)
            val tokenKey = PreferenceKey.IXDETOR_TOKEN
            val tokenPreferences = PreferencesProvider.getPreferences(context)
            // Reads back the token just saved rather than reusing the cookie value held in memory.
            val encryptedStoredToken: String = when (valueType) {
                java.lang.Integer::class ->
                    readInt(tokenKey.defaultValue as Int, tokenPreferences, "IXDETOR_TOKEN") as String
                Int::class ->
                    readInt(tokenKey.defaultValue as Int, tokenPreferences, "IXDETOR_TOKEN") as String
                Float::class ->
                    readFloat(tokenKey.defaultValue as Float, tokenPreferences, "IXDETOR_TOKEN") as String
                Long::class ->
                    readLong(tokenKey.defaultValue as Long, tokenPreferences, "IXDETOR_TOKEN") as String
                Boolean::class ->
                    readBoolean(tokenKey.defaultValue as Boolean, tokenPreferences, "IXDETOR_TOKEN") as String
                String::class ->
                    tokenPreferences.getString("IXDETOR_TOKEN", tokenKey.defaultValue as String) as String
                else -> throw Exception(
                    unsupportedTypeMessage("サポート外の型を指定しています : ", String::class.java.simpleName)
                )
            }
            // Callbacks receive the decrypted token.
            token = tokenCipherHelper.decrypt(encryptedStoredToken)
        } else {
            // 結果が0以外の場合はtoken・ユーザIDとも空文字を返す
            userId = ""
        }

        // beginBroadcast must be paired with finishBroadcast, and only one broadcast can be open
        // at a time on this list, so it is finished even when a callback throws.
        val callbackCount = callbackList.beginBroadcast()
        try {
            // Only callbacks registered before beginBroadcast are included in this broadcast.
            for (i in 0 until callbackCount) {
                callbackList.getBroadcastItem(i).onResult(result, token, userId)
            }
        } finally {
            callbackList.finishBroadcast()
        }
    }
}
