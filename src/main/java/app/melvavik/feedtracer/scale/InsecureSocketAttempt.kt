/*
 * A socket factory that, when invoked, creates an insecure RFCOMM socket on the shared SPP UUID.
 */
package app.melvavik.feedtracer.scale

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

internal class InsecureSocketAttempt(
    private val device: BluetoothDevice,
) : () -> BluetoothSocket {
    override fun invoke(): BluetoothSocket =
        device.createInsecureRfcommSocketToServiceRecord(FeedTracerScalePlugin.SPP_UUID)
}
