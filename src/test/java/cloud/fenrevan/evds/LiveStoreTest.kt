/*
 * Follows one snapshot through LiveStore. It reads back with the plan's capacity attached, the
 * meter switches mode, and the listener is told once. status shows the summary, and
 * markDisconnected turns status to "Not connected".
 */
package cloud.fenrevan.evds

import cloud.fenrevan.evds.obd.Autopilot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveStoreTest {

    @Test
    fun aPublishedSnapshotIsKeptMeteredToldAndMarkedDisconnected() {
        val app = RuntimeEnvironment.getApplication()
        // The saved snapshot carries no batteryKwh, so the 64.0 read back later can only come from
        // this plan.
        Autopilot.setPlan(JSONObject().put("vehicle", "Test EV").put("batteryKwh", 64.0).put("steps", org.json.JSONArray()))
        var told = 0
        val listener: () -> Unit = { told++ }
        LiveStore.addListener(listener)
        val at = System.currentTimeMillis()
        // The keys Autopilot.publish writes.
        LiveStore.save(app, JSONObject().put("connected", true).put("at", at).put("soc", 80.5)
            .put("powerKw", -11.0).put("charging", true).put("odometerKm", 1234.0).put("spreadMv", 12.0)
            .put("summary", "80.5% · -11 kW"))
        // The listener is removed after a single save, so told counts exactly that save's
        // notification.
        LiveStore.removeListener(listener)

        assertEquals(80.5, LiveStore.current()!!.getDouble("soc"), 0.0)
        assertEquals(64.0, LiveStore.current()!!.getDouble("batteryKwh"), 0.0)
        assertEquals(64.0, LiveStore.load(app)!!.getDouble("batteryKwh"), 0.0)
        // The snapshot's charging flag is true, so the meter is in CHARGE mode.
        assertEquals(DriveMeter.Mode.CHARGE, LiveStore.meter.snapshot().mode)
        assertEquals(1, told)
        assertEquals("80.5% · -11 kW", LiveStore.status(LiveStore.current()))

        LiveStore.markDisconnected(app)
        // markDisconnected replaced the in-memory copy with connected set to false, and load
        // returns that copy.
        assertEquals("Not connected", LiveStore.status(LiveStore.load(app)))
        assertEquals("Not connected", LiveStore.status(null))
    }
}
