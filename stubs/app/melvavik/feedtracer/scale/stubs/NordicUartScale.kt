// Stand-in for a scale behind the Nordic UART BLE service (CattlerLink 405/907, DGP80), not part
// of the plug-in: it records what the plug-in writes to RX, answers each "P\n" poll with a weight
// line from the weight the run gives it (unless the run makes it silent) and sends the lines and
// bytes the run gives it through TX notifications.
package app.melvavik.feedtracer.scale.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.SystemClock
import java.util.UUID

class NordicUartScale(
    address: String,
    name: String? = "CattlerLink 405",
    type: Int = BluetoothDevice.DEVICE_TYPE_LE,
    /** A device without the service offers only a battery service. */
    private val offersUart: Boolean = true,
) : BleScale(address, name, type) {
    /** What each poll is answered with. */
    @Volatile var weight: Number = 0

    @Volatile var silent = false

    /** Every write to RX, as text, with the Robolectric clock time it arrived at. */
    val written = mutableListOf<Pair<Long, String>>()

    fun writes(): List<String> = written.map { it.second }

    fun sendLine(line: String) = send("$line\r\n".toByteArray(Charsets.US_ASCII))

    fun send(bytes: ByteArray) = notify(TX, bytes)

    override fun services(): List<BluetoothGattService> = if (offersUart) {
        listOf(
            service(
                SERVICE,
                characteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false),
                characteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true),
            )
        )
    } else {
        listOf(batteryService())
    }

    override fun onWrite(characteristic: UUID, value: ByteArray) {
        val text = String(value, Charsets.US_ASCII)
        written += SystemClock.uptimeMillis() to text
        if (text == "P\n" && !silent) sendLine(weight.toString())
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    }
}
