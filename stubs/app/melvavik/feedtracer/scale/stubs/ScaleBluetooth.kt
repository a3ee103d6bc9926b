// Stand-in for the Bluetooth radio and the scales' devices (not part of the plug-in): it sets up
// Robolectric's Bluetooth shadows from the values a run gives it, and finds the scale stand-in
// that plays the device at an address.
package app.melvavik.feedtracer.scale.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object ScaleBluetooth {
    private val scales = mutableMapOf<String, Any>()

    val adapter: BluetoothAdapter
        get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    fun setEnabled(enabled: Boolean) {
        shadowOf(adapter).setEnabled(enabled)
    }

    /** A device in range; a bonded one is listed among the adapter's bonded devices. */
    fun device(address: String, name: String?, type: Int, bonded: Boolean = false): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(type)
        shadowOf(device).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        if (bonded) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        return device
    }

    /** The device advertises: a BLE scan that starts afterwards sees it with this RSSI and name. */
    fun advertise(device: BluetoothDevice, rssi: Int, name: String, service: UUID? = null) {
        val record = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
        val nameBytes = name.toByteArray()
        record.put((nameBytes.size + 1).toByte()).put(0x09).put(nameBytes)
        if (service != null) {
            record.put(17).put(0x07).putLong(service.leastSignificantBits).putLong(service.mostSignificantBits)
        }
        val scanRecord = ScanRecord.parseFromBytes(record.array().copyOf(record.position()))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, scanRecord, rssi, 0L))
    }

    /** Forgets the scales of an earlier run. */
    fun reset() {
        scales.values.filterIsInstance<SppScale>().forEach { it.hangUp() }
        scales.clear()
    }

    internal fun register(address: String, scale: Any) {
        scales[address] = scale
    }

    internal fun scaleAt(address: String?): Any? = scales[address]
}
