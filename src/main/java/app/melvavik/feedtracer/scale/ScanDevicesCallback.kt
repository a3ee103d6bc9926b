/*
 * Records BLE scan results in the plugin's shared device map, keyed by address. Repeated
 * advertisements replace the entry with the latest name, RSSI and lowercase service UUIDs. Each
 * write and the failure path first confirm under scanLock that this is still the active scan, so
 * late results are dropped.
 */
package app.melvavik.feedtracer.scale

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import java.util.LinkedHashMap
import java.util.Locale

@SuppressLint("MissingPermission")
class ScanDevicesCallback internal constructor(
    private val plugin: FeedTracerScalePlugin,
    private val devices: LinkedHashMap<String, Map<String, Any?>>,
    private val promise: FeedTracerScalePlugin.NativePromise,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val advertisedName = result.scanRecord?.deviceName ?: plugin.safeDeviceName(result.device)
        val uuids = result.scanRecord?.serviceUuids.orEmpty().map { it.uuid.toString().lowercase(Locale.ROOT) }
        synchronized(plugin.scanLock) {
            if (plugin.activeScanCallback !== this) return
            devices[result.device.address] = plugin.devicePayload(
                result.device,
                advertisedName.ifBlank { "Dispositivo sem nome" },
                result.rssi,
                uuids,
            )
        }
    }

    override fun onScanFailed(errorCode: Int) {
        val shouldReject = synchronized(plugin.scanLock) {
            if (plugin.activeScanCallback !== this) return@synchronized false
            plugin.activeScanCallback = null
            true
        }
        if (shouldReject) {
            // The slot was cleared first, so the plugin's timer never also resolves this promise.
            promise.reject("ERR_DIGISTAR_SCAN", "A procura Bluetooth LE falhou (codigo $errorCode).", null)
        }
    }
}
