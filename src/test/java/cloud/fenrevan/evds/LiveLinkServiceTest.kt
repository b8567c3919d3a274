/*
 * Runs LiveLinkService under Robolectric from create to destroy. The foreground notification takes
 * its title and text from the saved snapshot, and refresh reposts it with a newer one. KeepAlive
 * is held while the service exists, and the service stops itself once ObdLink reports idle.
 */
package cloud.fenrevan.evds

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import cloud.fenrevan.evds.obd.ObdLink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveLinkServiceTest {

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun theServiceShowsTheReadingHoldsKeepAliveAndStopsOnceTheLinkIsIdle() {
        val app = RuntimeEnvironment.getApplication()
        fun reading(summary: String) = JSONObject().put("connected", true).put("at", System.currentTimeMillis())
            .put("vehicle", "Test EV").put("summary", summary)
        LiveStore.save(app, reading("81% · 398 V"))

        // create acquires KeepAlive and registers the state listener, and startCommand puts up the
        // foreground notification.
        val service = Robolectric.buildService(LiveLinkService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Test EV", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("81% · 398 V", text(shown))
        assertTrue(KeepAlive.active)

        LiveStore.save(app, reading("80% · 397 V"))
        // refresh posts through NotificationManager rather than startForeground, so the check
        // reads the manager's posted list.
        LiveLinkService.refresh()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("80% · 397 V", text(posted.last()))

        ObdLink.close()
        // The service stops itself only on IDLE, so this checks that closing the link reports IDLE
        // to state listeners.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // KeepAlive is released only in onDestroy, so the service must be destroyed before that
        // check.
        service.destroy()
        assertFalse(KeepAlive.active)
    }
}
