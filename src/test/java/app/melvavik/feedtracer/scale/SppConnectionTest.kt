/*
 * Checks the feedtracer_digi profile over the SPP stub. It covers the PING handshake, line
 * delivery, a retry on a failed socket connect, the combined error listing each connection
 * attempt, send, a hang-up by the scale, cancellation by disconnect, and rejection of bad input
 * while an existing connection stays up. Every test gets a fresh stub scale on ADDRESS before it
 * runs.
 */
package app.melvavik.feedtracer.scale

import app.melvavik.feedtracer.scale.stubs.SppScale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SppConnectionTest : ScalePageTestBase() {
    private lateinit var scale: SppScale

    @Before
    fun startScale() {
        scale = SppScale(ADDRESS)
    }

    private fun connectOptions(address: String = ADDRESS, profile: String = "feedtracer_digi") =
        """{"address":"$address","profile":"$profile"}"""

    private fun rejection(reply: JSONObject): JSONObject {
        assertFalse(reply.toString(), reply.getBoolean("success"))
        return reply.getJSONObject("error")
    }

    @Test
    fun connectHandshakesThenDeliversEveryLine() {
        assertTrue(page.call("connect", connectOptions()).getBoolean("success"))
        // Connect writes PING first; the scale's PONG becomes the first delivered line.
        assertTrue(scale.received.startsWith("PING\r\n"))
        scale.weigh(1234, 1240)
        scale.sendLine("SEM_PESO")
        page.waitUntil { page.events(lines).size == 4 }
        assertEquals(listOf("PONG", "PESO=1234", "PESO=1240", "SEM_PESO"), lineTexts())
        assertTrue(page.events(lines).all { it.getDouble("receivedAt") > 0 })
        assertEquals(listOf("connecting", "connected"), stateNames())
        val status = page.call("getStatus").getJSONObject("data")
        assertEquals("SPP", status.getString("transport"))
        assertEquals("feedtracer_digi", status.getString("profile"))
        assertEquals("FEEDTRACER/DIGI", status.getString("profileLabel"))
        assertEquals("FeedTracer-Digistar", status.getString("deviceName"))
        assertEquals(ADDRESS, status.getString("address"))
    }

    @Test
    fun aFailedSocketConnectFallsBackToTheNextAttempt() {
        // The first socket connect fails, so success needs a second attempt.
        scale.failingConnects = 1
        assertTrue(page.call("connect", connectOptions()).getBoolean("success"))
        assertEquals(2, scale.connectAttempts)
    }

    @Test
    fun aScaleThatNeverAnswersIsRejectedAfterEveryAttempt() {
        scale.silent = true
        // Clock steps of 500 ms let each attempt's answer timeout expire; the message names all
        // three attempts.
        val error = rejection(page.call("connect", connectOptions(), clockStepMs = 500))
        assertEquals("ERR_DIGISTAR_CONNECT", error.getString("code"))
        val message = error.getString("message")
        listOf("SPP compatível por UUID", "SPP seguro por UUID", "SPP direto no canal 1").forEach {
            assertTrue(message, message.contains("$it: O Bluetooth abriu, mas o dispositivo não respondeu"))
        }
        assertEquals(3, scale.connectAttempts)
        assertEquals("error", page.call("getStatus").getJSONObject("data").getString("state"))
        assertEquals("error", stateNames().last())
    }

    @Test
    fun sendWritesToTheScaleAndNeedsAConnection() {
        // send without a connection is rejected.
        val error = rejection(page.call("send", """{"message":"TARA\r\n"}"""))
        assertEquals("ERR_DIGISTAR_SEND", error.getString("code"))
        page.call("connect", connectOptions())
        assertTrue(page.call("send", """{"message":"TARA\r\n"}""").getBoolean("success"))
        page.waitUntil { scale.received.endsWith("TARA\r\n") }
    }

    @Test
    fun theScaleClosingTheSocketEndsTheConnection() {
        page.call("connect", connectOptions())
        // The scale closing its socket ends the session without any call from the page.
        scale.hangUp()
        page.waitUntil { stateNames().last() == "disconnected" }
        assertEquals("disconnected", page.call("getStatus").getJSONObject("data").getString("state"))
    }

    @Test
    fun disconnectDuringAConnectCancelsIt() {
        scale.silent = true
        val connect = page.post("connect", connectOptions())
        // Waiting until PING arrives makes disconnect hit connect while it waits for the
        // handshake, so connect is rejected as cancelled.
        page.waitUntil { scale.received.contains("PING") }
        page.call("disconnect")
        val error = rejection(page.reply(connect))
        assertEquals("ERR_DIGISTAR_CONNECT", error.getString("code"))
        assertEquals("Conexão Bluetooth cancelada.", error.getString("message"))
    }

    @Test
    fun aBadAddressOrAnUnknownProfileIsRejectedWithoutDisconnecting() {
        page.call("connect", connectOptions())
        // A bad address and an unknown profile are both rejected without touching the live
        // connection: the states stay as they were and weights still arrive.
        val badAddress = rejection(page.call("connect", connectOptions(address = "not-an-address")))
        assertEquals("ERR_DIGISTAR_CONNECT", badAddress.getString("code"))
        val unknown = rejection(page.call("connect", connectOptions(profile = "OTHER_SCALE")))
        assertEquals("ERR_DIGISTAR_CONNECT", unknown.getString("code"))
        assertEquals(listOf("connecting", "connected"), stateNames())
        assertEquals("connected", page.call("getStatus").getJSONObject("data").getString("state"))
        scale.weigh(500)
        page.waitUntil { lineTexts().last() == "PESO=500" }
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
