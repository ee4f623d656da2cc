/*
 * Runs HttpRequestService against the community server from Servers: the update check, the update
 * notes, FCM token upkeep, maintenance, the dummy JWT and the migration info. Each call makes a
 * fresh service on the application, and JWTs come from CommunityApiStub.jwtFor(user, claim).
 * Results arrive wrapped in an object that holds either the parsed info or a network-error flag.
 */
package com.valneria.mobile_phone.rakurakucommunity.retrofit

import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.HttpRequestService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CommunityApiStub
import testing.Servers

@RunWith(RobolectricTestRunner::class)
class HttpRequestServiceTest {
    private val stub = Servers.community

    private fun service() = HttpRequestService(RuntimeEnvironment.getApplication())

    @Test
    fun updateCheckComparesWithTheMinimumSupportedVersion() {
        // 59000 is below the server's 60100, so needsUpdate is true and latestVersionCode is
        // 60100.
        val old = service().requestNeedAppUpdate(59000)
        assertTrue(old.needUpdateInfo!!.needsUpdate)
        assertEquals(60100, old.needUpdateInfo!!.latestVersionCode)
        // A version equal to the latest needs no update.
        assertFalse(service().requestNeedAppUpdate(60100).needUpdateInfo!!.needsUpdate)
    }

    @Test
    fun updateNotesAreTheVersionsNewerThanTheGivenOne() {
        val info = service().requestAppUpdateInfo(59000).updateInfo!!
        // From 59000 the notes cover 60000 and 60100 in ascending order, and one of them asks for
        // consent again.
        assertEquals(listOf(60000, 60100), info.updateVersionInfoList.map { it.versionCode })
        assertTrue(info.needsReAgree)
        assertFalse(service().requestAppUpdateInfo(60000).updateInfo!!.updateVersionInfoList.isEmpty())
        // 60000 still gets the 60100 note; at 60100 the list is empty.
        assertTrue(service().requestAppUpdateInfo(60100).updateInfo!!.updateVersionInfoList.isEmpty())
    }

    @Test
    fun fcmTokenIsRecordedAndRemovedForTheJwtsUser() {
        // The token is added to and removed from the set for user 1002, the user named in the JWT.
        val jwt = CommunityApiStub.jwtFor("1002", "0")
        service().updateFcmToken(jwt, "token-a")
        assertEquals(setOf("token-a"), stub.tokensOf("1002"))
        service().deleteFcmToken(jwt, "token-a")
        assertTrue(stub.tokensOf("1002").isEmpty())
        // a null token logs the user out instead
        assertTrue(service().deleteUserFcmToken(jwt))
        // For an unknown user the call returns false.
        assertFalse(service().deleteUserFcmToken(CommunityApiStub.jwtFor("nobody", "0"), null))
    }

    @Test
    fun maintenanceDummyJwtAndMigrationInfo() {
        assertFalse(service().isMaintenance())
        stub.setMaintenance(true)
        // The finally resets the shared server, so maintenance does not carry over into later
        // tests.
        try { assertTrue(service().isMaintenance()) } finally { stub.setMaintenance(false) }
        // The dummy JWT equals the one for user "0" with claim "0".
        assertEquals(CommunityApiStub.jwtFor("0", "0"), service().getDummyJwt())
        assertEquals("U1001", service().easyInfoFromFcnt(CommunityApiStub.jwtFor("1001", "1")).uid)
    }

    @Test
    fun refusedConnectionIsANetworkError() {
        Servers.unreachable("rakucom.api.url") {
            // With the API host unreachable, both calls report isNetworkError and carry no info.
            val result = service().requestNeedAppUpdate(60100)
            assertTrue(result.isNetworkError)
            assertNull(result.needUpdateInfo)
            assertTrue(service().requestAppUpdateInfo(60100).isNetworkError)
        }
    }
}
