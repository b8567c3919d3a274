package cloud.fenrevan.evds.obd

import android.Manifest
import android.companion.CompanionDeviceManager
import cloud.fenrevan.evds.LiveLinkService
import cloud.fenrevan.evds.LiveStore
import cloud.fenrevan.evds.MainActivity
import cloud.fenrevan.evds.Page
import cloud.fenrevan.evds.startApp
import cloud.fenrevan.evds.until
import cloud.fenrevan.evds.stubs.BleElm327
import cloud.fenrevan.evds.stubs.Elm327
import cloud.fenrevan.evds.stubs.Elm327Server
import cloud.fenrevan.evds.stubs.SimulatedCar
import com.getcapacitor.JSObject
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Each ObdLink job as the page sees it, against the ELM327 adapter stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ObdLinkPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val car = SimulatedCar()
    /**
     * Port 0 lets the server pick a free port, which the tests read back from adapter.port.
     */
    private val adapter = Elm327Server(Elm327(car), 0).listen()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var page: Page

    @Before
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity = startApp()
        page = Page(activity.get().bridge)
    }

    @After
    fun stop() {
        Connector.disconnect()
        adapter.stop()
    }

    /**
     * With no options given, the call sends an empty JSObject.
     */
    private fun obd(method: String, options: JSObject = JSObject()) = page.call("ObdLink", method, options)

    private fun connectWifi(port: Int = adapter.port) =
        obd("connectWifi", JSObject().put("host", "127.0.0.1").put("port", port))

    private fun connectBle(address: String) = obd("connectBle", JSObject().put("address", address).put("name", "OBDII"))

    private fun status() = obd("status").data!!

    /**
     * poll returns null on an empty queue, which ends the sequence, so only events already
     * received are returned.
     */
    private fun states(q: java.util.concurrent.BlockingQueue<Page.Reply>) =
        generateSequence { q.poll() }.map { it.data!! }.toList()

    @Test
    fun connectWifiConnectsRemembersTheAdapterAndStartsTheServiceAndAutopilot() {
        val events = page.listen("ObdLink", "state")
        assertNull(connectWifi().error)

        val seen = states(events)
        // Only the last two states are checked, because earlier events may come before connecting.
        assertEquals(listOf("connecting", "connected"), seen.map { it.getString("state") }.takeLast(2))
        assertEquals("wifi", seen.last().getString("kind"))
        assertEquals("127.0.0.1", seen.last().getString("label"))
        assertEquals(LinkMemory.Target.Wifi("127.0.0.1", adapter.port), LinkMemory.target(app))
        // Connecting is expected to start LiveLinkService, seen as the next started service.
        assertEquals(LiveLinkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The autopilot is found by its thread name, "obd-autopilot".
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "obd-autopilot" && it.isAlive })
    }

    @Test
    fun connectWifiWhereNothingListensIsRejected() {
        // Binding port 0 and closing the socket at once gives a port where nothing listens, so the
        // connect is refused.
        val port = ServerSocket(0).use { it.localPort }
        val reply = connectWifi(port)
        assertTrue(reply.error!!.contains("refused", ignoreCase = true))
        assertEquals("idle", status().getString("state"))
    }

    @Test
    fun connectBleThroughTheAdapterAndNotToOneWithoutAWriteAndNotifyPair() {
        BleElm327(Elm327(car)).install(app, "00:11:22:33:44:55")
        assertNull(connectBle("00:11:22:33:44:55").error)
        assertEquals("ble", status().getString("kind"))
        // Echo is still on, so the response begins with the command itself.
        assertEquals("ATI\rELM327 v1.5", obd("query", JSObject().put("command", "ATI")).data!!.getString("response"))

        // Without the write characteristic, the adapter has only a notify characteristic, and the
        // connect is expected to fail with this message.
        BleElm327(Elm327(car), withWrite = false).install(app, "00:11:22:33:44:66")
        assertEquals("this adapter has no readable and writable pair, so it cannot be used as an ELM327",
            connectBle("00:11:22:33:44:66").error)
    }

    @Test
    fun queryAnswersFromTheAdapterAndIsRejectedWithoutALink() {
        assertEquals("not connected", obd("query", JSObject().put("command", "220105")).error)
        connectWifi()
        // Echo is on until the page turns it off; soh 97.5 % is 975 = 03 CF.
        assertEquals("220105\r62 01 05 03 CF", obd("query", JSObject().put("command", "220105")).data!!.getString("response"))
    }

    @Test
    fun withThePageQuietTheAutopilotPollsThePlan() {
        val since = System.currentTimeMillis()
        connectWifi()
        // Text that is not JSON is rejected with a "bad plan: " prefix before the real plan is
        // accepted.
        assertTrue(obd("setPlan", JSObject().put("plan", "{not json")).error!!.startsWith("bad plan: "))
        assertNull(obd("setPlan", JSObject().put("plan", File("stubs/plan.json").readText())).error)
        // Pausing the activity keeps the page quiet, after which the autopilot alone is expected
        // to poll.
        activity.pause()
        try {
            val keys = listOf("soc", "packV", "packA", "powerKw", "maxCellV", "minCellV", "maxCellNo", "minCellNo",
                "spreadMv", "tempC", "soh", "odometerKm")
            // A reading counts only if it is newer than the test's start, comes from the "native"
            // source and has every key filled.
            fun reading(): JSONObject? = LiveStore.current()?.takeIf { s ->
                s.optLong("at") > since && s.optString("source") == "native" && keys.all { !s.isNull(it) }
            }
            until("a whole reading") { reading() != null }
            val s = reading()!!
            // These values are compared in key order, as the plan's queries decode them from the
            // simulated car.
            val expected = listOf(80.5, 398.4, 12.5, 5.0, 3.412, 3.398, 12.0, 3.0, 14.0, 27.0, 97.5, 12345.0)
            assertEquals(expected, keys.map { s.getDouble(it) })
            assertFalse(s.getBoolean("charging"))
            assertEquals(64.0, s.getDouble("batteryKwh"), 0.0)

            // Switching the simulated car to charging must reach LiveStore through the autopilot's
            // next polls.
            car.charging = true
            until("charging") { LiveStore.current()!!.optBoolean("charging") }

            // drain returns the kept poll records and a cycle count. The first record's soc reply
            // carries the positive answer for DID 0101.
            val drained = obd("drain").data!!
            assertTrue(drained.getJSONArray("kept").length() >= 1)
            assertTrue(drained.getInt("cycles") >= 1)
            assertTrue(drained.getJSONArray("kept").getJSONObject(0).getJSONObject("replies").getString("soc").contains("62 01 01"))

            // A remote hold is expected to stop the autopilot, which status then reports.
            assertNull(obd("setRemoteHold", JSObject().put("hold", true)).error)
            until("the autopilot to stand down") { !status().getBoolean("autopilot") }
        } finally {
            // standDown is shared across tests, so it is cleared here along with resuming the
            // page.
            Autopilot.standDown = false
            activity.resume()
        }
    }

    @Test
    fun disconnectLeavesTheLinkIdleAndTheStoreDisconnected() {
        connectWifi()
        // The reading published through LiveLink gives the store content, which disconnect must
        // then mark as not connected.
        page.call("LiveLink", "publish", JSObject().put("reading", JSObject().put("soc", 70.0)))
        assertEquals("connected", status().getString("state"))
        assertEquals("127.0.0.1", status().getString("label"))

        assertNull(obd("disconnect").error)
        assertEquals("idle", status().getString("state"))
        assertFalse(LiveStore.current()!!.getBoolean("connected"))
    }

    @Test
    fun aDroppedLinkReconnectsOnceTheAdapterListensAgain() {
        connectWifi()
        val events = page.listen("ObdLink", "state")
        // Stopping the server drops the link and should set off reconnecting.
        adapter.stop()
        until("reconnecting") { ObdLink.state == ObdLink.State.RECONNECTING }
        adapter.listen()
        val seen = mutableListOf<String>()
        // states empties the queue on each poll, so the states are gathered across polls before
        // checking for connected.
        until("connected again") { seen += states(events).map { it.getString("state") }; "connected" in seen }
        // idle and connecting are filtered out, leaving the drop and the recovery in order.
        assertEquals(listOf("reconnecting", "connected"), seen.filter { it != "idle" && it != "connecting" })
    }

    @Test
    fun startWithTheCar() {
        // With no Bluetooth adapter remembered, auto-start is unsupported and gives this reason.
        val none = obd("autoStartStatus").data!!
        assertFalse(none.getBoolean("supported"))
        assertEquals("Connect a Bluetooth adapter once first. Wi-Fi adapters cannot wake the app.", none.getString("reason"))

        val address = "00:11:22:33:44:55"
        BleElm327(Elm327(car)).install(app, address)
        connectBle(address)
        val cdm = shadowOf(app.getSystemService(CompanionDeviceManager::class.java))

        // Cancelled: no callback, and the app comes back with no association; the link dropped
        // for the sheet comes back too.
        page.send("ObdLink", "enableAutoStart")
        // The consent sheet has shown once a callback is registered; the test never answers this
        // first one.
        until("the consent sheet") { cdm.lastAssociationCallback != null }
        assertEquals("idle", status().getString("state"))
        assertFalse(obd("autoStartStatus").data!!.getBoolean("enabled"))
        // The link dropped to show the sheet must come back by itself.
        until("the link back after the cancelled sheet") { ObdLink.state == ObdLink.State.CONNECTED }

        // The test keeps this callback so it can tell when a new sheet replaces it.
        val cancelled = cdm.lastAssociationCallback
        val pairing = page.send("ObdLink", "enableAutoStart")
        until("the consent sheet again") { cdm.lastAssociationCallback !== cancelled }
        val first = cdm.lastAssociationCallback
        cdm.addAssociation(address)
        // Adding the association and then calling onAssociationCreated stands for the user
        // consenting.
        cdm.lastAssociationCallback.onAssociationCreated(app.getSystemService(CompanionDeviceManager::class.java)!!.myAssociations.single())
        // Page.next takes the reply to the enableAutoStart call that is still open.
        assertTrue(Page.next(pairing)!!.data!!.getBoolean("started"))
        // Presence is expected to be observed for this address, compared in upper case.
        assertEquals(address, cdm.lastObservingDevicePresenceDeviceAddress.toString().uppercase())
        val on = obd("autoStartStatus").data!!
        assertTrue(on.getBoolean("supported") && on.getBoolean("enabled"))
        assertEquals("OBDII", on.getString("adapter"))

        val declined = page.send("ObdLink", "enableAutoStart")
        until("a third consent sheet") { cdm.lastAssociationCallback !== first }
        // onFailure's message is expected to come back as the call's error.
        cdm.lastAssociationCallback.onFailure("declined")
        assertEquals("declined", Page.next(declined)!!.error)

        assertNull(obd("disableAutoStart").error)
        assertFalse(obd("autoStartStatus").data!!.getBoolean("enabled"))
    }
}
