/*
 * Checks JSON lines against the FT-DGP80/1 format and turns 11-byte binary scale frames into
 * telemetry lines of that format. parseBinaryFrame checks the fixed frame layout and reads its
 * weight text with parseWeight. telemetryJson then wraps the frame, and with a non-negative
 * sequence its output passes accepts.
 */
package app.melvavik.feedtracer.scale

import org.json.JSONObject

object Dgp80Protocol {
    const val DGP80_START_BYTE = 0x8A
    /**
     * Frame layout: start byte, three tag digits, a comma, five weight characters and a newline.
     */
    const val DGP80_FRAME_SIZE = 11

    private const val PROTOCOL = "FT-DGP80/1"
    private const val SOURCE = "DGP80"
    private const val UNIT = "kg"

    private val binaryTagPattern = Regex("[0-9]{3}")
    private val legacyTagPattern = Regex("[0-9]{1,2}")
    private val weightPattern = Regex("[+-]?[0-9]+(?:\\.[0-9]+)?")
    // A sign behind zero or space padding, as in "00-12" or "  -12".
    private val embeddedSignPattern = Regex("[ 0]*([+-])[ 0]*([0-9]+(?:\\.[0-9]+)?)")

    /**
     * Any parse error, such as a line that is not JSON, gives false; a state message passes only
     * when it reports available as false.
     */
    fun accepts(line: String): Boolean = runCatching {
        val value = JSONObject(line)
        value.opt("protocol") == PROTOCOL &&
            value.opt("source") == SOURCE &&
            when (value.opt("type")) {
                "pong" -> true
                "state" -> value.opt("available") == false
                "info" -> (value.opt("firmware") as? String)?.isNotBlank() == true
                "telemetry" -> {
                    // seq and ageMs must be non-negative whole numbers and weight a finite number;
                    // the tag is checked only when tagPresent is true, and must be one to three
                    // digits.
                    value.isUnsignedInteger("seq") &&
                        value.isUnsignedInteger("ageMs") &&
                        (value.opt("weight") as? Number)?.toDouble()
                            ?.let { !it.isInfinite() && !it.isNaN() } == true &&
                        value.opt("weightRaw") is String &&
                        value.opt("unit") == UNIT &&
                        value.opt("gross") == true &&
                        value.opt("tagPresent") is Boolean &&
                        (value.opt("tagPresent") == false ||
                            (value.opt("tag") as? String)?.isSupportedTag() == true)
                }
                else -> false
            }
    }.getOrDefault(false)

    /**
     * Returns null when the length, start byte, comma, newline, tag or weight text doesn't fit.
     */
    fun parseBinaryFrame(payload: ByteArray): Dgp80BinaryFrame? {
        if (payload.size != DGP80_FRAME_SIZE) return null
        if (payload[0].toUByte().toInt() != DGP80_START_BYTE) return null
        if (payload[4] != ','.code.toByte() || payload[10] != '\n'.code.toByte()) return null

        val tag = String(payload, 1, 3, Charsets.US_ASCII)
        if (!binaryTagPattern.matches(tag)) return null
        val weightRaw = String(payload, 5, 5, Charsets.US_ASCII)
        val weight = parseWeight(weightRaw) ?: return null
        return Dgp80BinaryFrame(tag, weightRaw, weight)
    }

    fun telemetryJson(frame: Dgp80BinaryFrame, sequence: Long): String = JSONObject()
        .put("protocol", PROTOCOL)
        .put("source", SOURCE)
        .put("type", "telemetry")
        .put("weight", frame.weight)
        .put("weightRaw", frame.weightRaw)
        .put("seq", sequence)
        .put("ageMs", 0)
        .put("unit", UNIT)
        .put("gross", true)
        .put("tagPresent", true)
        .put("tag", frame.tagRaw)
        .toString()

    private fun parseWeight(raw: String): Double? {
        // A comma counts as the decimal point and a padded sign moves to the front: "00-12" and
        // "-0012" become "-12", and "12,50" becomes "12.50"; unsigned padded text such as "  123"
        // then fails weightPattern.
        val normalized = raw.replace(',', '.').let { value ->
            embeddedSignPattern.matchEntire(value)?.let { match ->
                "${match.groupValues[1]}${match.groupValues[2]}"
            } ?: value
        }
        if (!weightPattern.matches(normalized)) return null
        return normalized.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    private fun String.isSupportedTag(): Boolean = matches(binaryTagPattern) || matches(legacyTagPattern)

    /**
     * 3.0 counts as whole; 3.5, -1, NaN and non-numbers fail.
     */
    private fun JSONObject.isUnsignedInteger(name: String): Boolean =
        (opt(name) as? Number)?.toDouble()?.let { value ->
            !value.isNaN() && !value.isInfinite() && value >= 0.0 && value % 1.0 == 0.0
        } ?: false
}
