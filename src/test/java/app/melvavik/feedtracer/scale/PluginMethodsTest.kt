/*
 * Exercises the plug-in methods that need no scale connection: permission requests, availability,
 * bonded and scanned device lists, scan failures, idle status, beep limits, disconnect and scan
 * cleanup on destroy. Each test starts a fresh page with Bluetooth enabled but without
 * permissions, so tests that need them call grantBluetooth first. Permission answers go through
 * the activity, as the system would deliver them, so the pending call is resolved by the plug-in.
 */
package app.melvavik.feedtracer.scale

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import app.melvavik.feedtracer.scale.stubs.ScaleBluetooth
import app.melvavik.feedtracer.scale.testapp.ScaleWebPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class PluginMethodsTest {
    private lateinit var page: ScaleWebPage

    @Before
    fun startApp() {
        page = ScaleWebPage()
        ScaleBluetooth.setEnabled(true)
    }

    /**
     * Checks that both nearby-device permissions were asked for, grants them first when granted so
     * that they are already held when the result arrives, then hands the activity one result per
     * permission.
     */
    private fun answerPermissionRequest(granted: Boolean) {
        val activity = page.controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            request.requestedPermissions.toList()
        )
        if (granted) page.grantBluetooth()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { result })
    }

    private fun devices(reply: JSONObject) = reply.getJSONObject("data").getJSONArray("devices").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * Fails the test with the whole reply when it is not a rejection.
     */
    private fun errorCode(reply: JSONObject): String {
        assertFalse(reply.toString(), reply.getBoolean("success"))
        return reply.getJSONObject("error").getString("code")
    }

    @Test
    fun requestBluetoothPermissionsResolvesOnceTheUserGrants() {
        val callbackId = page.post("requestBluetoothPermissions")
        answerPermissionRequest(granted = true)
        assertTrue(page.reply(callbackId).getBoolean("success"))
    }

    @Test
    fun requestBluetoothPermissionsRejectsWhenTheUserRefuses() {
        val callbackId = page.post("requestBluetoothPermissions")
        answerPermissionRequest(granted = false)
        val reply = page.reply(callbackId)
        assertFalse(reply.getBoolean("success"))
        assertEquals(
            "Permissão para dispositivos Bluetooth próximos não concedida.",
            reply.getJSONObject("error").getString("message")
        )
    }

    @Test
    fun getAvailabilityReadsTheAdapter() {
        assertEquals(true, page.call("getAvailability").getJSONObject("data").getBoolean("enabled"))
        ScaleBluetooth.setEnabled(false)
        val data = page.call("getAvailability").getJSONObject("data")
        assertTrue(data.getBoolean("supported"))
        assertFalse(data.getBoolean("enabled"))
    }

    @Test
    fun getBondedDevicesListsThemSortedByName() {
        page.grantBluetooth()
        ScaleBluetooth.device("00:11:22:33:44:02", "Vagao", BluetoothDevice.DEVICE_TYPE_CLASSIC, bonded = true)
        ScaleBluetooth.device("00:11:22:33:44:01", "balanca", BluetoothDevice.DEVICE_TYPE_DUAL, bonded = true)
        val listed = devices(page.call("getBondedDevices"))
        // Sorting ignores case: "balanca" comes before "Vagao" even though uppercase V sorts
        // before lowercase b in plain string order.
        assertEquals(listOf("balanca", "Vagao"), listed.map { it.getString("name") })
        val first = listed.first()
        assertEquals("00:11:22:33:44:01", first.getString("address"))
        assertEquals(BluetoothDevice.BOND_BONDED, first.getInt("bondState"))
        assertEquals("dual", first.getString("transport"))
        assertEquals(0, first.getJSONArray("serviceUuids").length())
        assertFalse(first.getBoolean("nativeDigiStar"))
    }

    @Test
    fun getBondedDevicesRejectsWithBluetoothOffOrWithoutPermission() {
        // Without permission, and again with permission but Bluetooth off, the rejection carries
        // the same code.
        assertEquals("ERR_SCALE_DEVICES", errorCode(page.call("getBondedDevices")))
        page.grantBluetooth()
        ScaleBluetooth.setEnabled(false)
        assertEquals("ERR_SCALE_DEVICES", errorCode(page.call("getBondedDevices")))
    }

    @Test
    fun getDevicesMergesBondedAndScannedDevicesNativeDigiStarFirst() {
        page.grantBluetooth()
        val bonded = ScaleBluetooth.device("00:11:22:33:44:01", "Bonded", BluetoothDevice.DEVICE_TYPE_CLASSIC, bonded = true)
        val strong = ScaleBluetooth.device("00:11:22:33:44:02", null, BluetoothDevice.DEVICE_TYPE_LE)
        val weak = ScaleBluetooth.device("00:11:22:33:44:03", null, BluetoothDevice.DEVICE_TYPE_LE)
        val native = ScaleBluetooth.device("00:11:22:33:44:04", null, BluetoothDevice.DEVICE_TYPE_LE)
        ScaleBluetooth.advertise(weak, -80, "Weak")
        ScaleBluetooth.advertise(native, -90, "DigiStar", DigiStarNativeBleClient.SERVICE_UUID)
        ScaleBluetooth.advertise(strong, -50, "Strong")
        ScaleBluetooth.advertise(bonded, -70, "Bonded LE")
        val callbackId = page.post("getDevices")
        // The scan runs about 12 s of clock time, so there is no reply at 11.9 s.
        page.advance(11_900)
        assertTrue(page.messages(callbackId).isEmpty())
        val listed = devices(page.reply(callbackId, clockStepMs = 100))
        // The native Digi-Star device comes first despite its -90 signal; the rest follow by
        // signal strength: -50, -70, -80. The bonded device appears once, under its advertised
        // name.
        assertEquals(listOf("DigiStar", "Strong", "Bonded LE", "Weak"), listed.map { it.getString("name") })
        assertTrue(listed.first().getBoolean("nativeDigiStar"))
        assertEquals(-50, listed[1].getInt("rssi"))
    }

    @Test
    fun getDevicesRejectsASecondScanAndAFailedScan() {
        page.grantBluetooth()
        val first = page.post("getDevices")
        // A second scan started while the first is running is rejected at once.
        assertEquals("ERR_DIGISTAR_SCAN", errorCode(page.call("getDevices")))
        // Failing the running scan with code 2 rejects the first call and puts the code in its
        // message.
        shadowOf(ScaleBluetooth.adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(2)
        val reply = page.reply(first)
        assertEquals("ERR_DIGISTAR_SCAN", errorCode(reply))
        assertTrue(reply.toString(), reply.getJSONObject("error").getString("message").contains("codigo 2"))
    }

    @Test
    fun getStatusRepliesWithTheIdleStatus() {
        val reply = page.call("getStatus")
        assertTrue(reply.toString(), reply.getBoolean("success"))
        val status = reply.getJSONObject("data")
        assertEquals("disconnected", status.getString("state"))
        assertEquals("feedtracer_digi", status.getString("profile"))
        assertEquals("FEEDTRACER/DIGI", status.getString("profileLabel"))
        // With no connection, status reports the feedtracer_digi profile and an empty transport.
        assertEquals("", status.getString("transport"))
    }

    @Test
    fun playBeepPlaysAtMostThreeTones() {
        // A count of 5 is capped at three tones here and at two for the diet-check beep below.
        assertTrue(page.call("playBeep", """{"count":5}""").getBoolean("success"))
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun playDietCheckBeepPlaysAtMostTwoTones() {
        assertTrue(page.call("playDietCheckBeep", """{"count":5}""").getBoolean("success"))
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun disconnectEmitsTheDisconnectedState() {
        val states = page.listen("onConnectionState")
        assertTrue(page.call("disconnect").getBoolean("success"))
        // disconnect emits the disconnected state even when nothing was connected.
        assertEquals(listOf("disconnected"), page.events(states).map { it.getString("state") })
    }

    @Test
    fun destroyingTheActivityStopsARunningScan() {
        page.grantBluetooth()
        page.post("getDevices")
        val scanner = shadowOf(ScaleBluetooth.adapter.bluetoothLeScanner)
        assertEquals(1, scanner.scanCallbacks.size)
        // Running the activity through pause, stop and destroy removes the scanner callback.
        page.controller.pause().stop().destroy()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
