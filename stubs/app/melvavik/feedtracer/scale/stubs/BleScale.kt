// Stand-in base for the BLE scales (not part of the plug-in): it plays a device through
// Robolectric's BluetoothDevice and BluetoothGatt shadows. When the plug-in opens a GATT client it
// offers the scale's services, answers the connection, discovery and descriptor writes through the
// plug-in's own BluetoothGattCallback, and hands each characteristic write to the scale. Like a
// real Bluetooth stack, it answers later on the main looper, never inside the plug-in's call.
package app.melvavik.feedtracer.scale.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

abstract class BleScale(address: String, name: String?, type: Int) {
    val device: BluetoothDevice = ScaleBluetooth.device(address, name, type)
    private val main = Handler(Looper.getMainLooper())
    private var plugin: BluetoothGattCallback? = null

    /** The plug-in's latest GATT client for this device. */
    var gatt: BluetoothGatt? = null
        private set

    /** A scale that refuses connections answers them with a GATT error. */
    var refusesConnections = false

    /** A scale that never finishes its set-up leaves descriptor writes unanswered. */
    var answersDescriptorWrites = true

    /** Each descriptor write, as the Robolectric clock time and the characteristic it subscribes to. */
    val descriptorWrites = mutableListOf<Pair<Long, UUID>>()

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> attach(gatt) }
    }

    /** The scale's GATT services, made anew for each connection. */
    protected abstract fun services(): List<BluetoothGattService>

    /** The plug-in wrote [value] to [characteristic]. */
    protected abstract fun onWrite(characteristic: UUID, value: ByteArray)

    /** Sends a notification (or indication) of [characteristic] with [value] to the plug-in. */
    fun notify(characteristic: UUID, value: ByteArray) {
        main.post {
            val target = gatt?.services.orEmpty().firstNotNullOfOrNull { it.getCharacteristic(characteristic) }
                ?: error("the scale has no characteristic $characteristic")
            plugin?.onCharacteristicChanged(gatt!!, target, value)
        }
    }

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        this.gatt = gatt
        plugin = shadow.gattCallback
        services().forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.forEach(shadow::allowCharacteristicNotification)
        }
        shadow.gattCallback = Relay(plugin!!)
        main.post {
            if (refusesConnections) {
                plugin?.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_DISCONNECTED)
            } else {
                shadow.notifyConnection(device.address)
            }
        }
    }

    /** Passes the shadow's answers on to the plug-in later, and keeps its writes for the scale. */
    private inner class Relay(private val target: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            main.post { target.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            main.post { target.onMtuChanged(gatt, mtu, status) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { target.onServicesDiscovered(gatt, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            descriptorWrites += SystemClock.uptimeMillis() to descriptor.characteristic.uuid
            if (answersDescriptorWrites) {
                main.postDelayed({ target.onDescriptorWrite(gatt, descriptor, status) }, DESCRIPTOR_ANSWER_MS)
            }
        }

        @Deprecated("the shadow reports writes through this form")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val value = characteristic.value.copyOf()
            main.post { onWrite(characteristic.uuid, value) }
        }
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** How long the radio takes to answer a descriptor write. */
        const val DESCRIPTOR_ANSWER_MS = 50L

        fun characteristic(uuid: UUID, properties: Int, withCccd: Boolean) =
            BluetoothGattCharacteristic(uuid, properties, 0).apply {
                if (withCccd) addDescriptor(BluetoothGattDescriptor(CCCD, 0))
            }

        /** What a device without the scale's service offers instead. */
        fun batteryService() = service(
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
            characteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, true),
        )

        fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach(::addCharacteristic)
            }
    }
}
