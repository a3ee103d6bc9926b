/*
 * Exposes Bluetooth scale access to the Capacitor web layer: permission checks, listing paired
 * devices, BLE scanning, connecting, sending commands, beeps and status. Each profile gets one
 * transport. It is either a classic SPP socket with a PING handshake and a byte-reading loop, or
 * one of three BLE client objects that report back through onState and onLine callbacks. On every
 * path, received lines reach the onLine event through emitLine, and state changes reach
 * onConnectionState through emitConnectionState. A session counter guarded by socketLock is bumped
 * by every disconnect and classic connect, and background steps recheck it so that stale sockets
 * stop quietly. BLE connects settle their call later through the shared pendingBleConnect slot,
 * which is taken and cleared so it settles at most once.
 */
package app.melvavik.feedtracer.scale

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.BufferedInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Builds a JSObject from any map and converts nested maps, lists and arrays recursively. Entries
 * with a null key are skipped, and other keys are stored by their toString(), so a key 1 becomes
 * "1".
 */
internal fun jsObject(map: Map<*, *>): JSObject = JSObject().also { result ->
    map.forEach { (rawKey, rawValue) ->
        val key = rawKey?.toString() ?: return@forEach
        result.put(key, rawValue.jsValue())
    }
}

/**
 * Turns a Kotlin value into something JSObject accepts. Maps become JSObject, and iterables and
 * arrays become JSArray with each element converted the same way. Anything else, including null,
 * passes through unchanged.
 */
private fun Any?.jsValue(): Any? = when (this) {
    null -> null
    is Map<*, *> -> jsObject(this)
    is Iterable<*> -> JSArray(map { it.jsValue() })
    is Array<*> -> JSArray(map { it.jsValue() })
    else -> this
}

/**
 * Capacitor's reject takes an Exception, so Errors and other non-Exception throwables are wrapped.
 * The original is kept as the cause, and its message or class name becomes the text.
 */
internal fun Throwable.asException(): Exception = this as? Exception
    ?: Exception(message ?: javaClass.simpleName, this)

/**
 * The bluetooth alias groups scan and connect permissions for API 31 and later, and the location
 * alias serves older releases.
 */
@CapacitorPlugin(
    name = "FeedTracerScale",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ]
        ),
        Permission(
            alias = "location",
            strings = [Manifest.permission.ACCESS_FINE_LOCATION]
        )
    ]
)
class FeedTracerScalePlugin : Plugin() {
    companion object {
        private const val EXPECTED_DEVICE_NAME = "FeedTracer-Digistar"
        private const val CLASSIC_PROFILE = "feedtracer_digi"
        private const val CLASSIC_PROFILE_LABEL = "FEEDTRACER/DIGI"
        /**
         * A BLE scan collects advertisements for this long before the device list is returned.
         */
        private const val BLE_SCAN_DURATION_MS = 12_000L
        private const val RFCOMM_CHANNEL = 1
        /**
         * This is how long validateProtocol waits after PING for a recognized reply, polling every
         * HANDSHAKE_POLL_MS, which allows at most about 3500 / 25 = 140 polls.
         */
        private const val HANDSHAKE_TIMEOUT_MS = 3_500L
        /**
         * This pause applies only between failed socket attempts, never after the last one.
         */
        private const val SOCKET_RETRY_DELAY_MS = 800L
        private const val HANDSHAKE_POLL_MS = 25L
        private const val MAX_BEEP_COUNT = 3
        /**
         * A line is kept by appendByte only up to this length before its buffer is discarded.
         */
        private const val MAX_LINE_LENGTH = 512
        private const val BEEP_VOLUME_PERCENT = 85
        private const val BEEP_DURATION_MS = 90
        private const val BEEP_INTERVAL_MS = 180L
        private val PING_COMMAND = "PING\r\n".toByteArray(StandardCharsets.US_ASCII)
        /**
         * The standard Serial Port Profile UUID, which the socket factory classes also use.
         */
        internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    // Holds the clients and the pending BLE promise taken under socketLock, so disconnectInternal
    // can shut them down after releasing the lock.
    private data class DisconnectBundle(
        val cattler: CattlerDigiBleClient?,
        val dgp80: Dgp80BleClient?,
        val digiStarNative: DigiStarNativeBleClient?,
        val promise: NativePromise?
    )

    // One way to create an RFCOMM socket; its label prefixes that attempt's failure text in the
    // final error.
    private data class SocketAttempt(
        val label: String,
        val create: () -> BluetoothSocket
    )

    // Runs connect and send work as well as long-lived read loops. The cached pool grows as
    // needed, so a read loop occupying a thread never delays later connect or send tasks.
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    // A single thread plays beep requests one after another, so overlapping requests queue instead
    // of sounding together.
    private val beepExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    // Guards session, socket, state transitions and pendingBleConnect together, and serializes
    // writes to the classic socket's output stream.
    private val socketLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    // Guards activeScanCallback and the discovered-device map that is shared with
    // ScanDevicesCallback.
    internal val scanLock = Any()

    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var cattlerClient: CattlerDigiBleClient? = null
    @Volatile private var dgp80Client: Dgp80BleClient? = null
    @Volatile private var digiStarNativeClient: DigiStarNativeBleClient? = null
    // Holds the promise of a BLE connect still waiting for its first connected or error state.
    // Whoever takes it clears it, so the promise settles at most once.
    @Volatile private var pendingBleConnect: NativePromise? = null
    // Connection generation. It is bumped by every disconnect and classic connect, and background
    // work captures it and stops acting once it changes.
    @Volatile private var session: Long = 0L
    @Volatile private var state: String = "disconnected"
    @Volatile private var currentAddress: String? = null
    @Volatile private var currentDeviceName: String? = null
    @Volatile private var currentProfile: String = CLASSIC_PROFILE
    // Empty until the first connect, then SPP or BLE.
    @Volatile private var currentTransport: String = ""
    /**
     * Guarded by scanLock and shared with ScanDevicesCallback.
     */
    internal var activeScanCallback: ScanCallback? = null
    // The last timestamp handed out by nextLineReceivedAt; it is only read and written inside that
    // synchronized method.
    private var lastLineReceivedAt = 0L

    private val nativeContext: Context
        get() = bridge.context

    // Looked up on every access, so it is null whenever the system has no Bluetooth manager or
    // adapter.
    private val adapter: BluetoothAdapter?
        get() {
            val manager = nativeContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return manager?.adapter
        }

    @PluginMethod
    fun requestBluetoothPermissions(call: PluginCall) {
        val permissionAlias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "bluetooth"
        } else {
            "location"
        }
        if (getPermissionState(permissionAlias) == PermissionState.GRANTED) {
            call.resolve()
        } else {
            // The dialog result returns to permissionsCallback, which checks the same SDK-chosen
            // alias again.
            requestPermissionForAlias(permissionAlias, call, "permissionsCallback")
        }
    }

    @PermissionCallback
    private fun permissionsCallback(call: PluginCall) {
        val permissionAlias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "bluetooth"
        } else {
            "location"
        }
        if (getPermissionState(permissionAlias) == PermissionState.GRANTED) {
            call.resolve()
        } else {
            call.reject("Permissão para dispositivos Bluetooth próximos não concedida.")
        }
    }

    // Never rejects: a missing adapter reports supported and enabled as false.
    @PluginMethod
    fun getAvailability(call: PluginCall) {
        val bluetoothAdapter = adapter
        call.resolve(
            jsObject(
                mapOf(
                    "supported" to (bluetoothAdapter != null),
                    "enabled" to (bluetoothAdapter?.isEnabled == true)
                )
            )
        )
    }

    @PluginMethod
    fun getBondedDevices(call: PluginCall) {
        try {
            ensureConnectPermission()
            val bluetooth = adapter ?: throw IllegalStateException("Bluetooth não disponível neste aparelho.")
            if (!bluetooth.isEnabled) throw IllegalStateException("Bluetooth está desligado.")
            // Bonded devices carry no RSSI or service UUIDs, so their order falls back to name and
            // then address.
            val devices = bluetooth.bondedDevices.map(::devicePayload)
            call.resolve(jsObject(mapOf("devices" to sortDevices(devices))))
        } catch (error: Throwable) {
            call.reject(
                error.message ?: "Não foi possível listar dispositivos pareados.",
                "ERR_SCALE_DEVICES",
                error.asException()
            )
        }
    }

    // Synchronous failures reject here: a missing permission, no adapter, or a scan already
    // running. Otherwise scanDevices settles the promise later.
    @PluginMethod
    fun getDevices(call: PluginCall) {
        val promise = CallPromise(call)
        try {
            scanDevices(promise)
        } catch (error: Throwable) {
            promise.reject(
                "ERR_DIGISTAR_SCAN",
                error.message ?: "Não foi possível procurar balanças Bluetooth.",
                error
            )
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(jsObject(statusPayload()))
    }

    @PluginMethod
    fun playBeep(call: PluginCall) {
        // Clamped to 1..3, so a missing count or 0 plays one beep and 5 plays three.
        val count = (call.getInt("count") ?: 1).coerceIn(1, MAX_BEEP_COUNT)
        enqueueBeep(
            count = count,
            volumePercent = BEEP_VOLUME_PERCENT,
            durationMs = BEEP_DURATION_MS,
            intervalMs = BEEP_INTERVAL_MS,
            gapAfterMs = 0L,
            promise = CallPromise(call)
        )
    }

    @PluginMethod
    fun playDietCheckBeep(call: PluginCall) {
        // Louder, longer and clamped to 1..2. Two beeps take about 2 × 380 + 300 = 1060 ms before
        // the call resolves.
        val count = (call.getInt("count") ?: 1).coerceIn(1, 2)
        enqueueBeep(
            count = count,
            volumePercent = 100,
            durationMs = 220,
            intervalMs = 380L,
            gapAfterMs = 300L,
            promise = CallPromise(call)
        )
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        // A missing address becomes an empty string, which then fails the checkBluetoothAddress
        // test in whichever connect path is chosen.
        val address = call.getString("address")?.trim().orEmpty()
        val requestedProfile = call.getString("profile")?.trim().orEmpty()
        val promise = CallPromise(call)
        // Runs off the caller's thread. The SPP paths resolve once connectBlocking returns, while
        // BLE paths park the promise in pendingBleConnect and settle it from their state callback.
        executor.execute {
            try {
                val protocol = normalizeProfile(requestedProfile)
                val cattlerProfile = CattlerDigiBleProfile.resolve(protocol)
                // CattlerDigi profiles are checked first, then DGP80, then native Digi-Star; only
                // the classic profile reaches the plain blocking SPP connect.
                if (cattlerProfile != null) {
                    connectCattlerDigi(address, cattlerProfile, promise)
                } else if (protocol == "DGP80") {
                    connectDgp80(address, promise)
                } else if (protocol == "DIGISTAR_NATIVE_BLUETOOTH") {
                    connectDigiStarNative(address, promise)
                } else {
                    connectBlocking(address, CLASSIC_PROFILE)
                    promise.resolve(null)
                }
            } catch (error: Throwable) {
                promise.reject(
                    "ERR_DIGISTAR_CONNECT",
                    error.message ?: "Não foi possível conectar à balança.",
                    error
                )
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // Emits a disconnected state and rejects any BLE connect that is still pending.
        disconnectInternal(emitState = true)
        call.resolve()
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val command = call.getString("message") ?: ""
        val promise = CallPromise(call)
        executor.execute {
            try {
                // Routing follows currentProfile. A DGP80 linked over SPP has no BLE client, so it
                // falls through to the socket branch.
                if (CattlerDigiBleProfile.resolve(currentProfile) != null) {
                    val client = cattlerClient
                        ?: throw IllegalStateException("A CattlerLink não está conectada.")
                    if (!client.isConnected() || !client.send(command)) {
                        throw IllegalStateException(
                            "Não foi possível enviar o comando $currentProfile."
                        )
                    }
                } else if (currentProfile == "DGP80" && dgp80Client != null) {
                    val client = dgp80Client
                        ?: throw IllegalStateException("O DGP80 não está conectado.")
                    if (!client.isConnected() || !client.send(command)) {
                        throw IllegalStateException("Não foi possível enviar o comando ao DGP80.")
                    }
                } else if (currentProfile == "DIGISTAR_NATIVE_BLUETOOTH" && digiStarNativeClient != null) {
                    val client = digiStarNativeClient
                        ?: throw IllegalStateException("A Digi-Star nativa não está conectada.")
                    // The native client takes no command text, so any send only asks it for a
                    // weight reading.
                    if (!client.isConnected() || !client.requestWeight()) {
                        throw IllegalStateException(
                            "Não foi possível solicitar a leitura da Digi-Star nativa."
                        )
                    }
                } else {
                    val activeSocket = socket
                        ?: throw IllegalStateException("A balança não está conectada.")
                    if (!activeSocket.isConnected) {
                        throw IllegalStateException("A balança não está conectada.")
                    }
                    // Taken so this write cannot interleave with validateProtocol's PING on the
                    // same stream.
                    synchronized(socketLock) {
                        activeSocket.outputStream.write(command.toByteArray(StandardCharsets.US_ASCII))
                        activeSocket.outputStream.flush()
                    }
                }
                promise.resolve(null)
            } catch (error: Throwable) {
                promise.reject(
                    "ERR_DIGISTAR_SEND",
                    error.message ?: "Não foi possível enviar o comando à balança.",
                    error
                )
            }
        }
    }

    // Stops any scan and the link without emitting events, then interrupts the threads of both
    // executors.
    override fun handleOnDestroy() {
        stopActiveScan()
        disconnectInternal(emitState = false)
        beepExecutor.shutdownNow()
        executor.shutdownNow()
        super.handleOnDestroy()
    }

    private fun enqueueBeep(
        count: Int,
        volumePercent: Int,
        durationMs: Int,
        intervalMs: Long,
        gapAfterMs: Long,
        promise: NativePromise
    ) {
        // Each repeat starts a tone of durationMs and sleeps intervalMs. For playBeep, a 90 ms
        // tone is followed by 90 ms of silence, and three beeps take about 540 ms.
        beepExecutor.execute {
            var generator: ToneGenerator? = null
            try {
                generator = ToneGenerator(AudioManager.STREAM_MUSIC, volumePercent)
                repeat(count) {
                    generator.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs)
                    Thread.sleep(intervalMs)
                }
                // The resolve also waits out gapAfterMs, so the promise settles only after the
                // trailing pause.
                Thread.sleep(gapAfterMs)
                promise.resolve(null)
            } catch (error: Throwable) {
                promise.reject(
                    "ERR_DIGISTAR_BEEP",
                    error.message ?: "Não foi possível reproduzir o aviso sonoro.",
                    error
                )
            } finally {
                // Released on every outcome; if the constructor failed, the generator is still
                // null and nothing is released.
                generator?.release()
            }
        }
    }

    // Enforced only on API 31 and later; earlier releases have no runtime connect permission to
    // check.
    private fun ensureConnectPermission() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(nativeContext, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Permissão para dispositivos Bluetooth próximos não concedida.")
        }
    }

    // Scanning needs BLUETOOTH_SCAN on API 31 and later and fine location before that; a missing
    // grant throws SecurityException.
    private fun ensureScanPermission() {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (ContextCompat.checkSelfPermission(nativeContext, permission) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Permissao para procurar dispositivos Bluetooth nao concedida.")
        }
    }

    private fun scanDevices(promise: NativePromise) {
        ensureConnectPermission()
        ensureScanPermission()
        val bluetoothAdapter = adapter
            ?: throw IllegalStateException("Bluetooth nao disponivel neste aparelho.")
        if (!bluetoothAdapter.isEnabled) {
            throw IllegalStateException("Bluetooth esta desligado.")
        }

        // Keyed by address and seeded with bonded devices. A scan result for the same address
        // replaces the bonded entry but keeps its insertion position.
        val discovered = linkedMapOf<String, Map<String, Any?>>()
        bluetoothAdapter.bondedDevices.forEach { device ->
            discovered[device.address] = devicePayload(device)
        }
        val scanner = bluetoothAdapter.bluetoothLeScanner
        // Without an LE scanner, only bonded devices are returned, immediately.
        if (scanner == null) {
            promise.resolve(mapOf("devices" to sortDevices(discovered.values.toList())))
            return
        }

        val scanCallback = ScanDevicesCallback(this, discovered, promise)
        // Only one scan may run at a time; a second getDevices while one is active is rejected.
        synchronized(scanLock) {
            if (activeScanCallback != null) {
                throw IllegalStateException("Ja existe uma procura Bluetooth em andamento.")
            }
            activeScanCallback = scanCallback
        }
        // startScan and the stop timer both run on the main looper.
        mainHandler.post {
            try {
                val settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .build()
                // A null filter list reports every advertiser; narrowing happens only through the
                // sort order.
                scanner.startScan(null, settings, scanCallback)
                mainHandler.postDelayed({
                    // Only the current owner of activeScanCallback may finish the scan. If a
                    // failure or stopActiveScan already cleared it, this timer does nothing.
                    val isStillActive = synchronized(scanLock) {
                        if (activeScanCallback !== scanCallback) {
                            false
                        } else {
                            activeScanCallback = null
                            true
                        }
                    }
                    if (!isStillActive) return@postDelayed
                    runCatching { scanner.stopScan(scanCallback) }
                    // The map is read under the same lock the callback writes under.
                    val results = synchronized(scanLock) {
                        sortDevices(discovered.values.toList())
                    }
                    promise.resolve(mapOf("devices" to results))
                }, BLE_SCAN_DURATION_MS)
            } catch (error: Throwable) {
                // Clears the slot only if it still holds this scan, then rejects, so a later
                // getDevices can start.
                synchronized(scanLock) {
                    if (activeScanCallback === scanCallback) activeScanCallback = null
                }
                promise.reject(
                    "ERR_DIGISTAR_SCAN",
                    error.message ?: "Nao foi possivel iniciar a procura Bluetooth LE.",
                    error
                )
            }
        }
    }

    // The slot is cleared before stopping, so the pending timer and any late scan results treat
    // the scan as finished.
    private fun stopActiveScan() {
        val scanCallback = synchronized(scanLock) {
            val current = activeScanCallback
            activeScanCallback = null
            current
        } ?: return
        runCatching {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    // Builds the map the web layer sees for one device. The rssi key exists only for scan results,
    // which lets sortDevices place bonded-only entries after scanned ones.
    internal fun devicePayload(
        device: BluetoothDevice,
        forcedName: String? = null,
        rssi: Int? = null,
        serviceUuids: List<String> = emptyList()
    ): Map<String, Any?> {
        val name = forcedName ?: safeDeviceName(device)
        val transport = when (device.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
            BluetoothDevice.DEVICE_TYPE_LE -> "ble"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
            else -> "unknown"
        }
        val payload = mutableMapOf<String, Any?>(
            "name" to name,
            "address" to device.address,
            "bondState" to device.bondState,
            "transport" to transport,
            "serviceUuids" to serviceUuids,
            "nativeDigiStar" to serviceUuids.any {
                it.equals(DigiStarNativeBleClient.SERVICE_UUID.toString(), ignoreCase = true)
            }
        )
        if (rssi != null) payload["rssi"] = rssi
        return payload
    }

    // Reading the name can throw SecurityException without connect permission; that case and a
    // null or blank name all yield the same placeholder.
    internal fun safeDeviceName(device: BluetoothDevice): String {
        return try {
            device.name?.takeIf { it.isNotBlank() } ?: "Dispositivo sem nome"
        } catch (_: SecurityException) {
            "Dispositivo sem nome"
        }
    }

    // The order is native Digi-Star first, then stronger RSSI with a missing RSSI last, then
    // case-insensitive name, then address. For example, two non-native devices at -50 and -70 list
    // -50 first.
    private fun sortDevices(devices: List<Map<String, Any?>>): List<Map<String, Any?>> {
        return devices.sortedWith(
            compareByDescending<Map<String, Any?>> { device ->
                device["nativeDigiStar"] == true
            }.thenByDescending { device ->
                (device["rssi"] as? Int) ?: Int.MIN_VALUE
            }.thenBy { device ->
                (device["name"] as? String).orEmpty().lowercase(Locale.ROOT)
            }.thenBy { device ->
                (device["address"] as? String).orEmpty()
            }
        )
    }

    // Accepts exact ids for the classic, native and DGP80 profiles, and otherwise a CattlerDigi
    // profile id. Anything else throws IllegalArgumentException, which connect turns into a
    // rejection.
    private fun normalizeProfile(profile: String): String {
        if (profile == CLASSIC_PROFILE) return CLASSIC_PROFILE
        if (profile == "DIGISTAR_NATIVE_BLUETOOTH") return "DIGISTAR_NATIVE_BLUETOOTH"
        if (profile == "DGP80") return "DGP80"
        return CattlerDigiBleProfile.resolve(profile)?.id
            ?: throw IllegalArgumentException("Protocolo de balanca desconhecido: $profile")
    }

    // Unknown ids and the classic profile both map to the classic label.
    private fun profileLabel(profile: String): String = when (profile) {
        "CATTLER_405_GENERALE" -> "CattlerLink 405 / Generale"
        "CATTLER_907_DIGISTAR" -> "CattlerLink 907 / Digi-Star"
        "DGP80" -> "FeedTracer DGP80"
        "DIGISTAR_NATIVE_BLUETOOTH" -> "Digi-Star/TMR Bluetooth nativo"
        else -> CLASSIC_PROFILE_LABEL
    }

    private fun connectCattlerDigi(
        address: String,
        profile: CattlerDigiBleProfile,
        promise: NativePromise
    ) {
        ensureConnectPermission()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException("Endereco Bluetooth invalido.")
        }
        val bluetooth = adapter
            ?: throw IllegalStateException("Bluetooth nao disponivel neste aparelho.")
        if (!bluetooth.isEnabled) throw IllegalStateException("Bluetooth esta desligado.")

        // Tears down any previous link first. A connect still pending from it is rejected as
        // cancelled before this promise takes the slot.
        disconnectInternal(emitState = false)
        currentProfile = profile.id
        currentTransport = "BLE"
        currentAddress = address
        currentDeviceName = profile.expectedName
        pendingBleConnect = promise
        val client = CattlerDigiBleClient(
            context = nativeContext,
            adapter = bluetooth,
            profile = profile,
            onState = { nextState, deviceName, error ->
                currentAddress = address
                currentDeviceName = deviceName ?: profile.expectedName
                currentProfile = profile.id
                val readyPromise = synchronized(socketLock) {
                    state = nextState
                    if (nextState == "connected" || nextState == "error") {
                        pendingBleConnect.also { pendingBleConnect = null }
                    } else {
                        null
                    }
                }
                emitConnectionState(nextState, error)
                when (nextState) {
                    "connected" -> readyPromise?.resolve(null)
                    "error" -> {
                        // An error without a message still gets a text naming the profile id.
                        val exception = IOException(error ?: "Falha na conexao ${profile.id}.")
                        readyPromise?.reject(
                            "ERR_DIGISTAR_CONNECT",
                            exception.message,
                            exception
                        )
                    }
                }
            },
            onLine = { line -> emitLine(line) }
        )
        cattlerClient = client
        // Returns at once; the promise settles later from onState.
        client.connect(address)
    }

    private fun connectDgp80(address: String, promise: NativePromise) {
        ensureConnectPermission()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException("Endereço Bluetooth inválido.")
        }
        val bluetooth = adapter
            ?: throw IllegalStateException("Bluetooth não disponível neste aparelho.")
        if (!bluetooth.isEnabled) throw IllegalStateException("Bluetooth está desligado.")

        val device = bluetooth.getRemoteDevice(address)
        val name = safeDeviceName(device)
        // A classic-only device skips BLE and goes straight to the SPP path.
        if (device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            connectBlocking(address, "DGP80")
            promise.resolve(null)
            return
        }

        disconnectInternal(emitState = false)
        currentProfile = "DGP80"
        currentTransport = "BLE"
        currentAddress = address
        currentDeviceName = name
        pendingBleConnect = promise
        val client = Dgp80BleClient(
            context = nativeContext,
            adapter = bluetooth,
            onState = { nextState, deviceName, error ->
                currentAddress = address
                currentDeviceName = deviceName ?: "FeedTracer-DGP80-BLE"
                currentProfile = "DGP80"
                if (nextState == "connected") {
                    val readyPromise = synchronized(socketLock) {
                        state = nextState
                        pendingBleConnect.also { pendingBleConnect = null }
                    }
                    emitConnectionState("connected")
                    readyPromise?.resolve(null)
                } else if (nextState == "error") {
                    val readyPromise = synchronized(socketLock) {
                        // Stay in "connecting" while a pending connect may fall back to SPP.
                        state = "connecting"
                        pendingBleConnect.also { pendingBleConnect = null }
                    }
                    // The failed BLE client is dropped before the fallback, so connectBlocking's
                    // disconnectInternal finds no client and no pending promise to cancel.
                    dgp80Client?.disconnect(emitState = false)
                    dgp80Client = null
                    // Falls back to SPP only while a connect is pending and the device is not
                    // LE-only. An error after connecting, or on an LE-only device, reports an
                    // error instead.
                    if (readyPromise != null && device.type != BluetoothDevice.DEVICE_TYPE_LE) {
                        executor.execute {
                            try {
                                connectBlocking(address, "DGP80")
                                readyPromise.resolve(null)
                            } catch (fallbackError: Throwable) {
                                readyPromise.reject(
                                    "ERR_DIGISTAR_CONNECT",
                                    "Não foi possível conectar ao DGP80 por BLE nem por SPP. " +
                                        listOfNotNull(error, fallbackError.message).joinToString(" | "),
                                    fallbackError
                                )
                            }
                        }
                    } else {
                        state = "error"
                        emitConnectionState("error", error ?: "A conexão BLE do DGP80 foi encerrada.")
                        readyPromise?.reject(
                            "ERR_DIGISTAR_CONNECT",
                            error ?: "Falha ao validar o protocolo DGP80.",
                            null
                        )
                    }
                } else {
                    // Other states pass straight through and never touch the pending promise.
                    state = nextState
                    emitConnectionState(nextState, error)
                }
            },
            onLine = { line -> emitLine(line) }
        )
        dgp80Client = client
        client.connect(address)
    }

    private fun connectDigiStarNative(address: String, promise: NativePromise) {
        ensureConnectPermission()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException("Endereço Bluetooth inválido.")
        }
        val bluetooth = adapter
            ?: throw IllegalStateException("Bluetooth não disponível neste aparelho.")
        if (!bluetooth.isEnabled) throw IllegalStateException("Bluetooth está desligado.")

        disconnectInternal(emitState = false)
        currentProfile = "DIGISTAR_NATIVE_BLUETOOTH"
        currentTransport = "BLE"
        currentAddress = address
        currentDeviceName = safeDeviceName(bluetooth.getRemoteDevice(address))
        pendingBleConnect = promise
        val client = DigiStarNativeBleClient(
            context = nativeContext,
            adapter = bluetooth,
            onState = { nextState, deviceName, error ->
                currentAddress = address
                currentDeviceName = deviceName ?: "Digi-Star/TMR"
                currentProfile = "DIGISTAR_NATIVE_BLUETOOTH"
                val readyPromise = synchronized(socketLock) {
                    state = nextState
                    if (nextState == "connected" || nextState == "error") {
                        pendingBleConnect.also { pendingBleConnect = null }
                    } else null
                }
                emitConnectionState(nextState, error)
                when (nextState) {
                    "connected" -> readyPromise?.resolve(null)
                    "error" -> {
                        val exception = IOException(
                            error ?: "Falha na conexão Bluetooth nativa Digi-Star."
                        )
                        readyPromise?.reject(
                            "ERR_DIGISTAR_CONNECT",
                            exception.message,
                            exception
                        )
                    }
                }
            },
            onLine = { line -> emitLine(line) }
        )
        digiStarNativeClient = client
        client.connect(address)
    }

    // Opens the classic SPP link on the calling thread and tries three socket variants in turn.
    // The protocol is validated unless the profile is DGP80. The method returns once the read loop
    // has started, or throws with every attempt's failure text.
    private fun connectBlocking(address: String, profile: String) {
        ensureConnectPermission()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException("Endereço Bluetooth inválido.")
        }
        val bluetooth = adapter
            ?: throw IllegalStateException("Bluetooth não disponível neste aparelho.")
        if (!bluetooth.isEnabled) throw IllegalStateException("Bluetooth está desligado.")

        disconnectInternal(emitState = false)
        currentProfile = profile
        currentTransport = "SPP"
        val device = bluetooth.getRemoteDevice(address)
        // A null device name falls back to the expected name for the profile.
        val deviceName = device.name
            ?: if (profile == "DGP80") "FeedTracer-DGP80" else EXPECTED_DEVICE_NAME
        val attemptSession: Long
        // Bumping session here invalidates any older attempt or read loop before this attempt
        // begins.
        synchronized(socketLock) {
            session += 1
            closeSocketQuietly(socket)
            socket = null
            currentAddress = address
            currentDeviceName = deviceName
            state = "connecting"
            attemptSession = session
        }
        emitConnectionState("connecting")

        // An active discovery slows RFCOMM connects, so it is cancelled; a SecurityException here
        // is ignored and the attempt continues.
        try {
            if (bluetooth.isDiscovering) bluetooth.cancelDiscovery()
        } catch (_: SecurityException) {
        }

        // Tried in order: insecure by UUID, secure by UUID, then reflection on channel 1. The
        // first variant that connects and validates wins.
        val attempts = listOf(
            SocketAttempt("SPP compatível por UUID") { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            SocketAttempt("SPP seguro por UUID") { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            SocketAttempt("SPP direto no canal $RFCOMM_CHANNEL") { createLegacyRfcommSocket(device) }
        )
        val failures = mutableListOf<String>()

        for ((index, attempt) in attempts.withIndex()) {
            var attemptSocket: BluetoothSocket? = null
            try {
                attemptSocket = attempt.create()
                // Published before connect() so that a concurrent disconnect can close this socket
                // and end the blocked connect.
                synchronized(socketLock) {
                    if (session != attemptSession) {
                        closeSocketQuietly(attemptSocket)
                        throw IOException("Conexão Bluetooth cancelada.")
                    }
                    socket = attemptSocket
                }

                attemptSocket.connect()
                val input = BufferedInputStream(attemptSocket.inputStream)
                if (profile != "DGP80") {
                    validateProtocol(attemptSocket, attemptSession, input)
                }
                synchronized(socketLock) {
                    // Checked again after the handshake, because a disconnect may have arrived in
                    // the meantime.
                    if (session != attemptSession || socket !== attemptSocket) {
                        closeSocketQuietly(attemptSocket)
                        throw IOException("Conexão Bluetooth cancelada.")
                    }
                    state = "connected"
                }
                emitConnectionState("connected")
                // The same buffered stream goes to the read loop, so bytes already buffered after
                // the handshake reply are not lost.
                executor.execute { readLoop(attemptSocket, attemptSession, input, profile) }
                return
            } catch (error: Throwable) {
                failures += "${attempt.label}: ${error.message ?: error.javaClass.simpleName}"
                synchronized(socketLock) {
                    // If the session has moved on, cancellation ends all attempts instead of
                    // trying the next variant.
                    if (session != attemptSession) {
                        closeSocketQuietly(attemptSocket)
                        throw IOException("Conexão Bluetooth cancelada.", error)
                    }
                    // The shared slot is cleared only if it still points at this socket.
                    if (socket === attemptSocket) socket = null
                    closeSocketQuietly(attemptSocket)
                }
                // The 800 ms wait applies only between attempts; after the third failure the
                // method goes straight to the error.
                if (index < attempts.lastIndex) Thread.sleep(SOCKET_RETRY_DELAY_MS)
            }
        }

        val failureDetails = failures.joinToString(" | ")
        val error = IOException(
            if (profile == "DGP80") {
                "Não foi possível abrir o DGP80 por BLE nem pelo canal serial SPP. " +
                    "Detalhes: $failureDetails"
            } else {
                "Não foi possível abrir o canal serial da balança. Feche outro celular ou computador " +
                    "conectado ao FeedTracer-Digistar, reinicie o adaptador e tente novamente. " +
                    "Detalhes: $failureDetails"
            }
        )
        // Only a still-current session records the error state.
        synchronized(socketLock) {
            if (session == attemptSession) {
                socket = null
                state = "error"
            }
        }
        emitConnectionState("error", error.message)
        throw error
    }

    // Sends PING and polls the stream until a recognized reply line arrives or
    // HANDSHAKE_TIMEOUT_MS passes. Every completed line, recognized or not, is also emitted to the
    // web layer.
    private fun validateProtocol(
        activeSocket: BluetoothSocket,
        activeSession: Long,
        input: BufferedInputStream
    ) {
        synchronized(socketLock) {
            if (session != activeSession || socket !== activeSocket) {
                throw IOException("Conexão Bluetooth cancelada.")
            }
            activeSocket.outputStream.write(PING_COMMAND)
            activeSocket.outputStream.flush()
        }

        val deadline = SystemClock.elapsedRealtime() + HANDSHAKE_TIMEOUT_MS
        val line = StringBuilder()
        // available() is polled instead of a blocking read, so the deadline and session checks run
        // at least every 25 ms.
        while (SystemClock.elapsedRealtime() < deadline) {
            synchronized(socketLock) {
                if (session != activeSession || socket !== activeSocket) {
                    throw IOException("Conexão Bluetooth cancelada.")
                }
            }

            val available = input.available()
            if (available <= 0) {
                Thread.sleep(HANDSHAKE_POLL_MS)
                continue
            }

            repeat(available) {
                val value = input.read()
                if (value == -1) {
                    throw IOException("O adaptador encerrou o canal serial durante a validação.")
                }
                val completed = appendByte(line, value)
                if (completed != null) {
                    emitLine(completed)
                    // The return leaves validateProtocol from inside the inline repeat; unread
                    // bytes stay in the buffered stream for readLoop.
                    if (isDigistarProtocolLine(completed)) return
                }
            }
        }

        throw IOException(
            "O Bluetooth abriu, mas o dispositivo não respondeu ao comando PING nem enviou PESO=."
        )
    }

    // Reads one byte at a time until the stream ends, a read fails, or the thread is interrupted.
    // DGP80 bytes go through the stream decoder and Dgp80Protocol filter; other profiles go
    // through appendByte. Lines are emitted only while this socket and session are still current.
    internal fun readLoop(
        activeSocket: BluetoothSocket,
        activeSession: Long,
        input: BufferedInputStream,
        profile: String
    ) {
        val line = StringBuilder()
        val isDgp80 = profile == "DGP80"
        val dgp80Decoder = if (isDgp80) Dgp80StreamDecoder() else null
        try {
            while (!Thread.currentThread().isInterrupted) {
                val value = input.read()
                if (value == -1) throw IOException("A balança encerrou a conexão Bluetooth.")
                if (dgp80Decoder != null) {
                    dgp80Decoder.append(byteArrayOf(value.toByte()))
                        .forEach { payload ->
                            if (session == activeSession && socket === activeSocket &&
                                Dgp80Protocol.accepts(payload)
                            ) {
                                emitLine(payload)
                            }
                        }
                } else {
                    val completed = appendByte(line, value)
                    if (completed != null && session == activeSession && socket === activeSocket) {
                        emitLine(completed)
                    }
                }
            }
        } catch (error: Throwable) {
            // Every exit, including end of stream, is reported through finishReadLoop.
            finishReadLoop(activeSocket, activeSession, error)
        }
    }

    // Each byte becomes one char. A newline ends the line and drops one trailing carriage return,
    // so "PESO=12\r\n" yields PESO=12, while an empty line yields null. When the buffer already
    // holds 512 chars, the next byte clears it and is itself dropped, so only the tail of an
    // overlong line is emitted.
    private fun appendByte(line: StringBuilder, value: Int): String? {
        val character = value.toChar()
        if (character == '\n') {
            val completed = line.toString().removeSuffix("\r")
            line.setLength(0)
            return completed.ifEmpty { null }
        }
        if (line.length >= MAX_LINE_LENGTH) {
            line.setLength(0)
        } else {
            line.append(character)
        }
        return null
    }

    private fun emitLine(line: String) {
        val receivedAt = nextLineReceivedAt()
        notifyListeners(
            "onLine",
            jsObject(
                mapOf(
                    "line" to line,
                    "receivedAt" to receivedAt.toDouble()
                )
            )
        )
    }

    // Returns strictly increasing times. If the clock reads 1000 and the last value was 1000, it
    // returns 1001, so receivedAt values never tie.
    @Synchronized
    private fun nextLineReceivedAt(): Long {
        val now = System.currentTimeMillis()
        lastLineReceivedAt = if (now <= lastLineReceivedAt) lastLineReceivedAt + 1 else now
        return lastLineReceivedAt
    }

    // These replies show the adapter speaks the expected protocol: PONG, SEM_PESO, a PESO=
    // reading, or a DEVICE= banner naming the expected device.
    private fun isDigistarProtocolLine(line: String): Boolean =
        line == "PONG" || line == "SEM_PESO" ||
            line.startsWith("PESO=") ||
            line.startsWith("DEVICE=$EXPECTED_DEVICE_NAME;")

    // createRfcommSocket(int) is looked up by reflection. A missing method or a non-socket result
    // counts as a failure of this attempt only.
    private fun createLegacyRfcommSocket(device: BluetoothDevice): BluetoothSocket {
        val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        return method.invoke(device, RFCOMM_CHANNEL) as? BluetoothSocket
            ?: throw IOException("O Android não disponibilizou o canal RFCOMM direto.")
    }

    private fun finishReadLoop(
        activeSocket: BluetoothSocket,
        activeSession: Long,
        error: Throwable
    ) {
        // A loop for a replaced socket or an old session exits silently, so it cannot overwrite
        // the state of a newer connection.
        val shouldEmit = synchronized(socketLock) {
            if (session != activeSession || socket !== activeSocket) {
                false
            } else {
                closeSocketQuietly(activeSocket)
                socket = null
                state = "disconnected"
                true
            }
        }
        if (shouldEmit) emitConnectionState("disconnected", error.message)
    }

    // Bumps session so every running attempt and read loop stops acting. Clients are shut down and
    // a pending connect is rejected after the lock is released.
    private fun disconnectInternal(emitState: Boolean) {
        val disconnect = synchronized(socketLock) {
            session += 1
            closeSocketQuietly(socket)
            socket = null
            val cattler = cattlerClient
            cattlerClient = null
            val dgp80 = dgp80Client
            dgp80Client = null
            val digiStarNative = digiStarNativeClient
            digiStarNativeClient = null
            val promise = pendingBleConnect
            pendingBleConnect = null
            state = "disconnected"
            DisconnectBundle(cattler, dgp80, digiStarNative, promise)
        }
        disconnect.cattler?.disconnect(emitState = false)
        disconnect.dgp80?.disconnect(emitState = false)
        disconnect.digiStarNative?.disconnect(emitState = false)
        disconnect.promise?.let { promise ->
            val exception = IOException("Conexao Bluetooth cancelada.")
            promise.reject(
                "ERR_DIGISTAR_CONNECT",
                exception.message,
                exception
            )
        }
        // Connect paths pass false, so the web layer sees no disconnected event before the new
        // connecting state.
        if (emitState) emitConnectionState("disconnected")
    }

    private fun closeSocketQuietly(target: BluetoothSocket?) {
        try {
            target?.close()
        } catch (_: IOException) {
        }
    }

    // Reads the volatile fields without taking the lock; error is set only for the event being
    // emitted.
    private fun statusPayload(error: String? = null): Map<String, String?> {
        return mapOf(
            "state" to state,
            "address" to currentAddress,
            "deviceName" to currentDeviceName,
            "profile" to currentProfile,
            "profileLabel" to profileLabel(currentProfile),
            "transport" to currentTransport,
            "error" to error
        )
    }

    // Also stores state, outside socketLock, so the stored state matches the last emitted event.
    private fun emitConnectionState(nextState: String, error: String? = null) {
        state = nextState
        Log.i(
            "FeedTracerBluetooth",
            "$currentTransport $currentAddress $currentProfile $nextState ${error.orEmpty()}"
        )
        notifyListeners("onConnectionState", jsObject(statusPayload(error = error)))
    }

    // Lets the scan callback and the connect paths settle a call without handling PluginCall
    // directly.
    internal interface NativePromise {
        fun resolve(value: Any?)
        fun reject(code: String, message: String?, error: Throwable?)
    }

    private class CallPromise(
        private val call: PluginCall
    ) : NativePromise {
        /**
         * A null value resolves empty, a map becomes the result object, and any other value is
         * wrapped as {value: ...}.
         */
        override fun resolve(value: Any?) {
            if (value == null) {
                call.resolve()
            } else {
                @Suppress("UNCHECKED_CAST")
                call.resolve(jsObject(value as? Map<String, Any?> ?: mapOf("value" to value)))
            }
        }

        override fun reject(code: String, message: String?, error: Throwable?) {
            // A null message falls back to the error code as the text.
            call.reject(message ?: code, code, error?.asException())
        }
    }

}
