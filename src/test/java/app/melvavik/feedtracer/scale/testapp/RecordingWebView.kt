/*
 * Records every script the bridge evaluates in a list that stays readable while scripts are added,
 * then hands each script on to ShadowWebView. ScaleWebPage rebuilds the bridge's replies and
 * events from this list.
 */
package app.melvavik.feedtracer.scale.testapp

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the bridge evaluates (ShadowWebView keeps only the last one). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
