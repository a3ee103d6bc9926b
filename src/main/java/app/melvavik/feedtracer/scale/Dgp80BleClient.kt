/*
 * Connects to a DGP80 device over Bluetooth LE through a Nordic UART service, writes ASCII
 * commands to its receive characteristic and turns notification bytes from its transmit
 * characteristic into accepted text lines. Each connect attempt takes a generation token, and
 * every GATT callback is posted to the main looper and dropped unless that token and the GATT
 * object are still current. Setup runs in a fixed order: connection, an optional MTU request,
 * service discovery, then enabling notifications; only a successful descriptor write reports the
 * link as connected. Any GATT failure, timeout or remote drop goes through fail, which ends the
 * attempt once, closes GATT and reports an error.
 */
package app.melvavik.feedtracer.scale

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
import android.util.Log
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * onState receives "connecting", "connected", "disconnected" or "error" with the device name and
 * an optional message; onLine receives each accepted line on the main thread.
 */
class Dgp80BleClient(
  private val context: Context,
  private val adapter: BluetoothAdapter,
  private val onState: (state: String, deviceName: String?, message: String?) -> Unit,
  private val onLine: (String) -> Unit,
) {
  private val main = Handler(Looper.getMainLooper())
  private val streamDecoder = Dgp80StreamDecoder()
  /**
   * Advanced by connect, disconnect and fail; callbacks and delayed tasks carrying an older token
   * are ignored.
   */
  @Volatile private var generation = 0L
  @Volatile private var gatt: BluetoothGatt? = null
  @Volatile private var rxCharacteristic: BluetoothGattCharacteristic? = null
  private var deviceName: String = EXPECTED_BLE_NAME
  @Volatile private var connected = false
  /**
   * Both onMtuChanged and the two-second fallback call discover, so this flag lets only the first
   * one start discovery.
   */
  private var discoveryStarted = false
  /**
   * Counts lines that Dgp80Protocol rejected and is reset on each connect.
   */
  private var rejectedLines = 0

  fun connect(address: String) {
    // Tears down any earlier attempt silently, so only the state of the new attempt is reported.
    disconnect(emitState = false)
    generation += 1L
    val token = generation
    val device = adapter.getRemoteDevice(address)
    deviceName = readDeviceName(device)
    discoveryStarted = false
    rejectedLines = 0
    Log.i("FeedTracerBluetooth", "BLE ${device.address}: iniciando conexão DGP80")
    onState("connecting", deviceName, null)
    // Fires after 20,000 ms. If connect ran with token 5 and then disconnect moved generation to
    // 6, the check fails and nothing is reported.
    main.postDelayed({
      if (token == generation && !connected) {
        fail(token, "O Bluetooth escolhido não concluiu a conexão DGP80 em 20 segundos.")
      }
    }, CONNECTION_TIMEOUT_MS)
    // Opens GATT later on the main looper, and skips this if another connect or disconnect has run
    // since; autoConnect is false and transport is LE.
    main.post {
      if (token != generation) return@post
      try {
        gatt = device.connectGatt(context, false, callback(token), BluetoothDevice.TRANSPORT_LE)
      } catch (error: Throwable) {
        fail(token, "Não foi possível iniciar a conexão BLE do DGP80.", error)
      }
    }
  }

  fun disconnect(emitState: Boolean = true) {
    generation += 1L
    connected = false
    streamDecoder.clear()
    rxCharacteristic = null
    closeGatt(gatt)
    gatt = null
    if (emitState) onState("disconnected", deviceName, null)
  }

  /**
   * Bytes go out as US-ASCII, and the result is false when no link is set up or the write is
   * refused.
   */
  fun send(message: String): Boolean = write(message.toByteArray(StandardCharsets.US_ASCII))

  /**
   * All three are needed, because rxCharacteristic and gatt are set before the notification
   * descriptor is confirmed.
   */
  fun isConnected(): Boolean = connected && gatt != null && rxCharacteristic != null

  /**
   * Staleness is checked when the task runs on the main thread, not when the binder callback posts
   * it.
   */
  private fun dispatch(token: Long, callbackGatt: BluetoothGatt, action: () -> Unit) {
    main.post {
      if (isCurrent(token, callbackGatt)) action()
    }
  }

  private fun discover(token: Long, callbackGatt: BluetoothGatt) {
    if (!isCurrent(token, callbackGatt) || discoveryStarted) return
    discoveryStarted = true
    if (!callbackGatt.discoverServices()) {
      fail(token, "O Bluetooth conectou, mas não iniciou a descoberta dos serviços.")
    }
  }

  private fun callback(token: Long): BluetoothGattCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(callbackGatt: BluetoothGatt, status: Int, newState: Int) {
      dispatch(token, callbackGatt) {
        Log.i("FeedTracerBluetooth", "BLE estado=$newState GATT=$status")
        if (status != BluetoothGatt.GATT_SUCCESS) {
          fail(token, "Falha GATT ao conectar ao DGP80 (código $status).")
          return@dispatch
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          // Requests an MTU of 185. If the request is not accepted, discovery starts at once;
          // otherwise the delayed call below covers a lost onMtuChanged.
          callbackGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
          if (!callbackGatt.requestMtu(185)) {
            discover(token, callbackGatt)
          } else {
            // Descobre os serviços mesmo se onMtuChanged não chegar
            main.postDelayed({ discover(token, callbackGatt) }, 2_000L)
          }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          // A local disconnect() has already advanced generation and cleared gatt, so only remote
          // or unexpected drops reach this.
          fail(token, "A conexão BLE do DGP80 foi encerrada.")
        }
      }
    }

    override fun onMtuChanged(callbackGatt: BluetoothGatt, mtu: Int, status: Int) {
      dispatch(token, callbackGatt) {
        Log.i("FeedTracerBluetooth", "BLE MTU=$mtu GATT=$status")
        // Discovery proceeds whatever the MTU status.
        discover(token, callbackGatt)
      }
    }

    override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) {
      dispatch(token, callbackGatt) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          fail(token, "Não foi possível descobrir o Nordic UART do DGP80 (código $status).")
          return@dispatch
        }
        val service = callbackGatt.getService(NUS_SERVICE)
        val rx = service?.getCharacteristic(NUS_RX)
        val tx = service?.getCharacteristic(NUS_TX)
        val cccd = tx?.getDescriptor(CCCD)
        // The service, both characteristics and the notification descriptor on TX must all exist.
        if (rx == null || tx == null || cccd == null) {
          fail(token, "O dispositivo não oferece o perfil FT-DGP80/1 (Nordic UART).")
          return@dispatch
        }
        rxCharacteristic = rx
        if (!callbackGatt.setCharacteristicNotification(tx, true)) {
          fail(token, "Não foi possível ativar as notificações do DGP80.")
          return@dispatch
        }
        // From API 33 writeDescriptor takes the value and returns a status code; older releases
        // set the value on the descriptor and return a boolean.
        @Suppress("DEPRECATION")
        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          callbackGatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
            BluetoothGatt.GATT_SUCCESS
        } else {
          cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
          callbackGatt.writeDescriptor(cccd)
        }
        if (!written) fail(token, "Não foi possível registrar as notificações FT-DGP80/1.")
      }
    }

    override fun onDescriptorWrite(
      callbackGatt: BluetoothGatt,
      descriptor: BluetoothGattDescriptor,
      status: Int,
    ) {
      dispatch(token, callbackGatt) {
        // Only the CCCD write completes setup.
        if (descriptor.uuid != CCCD) return@dispatch
        if (status == BluetoothGatt.GATT_SUCCESS) {
          connected = true
          onState("connected", deviceName, null)
        } else {
          fail(token, "O DGP80 recusou a ativação das notificações (código $status).")
        }
      }
    }

    override fun onCharacteristicChanged(
      callbackGatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
    ) {
      // Copied so the posted task keeps its own snapshot of the notification.
      val bytes = value.copyOf()
      dispatch(token, callbackGatt) {
        if (characteristic.uuid == NUS_TX) append(bytes)
      }
    }

    @Deprecated("Usado em Android anterior à API 33")
    override fun onCharacteristicChanged(callbackGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      // The SDK check limits this overload to releases before API 33, so the three-argument
      // overload handles newer ones.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && characteristic.uuid == NUS_TX) {
        @Suppress("DEPRECATION")
        val bytes = characteristic.value?.copyOf() ?: ByteArray(0)
        dispatch(token, callbackGatt) { append(bytes) }
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun write(payload: ByteArray): Boolean = synchronized(this) {
    val target = gatt ?: return false
    val characteristic = rxCharacteristic ?: return false
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        target.writeCharacteristic(characteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
          BluetoothGatt.GATT_SUCCESS
      } else {
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        characteristic.value = payload
        target.writeCharacteristic(characteristic)
      }
    } catch (_: Throwable) {
      false
    }
  }

  private fun append(payload: ByteArray) {
    // Only lines returned by the decoder are checked, and each accepted one goes to onLine in
    // order.
    streamDecoder.append(payload).forEach { line ->
      if (Dgp80Protocol.accepts(line)) {
        onLine(line)
      } else {
        rejectedLines++
      }
    }
  }

  /**
   * Runs once per attempt, because the first call advances generation and later calls with the
   * same token return. A cause message that is not blank is appended after a space.
   */
  private fun fail(token: Long, message: String, cause: Throwable? = null) {
    if (token != generation) return
    generation += 1L
    connected = false
    rxCharacteristic = null
    streamDecoder.clear()
    closeGatt(gatt)
    gatt = null
    onState("error", deviceName, cause?.message?.takeIf { it.isNotBlank() }?.let { "$message $it" } ?: message)
  }

  /**
   * Falls back to the expected BLE name when the name is null or blank, or when reading it throws
   * SecurityException.
   */
  private fun readDeviceName(device: BluetoothDevice): String = try {
    device.name?.takeIf { it.isNotBlank() } ?: EXPECTED_BLE_NAME
  } catch (_: SecurityException) {
    EXPECTED_BLE_NAME
  }

  private fun closeGatt(target: BluetoothGatt?) {
    // Each step is wrapped on its own, so a failing disconnect still lets close run.
    runCatching { target?.disconnect() }
    runCatching { target?.close() }
  }

  private fun isCurrent(token: Long, callbackGatt: BluetoothGatt): Boolean =
    token == generation && callbackGatt == gatt

  companion object {
    const val PROFILE = "DGP80"
    const val PROFILE_LABEL = "FeedTracer DGP80"
    const val EXPECTED_SPP_NAME = "FeedTracer-DGP80"
    const val EXPECTED_BLE_NAME = "FeedTracer-DGP80-BLE"
    private const val CONNECTION_TIMEOUT_MS = 20_000L
    /**
     * Public for callers; RX below takes writes and TX sends notifications.
     */
    val NUS_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val NUS_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val NUS_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * The standard Client Characteristic Configuration descriptor used to switch on notifications.
     */
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }
}
