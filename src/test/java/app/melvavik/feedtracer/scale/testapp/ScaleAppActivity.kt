package app.melvavik.feedtracer.scale.testapp

import android.os.Bundle
import app.melvavik.feedtracer.scale.FeedTracerScalePlugin
import com.getcapacitor.BridgeActivity

/** The smallest Capacitor app: it registers the plug-in before the bridge starts, as an app's MainActivity does. */
class ScaleAppActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(FeedTracerScalePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
