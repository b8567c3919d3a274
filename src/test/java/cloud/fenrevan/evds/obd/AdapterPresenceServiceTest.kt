package cloud.fenrevan.evds.obd

import android.Manifest
import android.companion.CompanionDeviceManager
import cloud.fenrevan.evds.stubs.BleElm327
import cloud.fenrevan.evds.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdapterPresenceServiceTest {

    @Test
    fun theAdapterComingIntoRangeResumesTheRememberedLinkWithItsPlan() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val address = "00:11:22:33:44:55"
        BleElm327().install(app, address)
        LinkMemory.rememberBle(app, address, "OBDII")
        LinkMemory.rememberPlan(app, File("stubs/plan.json").readText())
        val cdm = app.getSystemService(CompanionDeviceManager::class.java)!!
        shadowOf(cdm).addAssociation(address)

        @Suppress("DEPRECATION")
        Robolectric.buildService(AdapterPresenceService::class.java).create().get().onDeviceAppeared(cdm.myAssociations.single())
        try {
            until("the link") { ObdLink.state == ObdLink.State.CONNECTED }
            assertEquals("ble", ObdLink.getKind())
            assertEquals("Simulated EV", Autopilot.plan!!.vehicle)
        } finally {
            Connector.disconnect()
        }
    }
}
