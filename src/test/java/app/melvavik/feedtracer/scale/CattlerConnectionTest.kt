/*
 * Connects to Nordic UART stub scales under the CattlerLink profiles and checks the init commands,
 * their spacing on Robolectric's clock, the poll cadence, the weight lines, re-initialisation
 * after the scale falls silent, and the rejection messages. Write times are measured from the
 * scale's first write, so each assertion is independent of when connect began.
 */
package app.melvavik.feedtracer.scale

import app.melvavik.feedtracer.scale.stubs.NordicUartScale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CattlerConnectionTest : ScalePageTestBase() {
    /**
     * Moves the clock 10 ms per wait pass, because the init commands are spaced in clock time and
     * would never all be written while the clock stood still.
     */
    private fun connect(profile: String) =
        page.call("connect", """{"address":"$ADDRESS","profile":"$profile"}""", clockStepMs = 10)

    /** Clock times of the writes of [text], relative to the first write. */
    private fun NordicUartScale.timesOf(text: String) =
        written.filter { it.second == text }.map { it.first - written.first().first }

    @Test
    fun cattler405InitialisesPollsAndDeliversWeights() {
        val scale = NordicUartScale(ADDRESS).apply { weight = 1520 }
        assertTrue(connect("CATTLER_405_GENERALE").getBoolean("success"))
        assertEquals(listOf("M2010\n", "A9600\n", "Z6\n", "P\n"), scale.writes())
        // The first three init commands go out 180 ms apart.
        assertEquals(listOf(0L, 180L, 360L), scale.written.take(3).map { it.first - scale.written.first().first })
        scale.weight = 1525
        page.waitUntil(clockStepMs = 10) { scale.timesOf("P\n").size == 3 }
        assertEquals(listOf(740L, 1090L, 1440L), scale.timesOf("P\n"))
        page.waitUntil { page.events(lines).size == 3 }
        // The first poll is answered during connect with 1520; the two later polls see the weight
        // changed to 1525.
        assertEquals(listOf("1520", "1525", "1525"), lineTexts())
        assertEquals(listOf("connecting", "connected"), stateNames())
        val status = page.call("getStatus").getJSONObject("data")
        assertEquals("BLE", status.getString("transport"))
        assertEquals("CattlerLink 405 / Generale", status.getString("profileLabel"))
    }

    @Test
    fun theLegacyIdIsThe405Profile() {
        val scale = NordicUartScale(ADDRESS)
        // The legacy id starts with the same first command as the 405 profile, and the status
        // reports the 405 profile name.
        assertTrue(connect("cattler_digi").getBoolean("success"))
        assertEquals("M2010\n", scale.writes().first())
        assertEquals("CATTLER_405_GENERALE", page.call("getStatus").getJSONObject("data").getString("profile"))
    }

    @Test
    fun cattler907TakesOnlyAnsweredPollsAndReinitialisesThenFails() {
        val scale = NordicUartScale(ADDRESS, name = "CattlerLink 907").apply { weight = 800 }
        assertTrue(connect("CATTLER_907_DIGISTAR").getBoolean("success"))
        assertEquals(listOf("M8010\n", "A9600\n", "Z36\n", "P\n"), scale.writes())
        // This unasked line is not delivered: at the end only the two 800 poll answers are lines.
        scale.sendLine("999")
        page.waitUntil(clockStepMs = 10) { scale.timesOf("P\n").size == 2 }
        // answered at once, so the next poll waits the rest of the 335 ms interval
        assertEquals(335L, scale.timesOf("P\n").let { it[1] - it[0] })
        scale.silent = true
        // Clock steps of 100 ms let the unanswered polls time out until the connection state turns
        // to error.
        page.waitUntil(clockStepMs = 100) { "error" in stateNames() }
        assertEquals(listOf("800", "800"), lineTexts())
        // After silence the plug-in sends the init sequence a second time.
        assertEquals(2, scale.writes().count { it == "M8010\n" })
        val afterInit = scale.writes().lastIndexOf("Z36\n")
        // After the repeated init, three polls go unanswered before the error is raised.
        assertEquals(3, scale.writes().drop(afterInit).count { it == "P\n" })
        assertEquals(
            "A CattlerLink 907 parou de responder ao peso. Reconectando.",
            page.events(states).last().getString("error")
        )
    }

    @Test
    fun aDeviceWithoutNordicUartOrWithoutWeightsIsRejected() {
        NordicUartScale(ADDRESS, offersUart = false)
        val missing = connect("CATTLER_405_GENERALE")
        assertFalse(missing.getBoolean("success"))
        assertEquals(
            "O dispositivo não oferece o perfil CATTLER_405_GENERALE (Nordic UART).",
            missing.getJSONObject("error").getString("message")
        )
        // A scale that never answers leaves connect without a reply at 11.9 s of clock time, and
        // connect then times out within the next steps.
        NordicUartScale(ADDRESS).silent = true
        val callbackId = page.post("connect", """{"address":"$ADDRESS","profile":"CATTLER_405_GENERALE"}""")
        page.advance(11_900)
        assertTrue(page.messages(callbackId).isEmpty())
        val silent = page.reply(callbackId, clockStepMs = 100)
        assertEquals(
            "Tempo esgotado ao conectar pelo protocolo CATTLER_405_GENERALE.",
            silent.getJSONObject("error").getString("message")
        )
    }

    @Test
    fun sendWritesToRxAndDisconnectClosesTheGatt() {
        val scale = NordicUartScale(ADDRESS)
        connect("CATTLER_405_GENERALE")
        assertTrue(page.call("send", """{"message":"Z6\n"}""").getBoolean("success"))
        page.waitUntil { scale.writes().last() == "Z6\n" }
        page.call("disconnect")
        // disconnect closes the GATT connection on the stub.
        assertTrue(shadowOf(scale.gatt).isClosed)
        assertEquals("disconnected", stateNames().last())
        assertEquals("disconnected", page.call("getStatus").getJSONObject("data").getString("state"))
    }

    private companion object {
        const val ADDRESS = "C0:11:22:33:44:55"
    }
}
