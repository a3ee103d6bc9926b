/*
 * Checks the native Digi-Star BLE profile. Connect subscribes to the stream and status
 * notifications one descriptor at a time, then polls by writing the single byte 5 every 5 s of
 * clock time. Each answered poll becomes a WEIGHT/DISPLAY line. DigiStarNativeDecoder reads the
 * decimal places from the annunciator mask and returns null for displays that are not numbers.
 */
package app.melvavik.feedtracer.scale

import app.melvavik.feedtracer.scale.stubs.BleScale
import app.melvavik.feedtracer.scale.stubs.DigiStarNativeScale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DigiStarNativeTest : ScalePageTestBase() {
    /**
     * Posts without waiting, so each test chooses how the clock moves while connect is pending.
     */
    private fun connect() = page.post("connect", """{"address":"$ADDRESS","profile":"DIGISTAR_NATIVE_BLUETOOTH"}""")

    @Test
    fun connectSubscribesOneByOneThenPollsAndDeliversWeights() {
        val scale = DigiStarNativeScale(ADDRESS).apply { display = " 12345"; annunciators = 1 shl 11 }
        val callbackId = connect()
        assertTrue(page.reply(callbackId, clockStepMs = 10).getBoolean("success"))
        val (firstAt, first) = scale.descriptorWrites[0]
        assertEquals(listOf(DigiStarNativeScale.STREAM, DigiStarNativeScale.STATUS), scale.descriptorWrites.map { it.second })
        // The second subscription starts only once the first descriptor write has been answered.
        assertEquals(firstAt + BleScale.DESCRIPTOR_ANSWER_MS, scale.descriptorWrites[1].first)
        assertEquals(DigiStarNativeScale.STREAM, first)
        page.waitUntil { lineTexts().isNotEmpty() }
        // The display " 12345" with bit 11 set reads 123.45, and the line carries the display
        // trimmed.
        assertEquals(listOf("DIGISTAR_NATIVE_WEIGHT=123.45;DISPLAY=12345"), lineTexts())
        // Connect completes, and the first poll is written, once both descriptor writes have been
        // answered.
        val connectedAt = firstAt + 2 * BleScale.DESCRIPTOR_ANSWER_MS
        assertEquals(listOf(connectedAt to listOf<Byte>(5)), scale.written)
        // "LOBAT " produces no line, yet polling goes on every 5 s; the next display "   980" with
        // mask 0 gives 980.0.
        scale.display = "LOBAT "
        page.advance(5_000)
        scale.display = "   980"
        scale.annunciators = 0
        page.advance(5_000)
        page.waitUntil { lineTexts().size == 2 }
        assertEquals(listOf(connectedAt, connectedAt + 5_000, connectedAt + 10_000), scale.written.map { it.first })
        assertEquals("DIGISTAR_NATIVE_WEIGHT=980.0;DISPLAY=980", lineTexts().last())
        assertEquals(listOf("connecting", "connected"), stateNames())
    }

    @Test
    fun sendRequestsAWeightInsteadOfTheText() {
        val scale = DigiStarNativeScale(ADDRESS)
        page.reply(connect(), clockStepMs = 10)
        // send ignores the text and writes the poll byte instead, so two polls have been written.
        assertTrue(page.call("send", """{"message":"hello"}""").getBoolean("success"))
        page.waitUntil { scale.written.size == 2 }
        assertTrue(scale.written.all { it.second == listOf<Byte>(5) })
    }

    @Test
    fun aDeviceWithoutTheServiceOrWithoutFinishedSetUpIsRejected() {
        DigiStarNativeScale(ADDRESS, offersService = false)
        assertEquals(
            "O dispositivo não anuncia o serviço Bluetooth nativo Digi-Star/TMR.",
            page.reply(connect(), clockStepMs = 10).getJSONObject("error").getString("message")
        )
        DigiStarNativeScale(ADDRESS).answersDescriptorWrites = false
        val callbackId = connect()
        // No reply at 14.9 s of clock time; the connect fails at the 15 s limit.
        page.advance(14_900)
        assertTrue(page.messages(callbackId).isEmpty())
        assertEquals(
            "A Digi-Star não concluiu a conexão Bluetooth nativa em 15 segundos.",
            page.reply(callbackId, clockStepMs = 100).getJSONObject("error").getString("message")
        )
    }

    @Test
    fun decoderRules() {
        val decoder = DigiStarNativeDecoder()
        val frames = DigiStarNativeScale.frames("123456", 1 shl 21)
        // The decoder buffers partial input: the first 8 bytes give nothing, and the rest
        // completes the weight.
        assertNull(decoder.accept(frames.copyOf(8)))
        assertEquals(DigiStarNativeWeight(123.456, "123456"), decoder.accept(frames.copyOfRange(8, frames.size)))
        fun decode(display: String, mask: Int) = DigiStarNativeDecoder().accept(DigiStarNativeScale.frames(display, mask))?.value
        // The mask sets the decimal places: bit 1 gives one, bit 11 gives two, bit 21 gives three,
        // and 0 gives none.
        assertEquals(12345.6, decode("123456", 1 shl 1)!!, 0.0)
        assertEquals(1234.56, decode("123456", 1 shl 11)!!, 0.0)
        assertEquals(-12.345, decode("-12345", 1 shl 21)!!, 0.0)
        assertEquals(12.34, decode("  1234", 1 shl 11)!!, 0.0)
        assertEquals(123456.0, decode("123456", 0)!!, 0.0)
        // A display with letters decodes to null.
        assertNull(decode("12A456", 0))
        assertNull(decode("OVRCAP", 0))
    }

    private companion object {
        const val ADDRESS = "E0:11:22:33:44:55"
    }
}
