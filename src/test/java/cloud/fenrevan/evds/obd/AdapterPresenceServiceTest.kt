package cloud.fenrevan.evds.obd

import android.Manifest
import android.companion.CompanionDeviceManager
import android.bluetooth.BluetoothManager
import cloud.fenrevan.evds.stubs.BleElm327
import cloud.fenrevan.evds.stubs.Elm327Server
import cloud.fenrevan.evds.until
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdapterPresenceServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same address is remembered, associated and answered, so each part of the resume finds
     * the others.
     */
    private val address = "00:11:22:33:44:55"

    /** The remembered adapter comes into range: the system starts the service and tells it. */
    private fun adapterInRange() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        LinkMemory.rememberBle(app, address, "OBDII")
        LinkMemory.rememberPlan(app, File("stubs/plan.json").readText())
        val cdm = app.getSystemService(CompanionDeviceManager::class.java)!!
        // Without this association, myAssociations.single() below would throw.
        shadowOf(cdm).addAssociation(address)
        @Suppress("DEPRECATION")
        Robolectric.buildService(AdapterPresenceService::class.java).create().get().onDeviceAppeared(cdm.myAssociations.single())
    }

    @Test
    fun theAdapterComingIntoRangeResumesTheRememberedLinkWithItsPlan() {
        BleElm327().install(app, address)
        adapterInRange()
        try {
            // The link comes up on other threads, so the test polls for the connected state.
            until("the link") { ObdLink.state == ObdLink.State.CONNECTED }
            assertEquals("ble", ObdLink.getKind())
            assertEquals("Simulated EV", Autopilot.plan!!.vehicle)
        } finally {
            // ObdLink and Connector are reached statically, so the link is torn down to keep it
            // from leaking into other tests.
            Connector.disconnect()
        }
    }

    @Test
    fun aConnectMadeWhileTheResumeIsOpeningKeepsItsLink() {
        // opening counts down once the resume's GATT connection is under way; go holds that
        // connection until the test releases it.
        val opening = CountDownLatch(1)
        val go = CountDownLatch(1)
        val bluetooth = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(bluetooth).setEnabled(true)
        // The adapter answers the resume's connection only after the user's connect, and cannot serve.
        shadowOf(bluetooth.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
            opening.countDown(); go.await(); shadowOf(gatt).notifyConnection(address)
        }
        adapterInRange()
        val wifi = Elm327Server(port = 0).listen()
        try {
            // Waiting here guarantees that the Wi-Fi connect happens while the resume is still
            // opening.
            opening.await()
            Connector.connectWifi(app, "127.0.0.1", wifi.port, 6000)
            go.countDown()
            // The resume has finished only once its "could not resume" log line appears; checking
            // the link earlier would prove nothing.
            until("the resume to end") { ShadowLog.getLogsForTag("FenrevanObdLink").any { it.msg.startsWith("could not resume") } }
            assertEquals(ObdLink.State.CONNECTED, ObdLink.state)
            // The transport kind is still wifi, so the failed resume left the user's link in
            // place.
            assertEquals("wifi", ObdLink.transport!!.kind)
        } finally {
            Connector.disconnect()
            wifi.stop()
        }
    }
}
