// Stand-in for a Digi-Star indicator with its native BLE service (not part of the plug-in): on
// each 0x05 written to its stream characteristic it sends, in one notification, a display frame
// with the display the run gives it and an annunciator frame with the run's annunciator mask.
package app.melvavik.feedtracer.scale.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.SystemClock
import java.util.UUID

class DigiStarNativeScale(
    address: String,
    /** A device without the service offers only a battery service. */
    private val offersService: Boolean = true,
) : BleScale(address, "Digi-Star EZ", BluetoothDevice.DEVICE_TYPE_LE) {
    /** The 6 display characters: a weight such as " 12345", or a status text such as "LOBAT ". */
    @Volatile var display = "     0"

    /** The annunciator bits; those for the decimal point are 1 shl 21, 1 shl 11 and 1 shl 1. */
    @Volatile var annunciators = 0

    /** Every write to the stream, as the Robolectric clock time and the bytes. */
    val written = mutableListOf<Pair<Long, List<Byte>>>()

    override fun services(): List<BluetoothGattService> = if (offersService) {
        listOf(
            service(
                SERVICE,
                characteristic(STREAM, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, true),
                characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_INDICATE, true),
                characteristic(INFO, BluetoothGattCharacteristic.PROPERTY_READ, false),
            )
        )
    } else {
        listOf(batteryService())
    }

    override fun onWrite(characteristic: UUID, value: ByteArray) {
        if (characteristic != STREAM) return
        written += SystemClock.uptimeMillis() to value.toList()
        if (value.contentEquals(byteArrayOf(0x05))) notify(STREAM, frames(display, annunciators))
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("f0165585-6058-4c5d-a4b7-412dc08e9d8b")
        val STREAM: UUID = UUID.fromString("9417b329-5d1c-4ee7-9dc7-000387134cf1")
        val STATUS: UUID = UUID.fromString("9417b329-5d1c-4ee7-9dc7-000387134cf2")
        private val INFO: UUID = UUID.fromString("9417b329-5d1c-4ee7-9dc7-000387134cf3")

        /** A display frame, then an annunciator frame with the mask's three bytes. */
        fun frames(display: String, annunciators: Int): ByteArray =
            "@DISP:${display.padStart(6)}".toByteArray(Charsets.ISO_8859_1) + "@ANNC:".toByteArray(Charsets.ISO_8859_1) +
                byteArrayOf((annunciators shr 16).toByte(), (annunciators shr 8).toByte(), annunciators.toByte())
    }
}
