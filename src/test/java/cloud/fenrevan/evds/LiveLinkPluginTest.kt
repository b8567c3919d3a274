/*
 * Drives LiveLinkPlugin through the Capacitor bridge with Page, as the web page would. A published
 * reading must land in LiveStore stamped by publish, and a paused app holding KeepAlive must
 * deliver tick events to the page.
 */
package cloud.fenrevan.evds

import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveLinkPluginTest {

    @Test
    fun thePagesReadingReachesTheStore() {
        val page = Page(startApp().get().bridge)
        val reading = JSObject().put("vehicle", "Test EV").put("soc", 55.0).put("summary", "55%")

        assertNull(page.call("LiveLink", "publish", JSObject().put("reading", reading)).error)

        val s = LiveStore.current()!!
        assertEquals(55.0, s.getDouble("soc"), 0.0)
        // The page sent neither of these fields, so they show that publish stamped the reading
        // before saving it.
        assertTrue(s.getBoolean("connected"))
        assertEquals("page", s.getString("source"))
    }

    @Test
    fun inTheBackgroundKeepAliveTicksThePage() {
        val app = startApp()
        val ticks = Page(app.get().bridge).listen("LiveLink", "tick")
        // Pausing comes before KeepAlive is acquired, and one tick must then arrive within 2 s.
        app.pause()
        KeepAlive.acquire("test")
        try {
            assertNotNull(Page.next(ticks, 2_000))
        } finally {
            KeepAlive.release("test")
            app.resume()
        }
    }
}
