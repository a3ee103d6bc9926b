package app.melvavik.feedtracer.scale

/**
 * Decoder for the native Digi-Star display stream, made of display frames and annunciator frames.
 */
class DigiStarNativeDecoder {
    private val stream = StringBuilder()
    private var annunciatorOnMask = 0

    @Synchronized
    fun reset() {
        stream.setLength(0)
        annunciatorOnMask = 0
    }

    @Synchronized
    fun accept(payload: ByteArray?): DigiStarNativeWeight? {
        if (payload == null || payload.isEmpty()) return null
        stream.append(payload.toString(Charsets.ISO_8859_1))
        trimNoise()
        var result: DigiStarNativeWeight? = null
        while (true) {
            val displayIndex = stream.indexOf(DISPLAY_PREFIX)
            val annunciatorIndex = stream.indexOf(ANNUNCIATOR_PREFIX)
            if (annunciatorIndex >= 0 && (displayIndex < 0 || annunciatorIndex < displayIndex)) {
                val start = annunciatorIndex + 3
                val end = annunciatorIndex + 9
                if (stream.length < end) break
                annunciatorOnMask = threeByteMask(stream.substring(start, end), 3)
                stream.delete(0, end)
                continue
            }
            if (displayIndex >= 0) {
                val start = displayIndex + 6
                val end = displayIndex + 12
                if (stream.length < end) break
                val displayField = stream.substring(start, end)
                var currentAnnunciators = annunciatorOnMask
                // If an annunciator frame follows and has fully arrived, use it while decoding this display frame.
                val followingAnnunciatorIndex = stream.indexOf(ANNUNCIATOR_PREFIX, end)
                if (followingAnnunciatorIndex >= 0 && stream.length >= followingAnnunciatorIndex + 9) {
                    currentAnnunciators = threeByteMask(
                        stream.substring(followingAnnunciatorIndex + 3, followingAnnunciatorIndex + 9),
                        3,
                    )
                }
                stream.delete(0, end)
                decodeDisplay(displayField, currentAnnunciators)?.let { result = it }
                continue
            }
            break
        }
        trimNoise()
        return result
    }

    private fun trimNoise() {
        if (stream.length <= MAX_BUFFER) return
        // Keep the last display frame, or a short tail in case a prefix was split across payloads.
        val keepFrom = stream.lastIndexOf(DISPLAY_PREFIX).takeIf { it >= 0 } ?: (stream.length - 32)
        stream.delete(0, keepFrom.coerceAtLeast(0))
    }

    companion object {
        // Each frame starts with a 6-character prefix: a display frame carries the 6 display
        // characters after it, an annunciator frame a 3-byte mask.
        private const val DISPLAY_PREFIX = "@DISP:"
        private const val ANNUNCIATOR_PREFIX = "@ANNC:"
        private const val DISPLAY_WIDTH = 6
        private const val ANNUNCIATOR_WIDTH = 6
        private const val MAX_BUFFER = 512
        // Annunciator bits that mark the decimal point position.
        private const val PERIOD_56 = 1 shl 1
        private const val PERIOD_45 = 1 shl 11
        private const val PERIOD_34 = 1 shl 21
        private val NUMBER = "^[+-]?\\d+(?:\\.\\d+)?$".toRegex()

        private fun threeByteMask(bytes: String, offset: Int): Int {
            if (bytes.length < offset + 3) return 0
            return ((bytes[offset].code and 0xFF) shl 16) or
                ((bytes[offset + 1].code and 0xFF) shl 8) or
                (bytes[offset + 2].code and 0xFF)
        }

        internal fun decodeDisplay(field: String, mask: Int): DigiStarNativeWeight? {
            val compact = field.replace(" ", "").trim()
            if (compact.isEmpty()) return null
            // Status messages carry no weight.
            if (compact.equals("LOBAT", ignoreCase = true) ||
                compact.equals("+RANGE", ignoreCase = true) ||
                compact.equals("-RANGE", ignoreCase = true) ||
                compact.equals("OVRCAP", ignoreCase = true)
            ) return null
            val numeric = addDecimalPoint(field, compact, mask)
            if (!numeric.matches(NUMBER)) return null
            val value = numeric.toDoubleOrNull() ?: return null
            return DigiStarNativeWeight(value = value, display = field.replace("", ""))
        }

        private fun addDecimalPoint(field: String, compact: String, mask: Int): String {
            if (compact.contains('.') || compact.contains(',')) return compact.replace(',', '.')
            val pointIndex = when {
                mask and PERIOD_34 != 0 -> 3
                mask and PERIOD_45 != 0 -> 4
                mask and PERIOD_56 != 0 -> 5
                else -> -1
            }
            if (pointIndex <= 0 || pointIndex >= field.length) return compact
            // The annunciator lights a place on the display itself, so the field is split there
            // before its blanks are dropped.
            val whole = field.substring(0, pointIndex).replace(" ", "").trim()
            val fraction = field.substring(pointIndex).replace(" ", "").trim()
            if (whole.none { it.isDigit() } || fraction.isEmpty()) return compact
            return "$whole.$fraction"
        }
    }
}
