package app.melvavik.feedtracer.scale

import app.melvavik.feedtracer.scale.testapp.ScaleWebPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private lateinit var page: ScaleWebPage

    @Before
    fun startApp() {
        page = ScaleWebPage()
    }

    @Test
    fun getStatusRepliesWithTheIdleStatus() {
        val reply = page.call("getStatus")
        assertTrue(reply.toString(), reply.getBoolean("success"))
        val status = reply.getJSONObject("data")
        assertEquals("disconnected", status.getString("state"))
        assertEquals("feedtracer_digi", status.getString("profile"))
        assertEquals("FEEDTRACER/DIGI", status.getString("profileLabel"))
        assertEquals("", status.getString("transport"))
    }
}
