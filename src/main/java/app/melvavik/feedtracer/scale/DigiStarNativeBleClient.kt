/*
 * Connects to a Digi-Star scale over Bluetooth Low Energy, runs the GATT setup chain and forwards
 * decoded weights as text lines. connect opens the link, then the callbacks request a larger MTU,
 * discover the service, enable each notifying characteristic one at a time, and finally start
 * polling the stream characteristic every five seconds. Incoming bytes pass through
 * DigiStarNativeDecoder, and only the newest finished frame is handed to onLine. Every callback is
 * re-posted to the main looper and dropped unless its generation token and GATT object are still
 * current, so bumping generation in disconnect or fail cancels all pending work at once.
 */
package app.melvavik.feedtracer.scale

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID

/**
 * onState receives a state string ("connecting", "connected", "disconnected" or "error"), the
 * device name and an optional error message, while onLine receives one formatted weight line per
 * delivered frame.
 */
class DigiStarNativeBleClient(
    private val context: Context,
    private val adapter: BluetoothAdapter,
    private val onState: (String, String?, String?) -> Unit,
    private val onLine: (String) -> Unit,
) {
    /**
     * GATT callbacks are re-posted to this handler, so their handling runs one at a time on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val decoder = DigiStarNativeDecoder()
    private val notificationQueue = ArrayDeque<NotificationTarget>()
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Incremented by connect, disconnect and fail, so tokens captured earlier stop matching; for
     * example, connect moves 3 to 4 in disconnect and then to 5, and tasks holding token 3 or 4 do
     * nothing.
     */
    @Volatile private var generation = 0L
    @Volatile private var connected = false
    @Volatile private var streamCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Together with uiDispatchScheduled this coalesces frames: if several frames arrive before the
     * posted task runs, only the last one reaches onLine.
     */
    private var pendingWeight: DigiStarNativeWeight? = null
    private var uiDispatchScheduled = false
    private var deviceName = EXPECTED_NAME
    /**
     * Both onMtuChanged and the MTU fallback timer call discover, so this flag lets service
     * discovery start only once per connection.
     */
    private var discoveryStarted = false
    private var configurationStarted = false

    fun connect(address: String) {
        // Tears down any previous link without reporting "disconnected" and moves generation on,
        // so its late callbacks are ignored.
        disconnect(emitState = false)
        generation += 1L
        val token = generation
        val device = adapter.getRemoteDevice(address)
        deviceName = device.readName()
        discoveryStarted = false
        configurationStarted = false
        decoder.reset()
        onState("connecting", deviceName, null)
        // connected only becomes true after every notification is enabled, so this timeout covers
        // the whole setup chain, not just the link.
        main.postDelayed({
            if (generation == token && connected == false) {
                fail(token, "A Digi-Star não concluiu a conexão Bluetooth nativa em 15 segundos.")
            }
        }, CONNECTION_TIMEOUT_MS)
        // runCatching turns any exception thrown by connectGatt into an error state for this
        // token.
        main.post {
            if (generation != token) return@post
            runCatching {
                gatt = device.connectGatt(
                    context,
                    false,
                    callback(token),
                    BluetoothDevice.TRANSPORT_LE,
                )
            }.onFailure { error ->
                fail(token, "Não foi possível iniciar a conexão BLE nativa da Digi-Star.", error)
            }
        }
    }

    fun disconnect(emitState: Boolean = true) {
        generation += 1L
        connected = false
        streamCharacteristic = null
        notificationQueue.clear()
        // Clearing pendingWeight makes an already queued UI post find null and emit nothing.
        pendingWeight = null
        uiDispatchScheduled = false
        decoder.reset()
        closeGatt(gatt)
        gatt = null
        if (emitState) onState("disconnected", deviceName, null)
    }

    /**
     * Uses the current generation, so it returns false unless a GATT link and stream
     * characteristic are set.
     */
    fun requestWeight(): Boolean = writePoll(generation)
    fun isConnected(): Boolean = connected && gatt != null && streamCharacteristic != null

    /**
     * The token is captured here, letting dispatch reject callbacks from an older connection.
     */
    private fun callback(token: Long) = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(callbackGatt: BluetoothGatt, status: Int, newState: Int) = dispatch(token, callbackGatt) {
            Log.i("FeedTracerBluetooth", "Digi-Star nativa estado=$newState GATT=$status")
            // A non-success status fails the connection whatever newState is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(token, "Falha GATT na Digi-Star nativa (código $status).")
                return@dispatch
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                callbackGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                // If the MTU request cannot start, discovery begins at once; otherwise it waits
                // for onMtuChanged, with a 2-second timer as backup in case that callback never
                // comes.
                if (!callbackGatt.requestMtu(REQUESTED_MTU)) {
                    discover(token, callbackGatt)
                } else {
                    main.postDelayed({ discover(token, callbackGatt) }, MTU_FALLBACK_MS)
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                fail(token, "A conexão Bluetooth nativa da Digi-Star foi encerrada.")
            }
        }

        override fun onMtuChanged(callbackGatt: BluetoothGatt, mtu: Int, status: Int) = dispatch(token, callbackGatt) {
            Log.i("FeedTracerBluetooth", "Digi-Star nativa MTU=$mtu GATT=$status")
            // The MTU status is only logged; discovery goes ahead either way.
            discover(token, callbackGatt)
        }

        override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) = dispatch(token, callbackGatt) {
            // The flag is set before the status check, so a repeated callback is ignored even
            // after a failure.
            if (configurationStarted) return@dispatch
            configurationStarted = true
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(token, "Não foi possível descobrir o serviço Bluetooth nativo Digi-Star (código $status).")
                return@dispatch
            }
            val service: BluetoothGattService? = callbackGatt.getService(SERVICE_UUID)
            val stream: BluetoothGattCharacteristic? = service?.getCharacteristic(STREAM_UUID)
            if (service == null || stream == null) {
                fail(token, "O dispositivo não anuncia o serviço Bluetooth nativo Digi-Star/TMR.")
                return@dispatch
            }
            streamCharacteristic = stream
            notificationQueue.clear()
            // Each characteristic in the service that has the configuration descriptor is queued,
            // preferring indication when both properties are present; those without the descriptor
            // are skipped.
            for (characteristic in service.characteristics) {
                val properties: Int = characteristic.properties
                val descriptor: BluetoothGattDescriptor = characteristic.getDescriptor(CCCD_UUID) ?: continue
                if ((properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    notificationQueue.add(NotificationTarget(characteristic, descriptor, indication = true))
                } else if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notificationQueue.add(NotificationTarget(characteristic, descriptor, indication = false))
                }
            }
            if (notificationQueue.isEmpty()) {
                fail(token, "O serviço Digi-Star não expõe notificações ou indicações de peso.")
                return@dispatch
            }
            // Descriptor writes go one at a time: each success in onDescriptorWrite starts the
            // next one.
            enableNextNotification(token, callbackGatt)
        }

        override fun onDescriptorWrite(callbackGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = dispatch(token, callbackGatt) {
            // Writes to any other descriptor do not advance the queue.
            if (descriptor.uuid != CCCD_UUID) return@dispatch
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(token, "A Digi-Star recusou a ativação das notificações (código $status).")
                return@dispatch
            }
            enableNextNotification(token, callbackGatt)
        }

        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // The bytes are copied because they are handled later in a posted task.
            val payload: ByteArray = value.copyOf()
            dispatch(token, callbackGatt) { append(payload) }
        }

        @Deprecated("Usado em Android anterior à API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(callbackGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // From API 33 onward the byte-array overload delivers the data, so this guard keeps a
            // notification from being appended twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                val payload: ByteArray = characteristic.value?.copyOf() ?: ByteArray(0)
                dispatch(token, callbackGatt) { append(payload) }
            }
        }
    }

    private fun dispatch(token: Long, callbackGatt: BluetoothGatt, action: () -> Unit) {
        main.post { if (isCurrent(token, callbackGatt)) action() }
    }

    private fun discover(token: Long, callbackGatt: BluetoothGatt) {
        if (!isCurrent(token, callbackGatt) || discoveryStarted) return
        discoveryStarted = true
        if (!callbackGatt.discoverServices()) {
            fail(token, "O Bluetooth conectou, mas não iniciou a descoberta dos serviços Digi-Star.")
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableNextNotification(token: Long, callbackGatt: BluetoothGatt) {
        // An empty queue means every notification is enabled: the client reports connected, polls
        // at once, retries that poll once after 250 ms if the write did not start, and then polls
        // periodically.
        val next: NotificationTarget? = notificationQueue.pollFirst()
        if (next == null) {
            connected = true
            onState("connected", deviceName, null)
            if (!writePoll(token)) {
                main.postDelayed({ writePoll(token) }, INITIAL_POLL_RETRY_MS)
            }
            schedulePoll(token)
            return
        }
        if (!callbackGatt.setCharacteristicNotification(next.characteristic, true)) {
            fail(token, "Não foi possível ativar a recepção do fluxo Digi-Star.")
            return
        }
        val value = if (next.indication) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // From API 33 writeDescriptor takes the value and returns a status code; older versions
        // need the value set on the descriptor first and return a boolean.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            callbackGatt.writeDescriptor(next.descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            next.descriptor.value = value
            callbackGatt.writeDescriptor(next.descriptor)
        }
        if (!started) fail(token, "Não foi possível registrar o CCCD do fluxo Digi-Star.")
    }

    private fun append(payload: ByteArray) {
        // The decoder returns null until a complete frame is available.
        val frame = decoder.accept(payload) ?: return
        pendingWeight = frame
        if (uiDispatchScheduled) return
        uiDispatchScheduled = true
        main.post {
            uiDispatchScheduled = false
            val weight = pendingWeight ?: return@post
            pendingWeight = null
            // Semicolons in the display text become spaces because the semicolon separates fields;
            // e.g. value 1234 with display "1234;kg" gives
            // "DIGISTAR_NATIVE_WEIGHT=1234;DISPLAY=1234 kg".
            onLine("DIGISTAR_NATIVE_WEIGHT=${weight.value};DISPLAY=${weight.display.replace(";", " ").trim()}")
        }
    }

    private fun schedulePoll(token: Long) {
        // Reschedules itself every 5 seconds and stops for good once generation changes or
        // connected turns false.
        main.postDelayed({ if (generation == token && connected) { writePoll(token); schedulePoll(token) } }, POLL_INTERVAL_MS)
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun writePoll(token: Long): Boolean {
        if (generation != token) return false
        val currentGatt: BluetoothGatt = gatt ?: return false
        val stream: BluetoothGattCharacteristic = streamCharacteristic ?: return false
        val writeType: Int = if ((stream.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                currentGatt.writeCharacteristic(stream, POLL_COMMAND, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                stream.writeType = writeType
                stream.value = POLL_COMMAND
                currentGatt.writeCharacteristic(stream)
            }
        }.getOrDefault(false)
    }

    private fun fail(token: Long, message: String, cause: Throwable? = null) {
        // Stale tokens are ignored, so only the first failure of a connection closes it and
        // reports an error.
        if (token != generation) return
        generation += 1L
        connected = false
        streamCharacteristic = null
        notificationQueue.clear()
        decoder.reset()
        closeGatt(gatt)
        gatt = null
        // The cause's message is appended to the text only when it is non-blank.
        onState("error", deviceName, cause?.message?.takeIf { it.isNotBlank() }?.let { "$message $it" } ?: message)
    }

    @SuppressLint("MissingPermission")
    private fun BluetoothDevice.readName(): String = try {
        name?.takeIf { it.isNotBlank() } ?: EXPECTED_NAME
    } catch (error: SecurityException) {
        EXPECTED_NAME
    }

    /**
     * Disconnect and close are wrapped separately so a failure in one does not skip the other.
     */
    private fun closeGatt(target: BluetoothGatt?) {
        if (target == null) return
        runCatching { target.disconnect() }
        runCatching { target.close() }
    }

    /**
     * Needs both checks, because a GATT object from an earlier connection can still deliver
     * callbacks after a reconnect.
     */
    private fun isCurrent(token: Long, callbackGatt: BluetoothGatt): Boolean = token == generation && callbackGatt == gatt

    /**
     * Pairs a characteristic with its configuration descriptor and records whether it is enabled
     * by indication or by notification.
     */
    private data class NotificationTarget(
        val characteristic: BluetoothGattCharacteristic,
        val descriptor: BluetoothGattDescriptor,
        val indication: Boolean,
    )

    companion object {
        const val PROFILE = "DIGISTAR_NATIVE_BLUETOOTH"
        const val PROFILE_LABEL = "Digi-Star/TMR Bluetooth nativo"
        const val EXPECTED_NAME = "Digi-Star/TMR"
        private const val POLL_INTERVAL_MS = 5_000L
        private const val REQUESTED_MTU = 517
        private const val MTU_FALLBACK_MS = 2_000L
        private const val INITIAL_POLL_RETRY_MS = 250L
        private const val CONNECTION_TIMEOUT_MS = 15_000L
        private val POLL_COMMAND = byteArrayOf(0x05)
        val SERVICE_UUID: UUID = UUID.fromString("f0165585-6058-4c5d-a4b7-412dc08e9d8b")
        val STREAM_UUID: UUID = UUID.fromString("9417b329-5d1c-4ee7-9dc7-000387134cf1")
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
