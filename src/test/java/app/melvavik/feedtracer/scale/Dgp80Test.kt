/*
 * Checks the DGP80 profile over both transports. Over BLE it goes through the Nordic UART stub,
 * and over SPP it uses the classic stub, which it falls back to when BLE fails on a dual-mode
 * device. Binary weight frames become JSON telemetry lines with a running sequence number. Text
 * lines are passed on only when Dgp80Protocol.accepts allows them. The frame and acceptance rules
 * are also tested directly on Dgp80Protocol without a connection.
 */
package app.melvavik.feedtracer.scale

import android.bluetooth.BluetoothDevice
import app.melvavik.feedtracer.scale.stubs.Dgp80Messages
import app.melvavik.feedtracer.scale.stubs.NordicUartScale
import app.melvavik.feedtracer.scale.stubs.SppScale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Dgp80Test : ScalePageTestBase() {
    /**
     * Steps the clock 10 ms per wait pass while connect is pending.
     */
    private fun connect() = page.call("connect", """{"address":"$ADDRESS","profile":"DGP80"}""", clockStepMs = 10)

    /**
     * Waits for at least count line events and parses every line text as JSON; calling it again
     * with the same count returns the same lines.
     */
    private fun received(count: Int): List<JSONObject> {
        page.waitUntil { page.events(lines).size >= count }
        return lineTexts().map(::JSONObject)
    }

    private fun transport() = page.call("getStatus").getJSONObject("data").getString("transport")

    @Test
    fun bleFramesBecomeTelemetryAndOnlyAcceptedLinesPass() {
        val scale = NordicUartScale(ADDRESS, name = "FeedTracer-DGP80-BLE")
        assertTrue(connect().getBoolean("success"))
        assertEquals("BLE", transport())
        // Two frames in one write become two telemetry lines: the weight "01234" gives 1234.0,
        // "00-15" gives -15.0, and their seq values are 1 and 2.
        scale.send(Dgp80Messages.frame("007", "01234") + Dgp80Messages.frame("012", "00-15"))
        scale.sendLine(Dgp80Messages.line("pong"))
        scale.sendLine(Dgp80Messages.line("info"))
        // Of these three lines only pong and the state with available false reach the page; the
        // info line without fields is dropped.
        scale.sendLine(Dgp80Messages.line("state", "available" to false))
        val telemetry = received(4)
        assertEquals(listOf("telemetry", "telemetry", "pong", "state"), telemetry.map { it.getString("type") })
        assertEquals(listOf("007", "012"), telemetry.take(2).map { it.getString("tag") })
        assertEquals(listOf(1234.0, -15.0), telemetry.take(2).map { it.getDouble("weight") })
        assertEquals(listOf(1, 2), telemetry.take(2).map { it.getInt("seq") })
        assertEquals("kg", telemetry.first().getString("unit"))
        assertTrue(page.call("send", """{"message":"TARE\n"}""").getBoolean("success"))
        page.waitUntil { scale.writes().lastOrNull() == "TARE\n" }
    }

    @Test
    fun aClassicOnlyDeviceReadsFramesOverSpp() {
        val scale = SppScale(ADDRESS, name = null)
        assertTrue(connect().getBoolean("success"))
        assertEquals("SPP", transport())
        assertEquals("FeedTracer-DGP80", page.call("getStatus").getJSONObject("data").getString("deviceName"))
        scale.send(Dgp80Messages.frame("100", "00500"))
        scale.sendLine(Dgp80Messages.line("info"))
        scale.sendLine(Dgp80Messages.line("pong"))
        assertEquals(listOf("telemetry", "pong"), received(2).map { it.getString("type") })
        assertEquals(500.0, received(2).first().getDouble("weight"), 0.0)
        // Unlike the feedtracer_digi profile, DGP80 over SPP sends no PING handshake.
        assertFalse(scale.received.contains("PING"))
        assertTrue(page.call("send", """{"message":"TARE\n"}""").getBoolean("success"))
        page.waitUntil { scale.received.endsWith("TARE\n") }
    }

    @Test
    fun aDualDeviceWhoseBleFailsFallsBackToSpp() {
        // BLE connects fail on this dual-mode address, so connect succeeds only through the SPP
        // stub on the same address.
        NordicUartScale(ADDRESS, type = BluetoothDevice.DEVICE_TYPE_DUAL).refusesConnections = true
        val scale = SppScale(ADDRESS, type = BluetoothDevice.DEVICE_TYPE_DUAL)
        assertTrue(connect().getBoolean("success"))
        assertEquals("SPP", transport())
        scale.send(Dgp80Messages.frame("001", "00042"))
        assertEquals(42.0, received(1).single().getDouble("weight"), 0.0)
    }

    @Test
    fun binaryFrameRules() {
        fun parse(bytes: ByteArray) = Dgp80Protocol.parseBinaryFrame(bytes)
        val good = Dgp80Messages.frame("123", "04567")
        assertEquals(Dgp80BinaryFrame("123", "04567", 4567.0), parse(good))
        // Each of these changes makes the parser reject the frame: a different first byte, a
        // different byte 4, a non-digit tag, a non-numeric weight, or a frame cut to 10 bytes.
        assertNull(parse(good.copyOf().also { it[0] = 0x8B.toByte() }))
        assertNull(parse(good.copyOf().also { it[4] = ';'.code.toByte() }))
        assertNull(parse(Dgp80Messages.frame("12A", "04567")))
        assertNull(parse(Dgp80Messages.frame("123", "4x567")))
        assertNull(parse(good.copyOf(10)))
        // A comma counts as the decimal point, and leading spaces before a sign are allowed:
        // "-12,5" gives -12.5 and "  -12" gives -12.0.
        assertEquals(-12.5, parse(Dgp80Messages.frame("123", "-12,5"))!!.weight, 0.0)
        assertEquals(-12.0, parse(Dgp80Messages.frame("123", "  -12"))!!.weight, 0.0)
        val telemetry = Dgp80Protocol.telemetryJson(parse(good)!!, 9)
        assertTrue(Dgp80Protocol.accepts(telemetry))
        // Telemetry is accepted only with the unit kg.
        assertFalse(Dgp80Protocol.accepts(telemetry.replace("\"kg\"", "\"lb\"")))
        assertTrue(Dgp80Protocol.accepts(Dgp80Messages.line("info", "firmware" to "1.4")))
        // A state line with available true is rejected.
        assertFalse(Dgp80Protocol.accepts(Dgp80Messages.line("state", "available" to true)))
    }

    private companion object {
        const val ADDRESS = "D0:11:22:33:44:55"
    }
}
