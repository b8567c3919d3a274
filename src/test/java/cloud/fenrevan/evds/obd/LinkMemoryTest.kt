/*
 * Checks that LinkMemory keeps one target at a time in the "evds_obd_memory" preferences. A Wi-Fi
 * target replaces a BLE one, a later BLE target replaces the Wi-Fi one and keeps a null name as
 * null, and the plan starts null and round-trips unchanged.
 */
package cloud.fenrevan.evds.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkMemoryTest {

    @Test
    fun oneTargetKindAtATimeAndThePlan() {
        val app = RuntimeEnvironment.getApplication()
        assertNull(LinkMemory.target(app))
        LinkMemory.rememberBle(app, "00:11:22:33:44:55", "OBDII")
        LinkMemory.rememberWifi(app, "adapter.local", 35001)
        assertEquals(LinkMemory.Target.Wifi("adapter.local", 35001), LinkMemory.target(app))
        LinkMemory.rememberBle(app, "00:11:22:33:44:55", null)
        assertEquals(LinkMemory.Target.Ble("00:11:22:33:44:55", null), LinkMemory.target(app))
        val prefs = app.getSharedPreferences("evds_obd_memory", 0)
        // Remembering BLE also removes the stored host, so a stale Wi-Fi host is not left behind
        // in the preferences.
        assertNull(prefs.getString("host", null))

        assertNull(LinkMemory.plan(app))
        LinkMemory.rememberPlan(app, """{"steps":[]}""")
        assertEquals("""{"steps":[]}""", LinkMemory.plan(app))
    }
}
