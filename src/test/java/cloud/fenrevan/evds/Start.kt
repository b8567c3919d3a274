package cloud.fenrevan.evds

import android.app.Notification
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.TabTemplate
import androidx.car.app.testing.TestScreenManager
import cloud.fenrevan.evds.obd.Autopilot
import cloud.fenrevan.evds.stubs.Elm327Server
import com.getcapacitor.JSObject
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start (not one of the tests): the app against the ELM327 adapter stand-in. It
 * starts the stand-in and MainActivity under Robolectric, plays the page's part through the
 * Capacitor bridge, waits for the autopilot, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val adapter = Elm327Server().listen()
        val activity = startApp()
        val app = activity.get().application
        val page = Page(activity.get().bridge)
        fun obd(method: String, options: JSObject = JSObject()): JSONObject? {
            val reply = page.call("ObdLink", method, options)
            check(reply.error == null) { "ObdLink.$method: ${reply.error}" }
            return reply.data
        }

        obd("connectWifi", JSObject().put("host", "127.0.0.1").put("port", adapter.port))
        println("query ATI       : " + obd("query", JSObject().put("command", "ATI"))!!.getString("response").replace("\r", " | "))
        obd("setPlan", JSObject().put("plan", File("stubs/plan.json").readText()))
        until("the autopilot to poll (the page quiet)", 30_000) { Autopilot.running && Autopilot.cyclesSinceDrain >= 3 }

        println("ObdLink status  : " + obd("status"))
        println("LiveStore       : " + LiveStore.current())
        val drained = obd("drain")!!
        println("drain           : ${drained.getJSONArray("kept").length()} kept slices, ${drained.getInt("cycles")} cycles")
        println("  first slice   : " + drained.getJSONArray("kept").optJSONObject(0))

        // Android starts the service that the connector asked for.
        val service = Robolectric.buildService(LiveLinkService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification.extras
        println("notification    : ${shown.getCharSequence(Notification.EXTRA_TITLE)} — ${shown.getCharSequence(Notification.EXTRA_TEXT)}")

        // The car connects, as Android Auto at car API level 7.
        val car = connectCar(app, 7)
        val live = car.getCarService(TestScreenManager::class.java).screensPushed.single().onGetTemplate()
        println("car screen, Live:")
        for (row in ((live as TabTemplate).tabContents.template as PaneTemplate).pane.rows.map { it as Row })
            println("  ${row.title}: ${row.texts.joinToString()}")

        obd("disconnect")
        println("after disconnect: " + obd("status"))
        adapter.stop()
    }
}
