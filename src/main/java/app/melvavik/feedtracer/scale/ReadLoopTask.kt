package app.melvavik.feedtracer.scale

import android.bluetooth.BluetoothSocket
import java.io.BufferedInputStream

// Background task that hands an open socket and its input stream back to the plugin.
class ReadLoopTask(
    val plugin: FeedTracerScalePlugin,
    val socket: BluetoothSocket,
    val sessionId: Long,
    val input: BufferedInputStream,
    val label: String,
) : Runnable {
    /**
     * Runs the plugin's session loop on whatever thread executes this task, using the values
     * captured at construction.
     */
    override fun run() {
        plugin.readLoop(socket, sessionId, input, label)
    }
}
