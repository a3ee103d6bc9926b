/*
 * Drives the plug-in's methods in the order a real page would use them and prints the bridge's
 * traffic after each step. The listeners are registered first so that the later connection-state
 * and line events have a callback id to arrive under. The stub scale is advertised before
 * getDevices so the scan can find it. The scale weighs only after connect succeeds. The `printed`
 * counter is shared by every show() call, so each call prints only the messages that came after
 * the previous one.
 */
package app.melvavik.feedtracer.scale.example

import app.melvavik.feedtracer.scale.stubs.ScaleBluetooth
import app.melvavik.feedtracer.scale.stubs.SppScale
import app.melvavik.feedtracer.scale.testapp.ScaleWebPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the app's web page against the plug-in in Capacitor's bridge and prints every reply and
 * event that the bridge sends back. Run it with `mvn -B test -Dtest=ScaleAppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ScaleAppExample {
    private lateinit var page: ScaleWebPage
    /**
     * Number of page messages already printed; show() moves it to the current count so nothing is
     * printed twice.
     */
    private var printed = 0

    @Test
    fun run() {
        page = ScaleWebPage()
        ScaleBluetooth.setEnabled(true)
        page.grantBluetooth()
        val scale = SppScale("00:11:22:33:44:55")
        ScaleBluetooth.advertise(scale.device, -60, "FeedTracer-Digistar")

        show("addListener onConnectionState", page.listen("onConnectionState"))
        show("addListener onLine", page.listen("onLine"))
        show("requestBluetoothPermissions", page.post("requestBluetoothPermissions"))
        show("getAvailability", page.post("getAvailability"))
        show("getBondedDevices", page.post("getBondedDevices"))
        // Each wait pass moves Robolectric's clock by 1 s, so the scan, which ends near 12 s of
        // clock time, replies after about a dozen passes.
        show("getDevices (12 s scan)", page.post("getDevices"), clockStepMs = 1_000)
        show("getStatus", page.post("getStatus"))
        show("playBeep", page.post("playBeep", """{"count":2}"""))
        show("connect feedtracer_digi", page.post("connect", """{"address":"00:11:22:33:44:55","profile":"feedtracer_digi"}"""))
        scale.weigh(1234, 1236)
        // Waits for the two onLine events that the two weighings produce before sending, so they
        // are printed under connect and not under send.
        page.waitUntil { page.messages().size >= printed + 2 }
        show("send", page.post("send", """{"message":"TARA\r\n"}"""))
        show("getStatus", page.post("getStatus"))
        show("disconnect", page.post("disconnect"))
    }

    private fun show(what: String, callbackId: String, clockStepMs: Long = 0) {
        println("page -> $what (callbackId $callbackId)")
        // A listener's callback id carries only events, so waiting for a reply to addListener
        // could run into waitUntil's 20 s limit before any event comes.
        if (!what.startsWith("addListener")) page.reply(callbackId, clockStepMs)
        val messages = page.messages()
        messages.drop(printed).forEach { println("page <- $it") }
        printed = messages.size
    }
}
