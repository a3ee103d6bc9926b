// Stand-in for a scale on classic Bluetooth (SPP), not part of the plug-in: it plays the device
// behind the plug-in's RFCOMM socket through Robolectric's socket shadow, answering "PING" with
// "PONG" and sending the weights, lines and bytes that the run gives it.
package app.melvavik.feedtracer.scale.stubs

import android.bluetooth.BluetoothDevice
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowBluetoothSocket

class SppScale(
    address: String,
    name: String? = "FeedTracer-Digistar",
    type: Int = BluetoothDevice.DEVICE_TYPE_CLASSIC,
) {
    val device: BluetoothDevice = ScaleBluetooth.device(address, name, type, bonded = true)

    /** How many of the next socket connects fail. */
    @Volatile var failingConnects = 0

    /** A silent scale reads what it is sent and answers nothing. */
    @Volatile var silent = false

    @Volatile var connectAttempts = 0
        private set

    /** Everything the plug-in has written to the scale. */
    val received = StringBuffer()

    @Volatile private var session: Session? = null

    init {
        ScaleBluetooth.register(address, this)
    }

    fun weigh(vararg weights: Number) = weights.forEach { sendLine("PESO=$it") }

    fun sendLine(line: String) = send("$line\r\n".toByteArray(Charsets.US_ASCII))

    fun send(bytes: ByteArray) {
        checkNotNull(session) { "no socket is connected" }.outgoing.put(bytes)
    }

    /** The scale closes the connection: the plug-in's reads end. */
    fun hangUp() {
        session?.close()
    }

    internal fun open(socket: ShadowBluetoothSocket): Session {
        connectAttempts++
        if (failingConnects > 0) {
            failingConnects--
            throw IOException("the scale refused the connection")
        }
        return Session(socket).also {
            session = it
            it.start()
        }
    }

    /**
     * One connection. Its own thread does all reading and writing, so the pipes behind the socket
     * stay alive exactly as long as the connection does.
     */
    inner class Session(private val socket: ShadowBluetoothSocket) : Thread("spp-scale") {
        val outgoing = LinkedBlockingQueue<ByteArray>()
        @Volatile private var open = true
        private val line = StringBuilder()

        init {
            isDaemon = true
        }

        fun close() {
            open = false
        }

        override fun run() {
            val fromPlugin = socket.outputStreamSink
            val toPlugin = socket.inputStreamFeeder
            try {
                while (open) {
                    while (fromPlugin.available() > 0) receive(fromPlugin.read(), toPlugin)
                    outgoing.poll(10, TimeUnit.MILLISECONDS)?.let { toPlugin.write(it); toPlugin.flush() }
                }
            } finally {
                toPlugin.close()
            }
        }

        private fun receive(value: Int, toPlugin: OutputStream) {
            received.append(value.toChar())
            if (value != '\n'.code) {
                line.append(value.toChar())
                return
            }
            val command = line.toString().trim()
            line.setLength(0)
            if (command == "PING" && !silent) toPlugin.write("PONG\r\n".toByteArray(Charsets.US_ASCII))
        }
    }
}
