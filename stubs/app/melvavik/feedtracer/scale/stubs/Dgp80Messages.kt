// What a DGP80 scale sends (stand-in, not part of the plug-in), built from the tag and weight the
// run gives: 11-byte binary frames and JSON lines of its FT-DGP80/1 protocol. NordicUartScale sends
// them over BLE, SppScale through the socket.
package app.melvavik.feedtracer.scale.stubs

import org.json.JSONObject

object Dgp80Messages {
    /** 0x8A, a 3-digit tag, ',', a 5-character weight, '\n'. */
    fun frame(tag: String, weight: String): ByteArray =
        byteArrayOf(0x8A.toByte()) + "$tag,$weight\n".toByteArray(Charsets.US_ASCII)

    /** A JSON line of the protocol: its protocol and source values, the type and the given fields. */
    fun line(type: String, vararg fields: Pair<String, Any>): String =
        JSONObject(mapOf("protocol" to "FT-DGP80/1", "source" to "DGP80", "type" to type) + fields).toString()
}
