/*
 * Connects to a scale over BLE through the Nordic UART service, sends the profile's initialization
 * commands, then polls for weight and forwards received text lines to onLine while reporting
 * connecting, connected, disconnected or error through onState. connect starts a GATT connection;
 * its callback discovers the service, enables notifications on TX, and once the descriptor write
 * succeeds runs the initialization chain, which sets connected and starts pollTask. append splits
 * incoming bytes into lines, and the first accepted weight line marks the protocol validated.
 * Timers, initialization steps, polls and appended data run on the main looper, and the generation
 * counter ties each callback and delayed step to one connection. In pollAfterResponse profiles
 * each poll waits for a weight or a timeout; otherwise polls repeat at a fixed interval, and
 * repeated polls without a weight trigger one re-initialization and then an error.
 */
package app.melvavik.feedtracer.scale

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Cliente BLE para balanças CattlerLink usando o serviço Nordic UART do
 * Bluetooth Low Energy. Os comandos de inicialização e o ritmo das consultas
 * de peso vêm do [CattlerDigiBleProfile] informado.
 */
class CattlerDigiBleClient(
    private val context: Context,
    private val adapter: BluetoothAdapter,
    private val profile: CattlerDigiBleProfile,
    private val onState: (state: String, deviceName: String, message: String?) -> Unit,
    private val onLine: (line: String) -> Unit
) {
    companion object {
        // Identificadores dos perfis CattlerLink 405 e 907.
        const val PROFILE_LABEL = "CattlerLink 405 / Generale"
        const val PROFILE = "CATTLER_405_GENERALE"
        const val PROFILE_907_LABEL = "CattlerLink 907 / Digi-Star"
        const val PROFILE_907 = "CATTLER_907_DIGISTAR"

        const val LEGACY_PROFILE = "cattler_digi"
        const val EXPECTED_NAME = "CattlerLink 405"
        const val EXPECTED_907_NAME = "CattlerLink 907"

        /**
         * NUS_RX is the characteristic that write() sends commands to, and NUS_TX is the one whose
         * notifications feed append; CCCD is the descriptor on TX that gets
         * ENABLE_NOTIFICATION_VALUE.
         */
        val NUS_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val NUS_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val NUS_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Matches a whole line holding an optional sign, digits and an optional dot- or
         * comma-separated fraction: "+12,5" and "-340" match, while "12." and "12 kg" do not.
         */
        private val WEIGHT_LINE = Regex("^[+-]?\\d+(?:[.,]\\d+)?$")
        private val POLL_COMMAND = "P\n".toByteArray(StandardCharsets.US_ASCII)

        // Pausa entre os comandos de inicialização enviados em sequência.
        private const val INITIALIZATION_COMMAND_DELAY_MS = 180L
        /**
         * Cleared only by protocolValidated, so these 12 seconds must cover the GATT connection,
         * service discovery, all initialization commands and the first accepted weight line.
         */
        private const val CONNECTION_TIMEOUT_MS = 12_000L
        /**
         * A run of bytes this long without a newline is discarded rather than kept growing.
         */
        private const val MAX_LINE_LENGTH = 128
        private const val POLL_START_DELAY_MS = 200L
    }

    /**
     * Timeouts, initialization steps, polls and appended data are all posted here, so lineBuffer
     * and the polling flags are only changed from the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the unfinished line between notifications, since one line can be split across several
     * notifications.
     */
    private val lineBuffer = StringBuilder()

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var rxCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Every connect, disconnect and failure bumps this counter; callbacks, timers and init steps
     * carry the value they started with and do nothing once it differs, so work from an older
     * connection cannot touch the current one.
     */
    @Volatile private var generation: Long = 0L
    /**
     * Becomes true only when append accepts a weight line; it emits the "connected" state once and
     * disarms the connection timeout.
     */
    @Volatile private var protocolValidated = false
    /**
     * True only after every initialization command has been sent; pollTask and schedulePoll do
     * nothing while it is false.
     */
    @Volatile private var connected = false
    @Volatile private var pollAwaitingResponse = false
    @Volatile private var lastPollSentAtMs = 0L
    /**
     * In pollAfterResponse mode this counts polls that timed out; otherwise it counts polls sent.
     * An accepted weight line resets it in both cases.
     */
    @Volatile private var unansweredPolls = 0
    /**
     * Allows only one re-initialization between accepted weight lines; a second one ends in fail.
     */
    @Volatile private var recoveryInitializationAttempted = false
    private var deviceName = profile.expectedName

    fun connect(address: String) {
        // Closes any earlier connection without reporting it, and bumps generation so that
        // connection's pending work is discarded.
        disconnect(emitState = false)
        generation += 1
        val token = generation
        val bluetoothDevice = adapter.getRemoteDevice(address)
        deviceName = readDeviceName(bluetoothDevice)
        onState("connecting", deviceName, null)

        // Armed before the connection starts; it fires after 12 s unless a weight line validated
        // the protocol or a newer connection replaced this one.
        main.postDelayed({
            if (generation == token && !protocolValidated) {
                fail(token, "Tempo esgotado ao conectar pelo protocolo ${profile.id}.")
            }
        }, CONNECTION_TIMEOUT_MS)

        // The connection is opened on the main looper, and the token check skips it if disconnect
        // or another connect ran first.
        main.post {
            if (generation != token) return@post
            try {
                gatt = bluetoothDevice.connectGatt(
                    context,
                    false,
                    callback(token),
                    BluetoothDevice.TRANSPORT_LE
                )
            } catch (error: Throwable) {
                fail(token, "Não foi possível iniciar a conexão ${profile.id}.", error)
            }
        }
    }

    /**
     * Clears every piece of per-connection state and stops polling, so a stale weight or poll from
     * the old connection can neither count nor be scheduled.
     */
    fun disconnect(emitState: Boolean = true) {
        generation += 1
        connected = false
        protocolValidated = false
        main.removeCallbacks(pollTask)
        lineBuffer.setLength(0)
        unansweredPolls = 0
        recoveryInitializationAttempted = false
        pollAwaitingResponse = false
        lastPollSentAtMs = 0L
        rxCharacteristic = null
        // gatt is set to null before closing, so isCurrent rejects any callback the closed
        // connection still delivers.
        val previousGatt = gatt
        gatt = null
        closeGatt(previousGatt)
        if (emitState) onState("disconnected", deviceName, null)
    }

    /**
     * Returns false until service discovery has stored rxCharacteristic, and again after
     * disconnect or fail.
     */
    fun send(message: String): Boolean = write(message.toByteArray(StandardCharsets.US_ASCII))

    /**
     * True only once a weight line has been accepted, not merely when the GATT link is up.
     */
    fun isConnected(): Boolean = connected && protocolValidated && gatt != null && rxCharacteristic != null

    @SuppressLint("MissingPermission")
    private fun callback(token: Long) = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(
            callbackGatt: BluetoothGatt,
            status: Int,
            newState: Int
        ) {
            // Callbacks from a superseded connection close their own GATT object and change
            // nothing else.
            if (!isCurrent(token, callbackGatt)) {
                closeGatt(callbackGatt)
                return
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(token, "Falha GATT ao conectar à CattlerLink (código $status).")
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Prioridade alta reduz a latência das leituras de peso.
                    callbackGatt.requestConnectionPriority(
                        BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    )
                    if (!callbackGatt.discoverServices()) {
                        fail(token, "A CattlerLink conectou, mas não iniciou a descoberta dos serviços.")
                    }
                }
                // A disconnect requested through disconnect() or fail() has already advanced
                // generation, so only an unrequested drop reaches this branch and reports an
                // error.
                BluetoothProfile.STATE_DISCONNECTED -> fail(
                    token,
                    "A conexão ${profile.id} foi encerrada."
                )
            }
        }

        override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) {
            if (!isCurrent(token, callbackGatt)) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(token, "Não foi possível descobrir o serviço Nordic UART (código $status).")
                return
            }
            // Any missing piece (service, either characteristic or the notification descriptor)
            // ends the attempt, because polling needs both directions.
            val service = callbackGatt.getService(NUS_SERVICE)
            val rx = service?.getCharacteristic(NUS_RX)
            val tx = service?.getCharacteristic(NUS_TX)
            val cccd = tx?.getDescriptor(CCCD)
            if (rx == null || tx == null || cccd == null) {
                fail(token, "O dispositivo não oferece o perfil ${profile.id} (Nordic UART).")
                return
            }
            // Stored before notifications are enabled so that initialization can write as soon as
            // the descriptor write is confirmed.
            rxCharacteristic = rx
            if (!callbackGatt.setCharacteristicNotification(tx, true)) {
                fail(token, "Não foi possível ativar as notificações de peso da CattlerLink.")
                return
            }
            // From API 33 writeDescriptor returns a status code; earlier releases set the value on
            // the descriptor and return a Boolean.
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                callbackGatt.writeDescriptor(
                    cccd,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    callbackGatt.writeDescriptor(cccd)
                }
            }
            if (!accepted) {
                fail(token, "Não foi possível registrar as notificações ${profile.id}.")
            }
        }

        override fun onDescriptorWrite(
            callbackGatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            // Other descriptor writes are ignored; only a successful CCCD write starts the
            // initialization chain at the first command.
            if (!isCurrent(token, callbackGatt) || descriptor.uuid != CCCD) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(token, "A CattlerLink recusou a ativação das notificações (código $status).")
                return
            }
            initialize(token, commandIndex = 0)
        }

        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Notifications arrive off the main thread, so the copied bytes are appended on the
            // main looper, where the poll task reads and updates the same flags and buffer.
            val payload = value.copyOf()
            // The token and GATT identity are checked again on the main looper, since a disconnect
            // may run between this callback and the posted append.
            main.post { if (isCurrent(token, callbackGatt) && characteristic.uuid == NUS_TX) append(payload) }
        }

        // Mantido para Android 12 ou anterior, que não entrega o valor pela
        // assinatura nova do callback.
        @Deprecated("Usado em Android anterior à API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // From API 33 the value-carrying overload above handles notifications, so this one
            // acts only on older releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                isCurrent(token, callbackGatt) &&
                characteristic.uuid == NUS_TX
            ) {
                // A null value becomes an empty array, which appends nothing.
                val payload = characteristic.value?.copyOf() ?: ByteArray(0)
                main.post { if (isCurrent(token, callbackGatt)) append(payload) }
            }
        }
    }

    /**
     * Sends one command per step, spaced 180 ms apart: with three commands they go out at about 0,
     * 180 and 360 ms, and at about 540 ms the index reaches the end, so the link becomes connected
     * and the first poll follows 200 ms later.
     */
    private fun initialize(token: Long, commandIndex: Int) {
        if (token != generation) return
        // An empty command list skips straight to connected and polling.
        if (commandIndex >= profile.initializationCommands.size) {
            connected = true
            pollAwaitingResponse = false
            lastPollSentAtMs = 0L
            // Todos os comandos foram enviados; a primeira consulta de peso
            // começa após uma pequena pausa.
            main.removeCallbacks(pollTask)
            main.postDelayed(pollTask, POLL_START_DELAY_MS)
            return
        }

        val command = profile.initializationCommands[commandIndex].toByteArray(StandardCharsets.US_ASCII)
        // A rejected write ends the connection instead of continuing with later commands.
        if (!write(command)) {
            fail(token, "Falha ao enviar a inicialização ${profile.id}.")
            return
        }
        main.postDelayed(
            { initialize(token, commandIndex + 1) },
            INITIALIZATION_COMMAND_DELAY_MS
        )
    }

    /**
     * Every write uses WRITE_TYPE_NO_RESPONSE; the Boolean only reports whether the stack accepted
     * the request, and any exception is turned into false.
     */
    private fun write(payload: ByteArray): Boolean {
        val currentGatt = gatt ?: return false
        val rx = rxCharacteristic ?: return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                currentGatt.writeCharacteristic(
                    rx,
                    payload,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    rx.value = payload
                    currentGatt.writeCharacteristic(rx)
                }
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Bytes are treated as single characters and split on '\n', with a trailing '\r' removed, so
     * "12.5\r\n" yields the line "12.5".
     */
    private fun append(payload: ByteArray) {
        payload.forEach { value ->
            val byte = value.toInt() and 0xff
            when (byte) {
                '\n'.code -> {
                    val line = lineBuffer.toString().removeSuffix("\r")
                    lineBuffer.setLength(0)
                    // Empty lines, such as the second newline in "\r\n\n", are dropped without
                    // touching the poll state.
                    if (line.isEmpty()) return@forEach
                    val isWeight = WEIGHT_LINE.matches(line.trim())
                    // Em perfis que consultam por resposta, só vale o peso que
                    // chega com a conexão pronta e uma consulta pendente; os
                    // demais pesos são descartados.
                    val acceptsPolledLine = !profile.pollAfterResponse || (connected && pollAwaitingResponse)
                    if (isWeight && acceptsPolledLine) {
                        unansweredPolls = 0
                        recoveryInitializationAttempted = false
                        if (!protocolValidated) {
                            protocolValidated = true
                            onState("connected", deviceName, null)
                        }
                        if (profile.pollAfterResponse && connected) {
                            pollAwaitingResponse = false
                            // A zero timestamp means no poll was timed, so pollIntervalMs stands
                            // in as the response time. Otherwise a poll sent at 1000 ms answered
                            // at 1350 ms gives 350 ms to nextPollDelayAfterResponse.
                            val responseTime = if (lastPollSentAtMs <= 0L) {
                                profile.pollIntervalMs
                            } else {
                                SystemClock.elapsedRealtime() - lastPollSentAtMs
                            }
                            schedulePoll(profile.nextPollDelayAfterResponse(responseTime))
                        }
                    }
                    // Non-weight lines are always forwarded; weight lines are forwarded only when
                    // accepted, so a late reply to a timed-out poll is dropped.
                    if (!isWeight || acceptsPolledLine) onLine(line)
                }
                else -> {
                    // When the buffer is full, the incoming byte is dropped along with the
                    // buffered text, and the next byte starts a new line.
                    if (lineBuffer.length >= MAX_LINE_LENGTH) lineBuffer.setLength(0)
                    else lineBuffer.append(byte.toChar())
                }
            }
        }
    }

    /**
     * Only the first failure of a generation reports; later ones carry an old token and return.
     * The line buffer and counters are left for the disconnect at the start of the next connect to
     * clear.
     */
    private fun fail(token: Long, message: String, error: Throwable? = null) {
        if (token != generation) return
        generation += 1
        connected = false
        protocolValidated = false
        main.removeCallbacks(pollTask)
        rxCharacteristic = null
        val previousGatt = gatt
        gatt = null
        closeGatt(previousGatt)
        // A blank exception message is left out of the reported text.
        val detail = error?.message?.takeIf { it.isNotBlank() }
        onState("error", deviceName, if (detail == null) message else "$message $detail")
    }

    @SuppressLint("MissingPermission")
    private fun readDeviceName(bluetoothDevice: BluetoothDevice): String {
        return try {
            // A null or blank name, or a missing Bluetooth permission, falls back to the
            // profile's name.
            bluetoothDevice.name?.takeIf { it.isNotBlank() } ?: profile.expectedName
        } catch (_: SecurityException) {
            profile.expectedName
        }
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt(target: BluetoothGatt?) {
        // Each call is guarded separately, so close still runs if disconnect throws.
        try { target?.disconnect() } catch (_: Throwable) {}
        try { target?.close() } catch (_: Throwable) {}
    }

    private val pollTask = object : Runnable {
        override fun run() {
            // Re-initialization and failure both clear connected, so a pending run stops here.
            if (!connected) return

            // In pollAfterResponse mode a run that still finds a pending poll means the response
            // timeout expired; the next poll then waits pollIntervalMs.
            if (profile.pollAfterResponse && pollAwaitingResponse) {
                // A consulta anterior ficou sem resposta dentro do prazo.
                pollAwaitingResponse = false
                unansweredPolls += 1
                if (recoverPollingIfNeeded()) return
                schedulePoll(profile.pollIntervalMs)
                return
            }

            // Após alguns ciclos sem peso, o cliente refaz a inicialização
            // sem solicitar novo pareamento ao usuário.
            if (!profile.pollAfterResponse && recoverPollingIfNeeded()) return

            if (!write(POLL_COMMAND)) {
                // Uses the current generation, so this failure always takes effect.
                fail(generation, "Não foi possível consultar o peso pelo protocolo ${profile.id}.")
                return
            }
            if (profile.pollAfterResponse) {
                lastPollSentAtMs = SystemClock.elapsedRealtime()
                pollAwaitingResponse = true
                // The next run is scheduled as the response deadline; an accepted weight replaces
                // it with the response-based delay via schedulePoll.
                schedulePoll(profile.responseTimeoutMs ?: profile.pollIntervalMs)
            } else {
                unansweredPolls += 1
                schedulePoll(profile.pollIntervalMs)
            }
        }
    }

    private fun schedulePoll(delayMs: Long) {
        // Removing first keeps at most one pending pollTask, even when a response and a timeout
        // both reschedule.
        main.removeCallbacks(pollTask)
        if (connected) main.postDelayed(pollTask, delayMs)
    }

    // Depois de muitas consultas sem resposta, repete a inicialização uma vez;
    // se voltar a falhar, encerra a conexão com erro.
    private fun recoverPollingIfNeeded(): Boolean {
        // A null threshold disables recovery.
        val recoveryInterval = profile.recoverAfterUnansweredPolls ?: return false
        // For example, with a threshold of 3 in fixed-interval mode, the third poll without a
        // weight makes the next run re-initialize instead of polling.
        if (unansweredPolls < recoveryInterval) return false

        pollAwaitingResponse = false
        lastPollSentAtMs = 0L
        if (recoveryInitializationAttempted) {
            fail(generation, "A CattlerLink 907 parou de responder ao peso. Reconectando.")
        } else {
            recoveryInitializationAttempted = true
            unansweredPolls = 0
            // Clearing connected stops pollTask and makes pollAfterResponse profiles reject
            // weights until initialize reaches the end of the commands and restarts polling.
            connected = false
            initialize(generation, commandIndex = 0)
        }
        return true
    }

    /**
     * Checks both the token and GATT identity, so a callback from a closed GATT object cannot pass
     * even if the generation matches.
     */
    private fun isCurrent(token: Long, callbackGatt: BluetoothGatt): Boolean =
        token == generation && callbackGatt === gatt
}
