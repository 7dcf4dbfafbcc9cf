/*
 * Drives KdsLicenseManager against a MockWebServer that each test owns and fills with one canned
 * reply per request. It checks how status codes and bodies turn into a LicenseError, a saved
 * licence or a LicenseState. Activation failures come back as LicenseException, while checkLicense
 * throws nothing here and reports only through state. Tests that check a saved licence seed it
 * first with saveLicence, because checkLicense sends no request when nothing is saved.
 */
package com.bellaria.ockds.license

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bellaria.ockds.saveLicence
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence rules, each answered by this test's own mock server. */
@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer().apply { start() }
    private val manager = KdsLicenseManager(app, { "kds-dev-1" }, { "Line 1" }, { server.url("/").toString().trimEnd('/') })
    /**
     * One day in milliseconds, used to set lastValidatedAtMillis back in time.
     */
    private val day = 24 * 60 * 60 * 1000L

    @After
    fun tearDown() = server.shutdown()

    /**
     * MockWebServer hands out queued replies in order, so each call to answer serves exactly one
     * request.
     */
    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun activationError(code: Int, body: String): LicenseException {
        answer(code, body)
        try {
            runBlocking { manager.activate("abcd") }
        } catch (e: LicenseException) {
            return e
        }
        fail("activation should fail")
        // fail always throws, but Kotlin sees its return type as Unit, so this throw lets the
        // function end without returning a LicenseException.
        throw AssertionError()
    }

    @Test
    fun activationStatusCodes() {
        // 404 means the key is unknown; 409 is split by the body's code, with an unreadable body
        // or any other code counted as a device mismatch; 403 with EXPIRED means expiry, and any
        // other 403 means revocation.
        assertEquals(LicenseError.INVALID_KEY, activationError(404, "").error)
        assertEquals(LicenseError.TYPE_MISMATCH, activationError(409, """{"code":"TYPE_MISMATCH"}""").error)
        assertEquals(LicenseError.DEVICE_MISMATCH, activationError(409, """{"code":"OTHER"}""").error)
        assertEquals(LicenseError.DEVICE_MISMATCH, activationError(409, "not json").error)
        assertEquals(LicenseError.EXPIRED, activationError(403, """{"code":"EXPIRED"}""").error)
        assertEquals(LicenseError.REVOKED, activationError(403, "{}").error)
        val server500 = activationError(500, "")
        assertEquals(LicenseError.SERVER, server500.error)
        // Any other status becomes SERVER, and the HTTP code is put into the message.
        assertEquals("Activation failed (HTTP 500)", server500.message)
        // None of the failed activations saved a licence or moved the state off its starting
        // Checking value.
        assertNull(manager.getSavedLicense())
        assertEquals(LicenseState.Checking, manager.state.value)
    }

    @Test
    fun activationSavesItsResult() {
        answer(200, """{"tenantId":"t1","dataSchema":"s","deviceType":"KDS","expiresAt":"2027-01-01T00:00:00Z",
            "features":{"kds":true,"pos":false},"storeId":"st-1","storeName":"Main St","lanSecret":"x"}""")
        // The key arrives padded and in lower case; it is trimmed and upper-cased before it is
        // sent and saved.
        val info = runBlocking { manager.activate("  abcd-efgh ") }
        assertEquals("ABCD-EFGH", info.keyCode)
        // expiresAt is parsed from its ISO string into epoch milliseconds.
        assertEquals(1798761600000L, info.expiresAtMillis)
        assertEquals(mapOf("kds" to true, "pos" to false), info.features)
        assertEquals(info, manager.getSavedLicense())
        assertEquals(LicenseState.Valid(info), manager.state.value)
        // The recorded request shows the path and the JSON fields sent, including the fixed device
        // id and the KDS device type.
        val sent = server.takeRequest()
        assertEquals("/device/activate", sent.path)
        val body = sent.body.readUtf8()
        assertTrue(body, body.contains("\"keyCode\":\"ABCD-EFGH\"") && body.contains("\"deviceId\":\"kds-dev-1\"") && body.contains("\"deviceType\":\"KDS\""))
    }

    @Test
    fun aValidAnswerUpdatesTheSavedLicence() {
        val saved = saveLicence(app, "old-store", lastValidatedAtMillis = 1L)
        answer(200, """{"valid":true,"deviceType":"KDS-2","storeId":"new-store","features":{"online":true}}""")
        runBlocking { manager.checkLicense() }
        val now = manager.getSavedLicense()!!
        assertEquals("KDS-2", now.deviceType)
        assertEquals("new-store", now.storeId)
        assertNull(now.storeName) // taken from the answer as it is
        // Fields the validation answer does not carry, such as terminalCode, keep their saved
        // values.
        assertEquals(saved.terminalCode, now.terminalCode)
        assertEquals(mapOf("online" to true), now.features)
        // The last validation time moves forward from the seeded value of 1.
        assertTrue(now.lastValidatedAtMillis > 1L)
        assertEquals(LicenseState.Valid(now), manager.state.value)
    }

    @Test
    fun eachRefusalCodeLocksWithItsReason() {
        saveLicence(app, "s")
        // One reply is queued per iteration, and each check must replace the previous Locked
        // reason; an empty code gets the generic reason.
        mapOf(
            "EXPIRED" to "This license has expired",
            "DEVICE_MISMATCH" to "Device registration mismatch",
            "TYPE_MISMATCH" to "This key is not a KDS license key",
            "REVOKED" to "This license has been revoked. Please contact your administrator",
            "" to "Unable to verify license",
        ).forEach { (code, reason) ->
            answer(200, """{"valid":false,"code":"$code"}""")
            runBlocking { manager.checkLicense() }
            assertEquals(LicenseState.Locked(reason), manager.state.value)
        }
    }

    @Test
    fun noUsableAnswerTakesTheExpiryThenGracePath() {
        val now = System.currentTimeMillis()
        // Worked: the licence was last validated two and a half days ago, so a 500 reply leaves 5
        // days in the grace state.
        val recent = saveLicence(app, "s", lastValidatedAtMillis = now - 2 * day - day / 2)
        answer(500, "")
        runBlocking { manager.checkLicense() }
        assertEquals(LicenseState.GracePeriod(recent, 5), manager.state.value)

        // A 200 whose body is not JSON takes the same path as a server error.
        answer(200, "not json")
        runBlocking { manager.checkLicense() }
        assertEquals(LicenseState.GracePeriod(recent, 5), manager.state.value)

        // A recent validation does not help an expired licence, because expiry is decided before
        // any grace.
        saveLicence(app, "s", lastValidatedAtMillis = now, expiresAtMillis = now - 1000)
        answer(503, "")
        runBlocking { manager.checkLicense() }
        assertEquals(LicenseState.Locked("This license has expired"), manager.state.value)

        saveLicence(app, "s", lastValidatedAtMillis = now - 7 * day)
        // With the server stopped the request cannot connect, and seven days since the last
        // validation is past the grace window, so the state locks with the network message.
        server.shutdown() // unreachable
        runBlocking { manager.checkLicense() }
        assertEquals(
            LicenseState.Locked("Server verification has failed for an extended period. Please check your network"),
            manager.state.value,
        )
    }

    @Test
    fun noSavedLicenceIsNotActivated() {
        runBlocking { manager.checkLicense() }
        assertEquals(LicenseState.NotActivated, manager.state.value)
        // With nothing saved, no request is made at all.
        assertEquals(0, server.requestCount)
    }
}
