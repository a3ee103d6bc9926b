// Stand-in plumbing for classic Bluetooth (not part of the plug-in): Robolectric shadows that hand
// each RFCOMM socket the plug-in connects to the SPP scale stand-in registered for its device.
package app.melvavik.feedtracer.scale.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

/** Robolectric hands out one socket without a device for every secure RFCOMM request: this gives each its device. */
@Implements(BluetoothDevice::class)
class ScaleDeviceShadow : ShadowBluetoothDevice() {
    @RealObject private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        device.createInsecureRfcommSocketToServiceRecord(uuid)
}

@Implements(BluetoothSocket::class)
class ScaleSocketShadow : ShadowBluetoothSocket() {
    @RealObject private lateinit var socket: BluetoothSocket
    private var session: SppScale.Session? = null

    @Implementation
    override fun connect() {
        val scale = ScaleBluetooth.scaleAt(socket.remoteDevice?.address) as? SppScale
            ?: throw IOException("no SPP scale at ${socket.remoteDevice?.address}")
        session = scale.open(this)
        super.connect()
    }

    @Implementation
    override fun close() {
        super.close()
        session?.close()
    }
}
