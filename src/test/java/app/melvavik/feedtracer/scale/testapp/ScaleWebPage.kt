package app.melvavik.feedtracer.scale.testapp

import android.Manifest
import android.content.pm.PackageInfo
import android.os.Looper
import app.melvavik.feedtracer.scale.stubs.ScaleBluetooth
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the app's web page: starts the app, posts calls to Capacitor's MessageHandler as
 * Capacitor's JavaScript does, and reads every reply and event that the bridge sends back.
 */
class ScaleWebPage {
    val controller: ActivityController<ScaleAppActivity>
    val bridge: Bridge
    private val handler: MessageHandler
    private val scripts: List<String>
    private var lastCallbackId = 0

    init {
        ScaleBluetooth.reset()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.0"
        })
        controller = Robolectric.buildActivity(ScaleAppActivity::class.java).setup()
        bridge = controller.get().bridge
        handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        scripts = Shadow.extract<RecordingWebView>(bridge.webView).scripts
    }

    /** The user has granted the nearby-devices permissions. */
    fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Posts a call and returns its callback id once the bridge's plug-in thread has taken it. */
    fun post(method: String, options: String = "{}"): String {
        val callbackId = (++lastCallbackId).toString()
        handler.postMessage(
            """{"type":"message","callbackId":"$callbackId","pluginId":"FeedTracerScale","methodName":"$method","options":$options}"""
        )
        settle()
        return callbackId
    }

    /** Posts a call and waits for its reply. */
    fun call(method: String, options: String = "{}", clockStepMs: Long = 0): JSONObject =
        reply(post(method, options), clockStepMs)

    /** addListener for an event; its events come back under the returned callback id. */
    fun listen(eventName: String): String = post("addListener", """{"eventName":"$eventName"}""")

    /** Waits for the bridge's plug-in thread, then runs what is due on the main looper. */
    fun settle() {
        val latch = CountDownLatch(1)
        bridge.execute { latch.countDown() }
        check(latch.await(5, TimeUnit.SECONDS)) { "the bridge's plug-in thread did not answer" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves Robolectric's clock on, running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Every reply and event sent to the page, in order: the argument of window.Capacitor.fromNative. */
    fun messages(): List<JSONObject> = scripts
        .filter { it.startsWith(PREFIX) }
        .map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }

    fun messages(callbackId: String): List<JSONObject> = messages().filter { it.optString("callbackId") == callbackId }

    /** The data of every event received under a listener's callback id. */
    fun events(callbackId: String): List<JSONObject> = messages(callbackId).map { it.getJSONObject("data") }

    /**
     * Waits (in real time, up to 20 s) until [done] holds, running the main looper and moving
     * Robolectric's clock on by [clockStepMs] on each pass.
     */
    fun waitUntil(clockStepMs: Long = 0, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out; the page received ${messages()}" }
            if (clockStepMs > 0) advance(clockStepMs)
            Thread.sleep(10)
        }
    }

    fun reply(callbackId: String, clockStepMs: Long = 0): JSONObject {
        waitUntil(clockStepMs) { messages(callbackId).isNotEmpty() }
        return messages(callbackId).first()
    }

    private companion object {
        const val PREFIX = "window.Capacitor.fromNative("
    }
}
