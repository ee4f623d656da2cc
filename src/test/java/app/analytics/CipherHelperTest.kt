/*
 * Runs under Robolectric to check CipherHelper's round trip, its handling of empty input, and the
 * JWT claim reader.
 */
package app.analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CommunityApiStub
import util.AppUtils
import util.normalize

@RunWith(RobolectricTestRunner::class)
class CipherHelperTest {
    @Test
    fun roundTripAndEmptyInput() {
        val context = RuntimeEnvironment.getApplication()
        val encrypted = CipherHelper(context).encrypt("jwt-value")
        assertNotEquals("jwt-value", encrypted)
        // another instance reads it back with the stored key
        assertEquals("jwt-value", CipherHelper(context).decrypt(encrypted))
        // Empty input, null and text that was never encrypted all decrypt to an empty string
        // rather than throwing.
        assertEquals("", CipherHelper(context).decrypt(""))
        assertEquals("", CipherHelper(context).decrypt(null))
        assertEquals("", CipherHelper(context).decrypt("not encrypted"))
    }

    @Test
    fun jwtClaimReader() {
        // The second argument of jwtFor is expected back as the status claim, through both
        // getJwtStatus and normalize.
        assertEquals("1", AppUtils.getJwtStatus(CommunityApiStub.jwtFor("1001", "1")))
        assertEquals("0", CommunityApiStub.jwtFor("1002", "0").normalize())
        assertEquals("", AppUtils.getJwtStatus("eyJhbGciOiJub25lIn0.eyJzdWIiOiIxIn0."))
        // A string with no payload segment also yields an empty string.
        assertEquals("", AppUtils.getJwtStatus("garbage"))
    }
}
