/*
 * Splits a scale byte stream into 0x8A-led binary frames, which become telemetry JSON with a
 * rising sequence, and newline-ended text lines, which are passed on as they are. Partial frames,
 * partial lines and the sequence persist between append calls, so data split across payloads still
 * joins.
 */
package app.melvavik.feedtracer.scale

class Dgp80StreamDecoder(private val lineCapacity: Int = 2048) {
    private val frame = ByteArray(Dgp80Protocol.DGP80_FRAME_SIZE)
    private var frameLength = 0
    private val line = StringBuilder()
    private var discardingLine = false
    private var sequence = 0L

    @Synchronized
    fun clear() {
        frameLength = 0
        line.setLength(0)
        discardingLine = false
        sequence = 0L
    }

    @Synchronized
    fun append(payload: ByteArray): List<String> {
        val output = mutableListOf<String>()
        payload.forEach { byte ->
            val value = byte.toUByte().toInt()
            // Inside a frame, a start byte restarts it. After 11 bytes a copy is parsed, since the
            // buffer is reused, and an invalid frame is dropped without using a sequence number.
            if (frameLength > 0) {
                if (value == Dgp80Protocol.DGP80_START_BYTE) {
                    frame[0] = byte
                    frameLength = 1
                    return@forEach
                }
                frame[frameLength++] = byte
                if (frameLength < frame.size) return@forEach
                frameLength = 0
                Dgp80Protocol.parseBinaryFrame(frame.copyOf())?.let { telemetry ->
                    sequence = if (sequence == Long.MAX_VALUE) 1 else sequence + 1
                    output += Dgp80Protocol.telemetryJson(telemetry, sequence)
                }
                return@forEach
            }

            if (value == Dgp80Protocol.DGP80_START_BYTE) {
                line.setLength(0)
                discardingLine = false
                frame[0] = byte
                frameLength = 1
            } else if (value == 0x0A) {
                if (!discardingLine && line.isNotBlank()) output += line.toString().removeSuffix("\r")
                line.setLength(0)
                discardingLine = false
            } else if (!discardingLine) {
                // A line longer than lineCapacity is dropped up to its newline.
                if (line.length >= lineCapacity) {
                    line.setLength(0)
                    discardingLine = true
                } else {
                    line.append(value.toChar())
                }
            }
        }
        return output
    }
}
