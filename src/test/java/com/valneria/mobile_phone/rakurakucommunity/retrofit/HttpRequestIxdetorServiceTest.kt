/*
 * Runs HttpRequestIxdetorService against the account server from Servers: sign-up, sign-in in
 * plain and encrypted-token form, FCM registration and the error return codes. Each call builds a
 * fresh service on the application, and outcomes are read from status.returncode, where 0 is
 * success. The network test runs its calls inside Servers.unreachable, so they fail to connect.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit

import app.fragments.decrypt
import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.HttpRequestIxdetorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class HttpRequestIxdetorServiceTest {
    private val stub = Servers.account

    private fun service() = HttpRequestIxdetorService(RuntimeEnvironment.getApplication())

    @Test
    fun signUpThenSignInInBothForms() {
        val signUp = service().signUp("09011112222")!!
        assertEquals(0, signUp.status.returncode)
        val uid = signUp.result.uid
        val pwd = signUp.result.initialpwd
        // the same number again: the account already exists
        assertEquals(1, service().signUp("09011112222")!!.status.returncode)

        // Both sign-in forms accept the uid and initial password that sign-up returned.
        val plain = service().signIn(uid, pwd, "09011112222").responseResult!!
        assertEquals(0, plain.status.returncode)
        val encrypted = service().signInEncryptedToken(uid, pwd, "09011112222").responseResult!!
        assertEquals(0, encrypted.status.returncode)
        // In the encrypted form the cookie value differs from its decrypted text, so it is not
        // sent in clear.
        assertNotEquals(encrypted.result.cookie.value, encrypted.result.cookie.value.decrypt())

        assertEquals(0, service().fcmRegist(uid, pwd, "fcm-1").responseResult!!.status.returncode)
        // The registration id is recorded on the server under the uid.
        assertEquals("fcm-1", stub.registrationIdOf(uid))
    }

    @Test
    fun wrongPasswordOrNumberAndLockedAccount() {
        stub.addAccount("U1", "pw", "0801", false)
        stub.addAccount("U2", "pw", "0802", true)
        // A wrong password and a mismatched number both give 2101.
        assertEquals(2101, service().signIn("U1", "bad", "0801").responseResult!!.status.returncode)
        assertEquals(2101, service().signIn("U1", "pw", "0999").responseResult!!.status.returncode)
        // U2 was added with true and gets 2002 even with the right password and number.
        assertEquals(2002, service().signInEncryptedToken("U2", "pw", "0802").responseResult!!.status.returncode)
    }

    @Test
    fun networkFailure() {
        Servers.unreachable("rakucom.ixdetor.url") {
            val result = service().signIn("U1", "pw", "0801")
            // A failed connection is flagged as isNetworkError with a null responseResult, while
            // signUp returns null.
            assertTrue(result.isNetworkError)
            assertNull(result.responseResult)
            assertNull(service().signUp("0801"))
        }
    }
}
