/*
 * Starts MainActivity over leftovers of an earlier run. Both plugins must be registered and the
 * notification channel created. The stored server base path and the ota folder must be removed,
 * and a back press must go to the web view when it can go back.
 */
package cloud.fenrevan.evds

import android.app.NotificationManager
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startBringsTheBridgeUpAndDropsTheStagedBundle() {
        val app = RuntimeEnvironment.getApplication()
        val webPrefs = app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        // Left by an earlier run of this same build, so Capacitor itself keeps the path.
        webPrefs.edit().putString("lastBinaryVersionCode", "1").putString("lastBinaryVersionName", "1.0")
            .putString("serverBasePath", "/data/old-bundle").commit()
        // A staged bundle under files/ota, which starting the app is expected to delete.
        File(app.filesDir, "ota/v2").mkdirs()
        File(app.filesDir, "ota/v2/index.html").writeText("<p>old</p>")

        val activity = startApp().get()

        val bridge = activity.bridge
        assertNotNull(bridge.getPlugin("ObdLink"))
        assertNotNull(bridge.getPlugin("LiveLink"))
        val channel = app.getString(R.string.default_notification_channel_id)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channel))
        assertFalse(webPrefs.contains("serverBasePath"))
        assertFalse(File(app.filesDir, "ota").exists())

        val webView = shadowOf(bridge.webView)
        // With the web view able to go back, the back press must reach its goBack exactly once.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
    }
}
