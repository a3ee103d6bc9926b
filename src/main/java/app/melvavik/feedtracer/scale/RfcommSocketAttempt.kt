/*
 * A socket factory that, when invoked, creates a secure RFCOMM socket on the shared SPP UUID.
 */
package app.melvavik.feedtracer.scale

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

internal class RfcommSocketAttempt(
    private val device: BluetoothDevice,
) : () -> BluetoothSocket {
    override fun invoke(): BluetoothSocket =
        device.createRfcommSocketToServiceRecord(FeedTracerScalePlugin.SPP_UUID)
}
