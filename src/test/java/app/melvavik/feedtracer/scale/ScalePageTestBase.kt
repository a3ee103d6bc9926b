/*
 * Shared setup for the connection tests: a fresh page with Bluetooth on and permitted, and
 * listeners registered for both events before any test step runs. The two fields hold the listener
 * callback ids under which state and line events arrive, and the helpers read the values out of
 * those events.
 */
package app.melvavik.feedtracer.scale

import app.melvavik.feedtracer.scale.stubs.ScaleBluetooth
import app.melvavik.feedtracer.scale.testapp.ScaleWebPage
import org.junit.Before

/** The app started with Bluetooth on and permitted, and the page listening to both events. */
abstract class ScalePageTestBase {
    protected lateinit var page: ScaleWebPage
    protected lateinit var states: String
    protected lateinit var lines: String

    @Before
    fun startApp() {
        page = ScaleWebPage()
        ScaleBluetooth.setEnabled(true)
        page.grantBluetooth()
        states = page.listen("onConnectionState")
        lines = page.listen("onLine")
    }

    protected fun stateNames() = page.events(states).map { it.getString("state") }

    protected fun lineTexts() = page.events(lines).map { it.getString("line") }
}
