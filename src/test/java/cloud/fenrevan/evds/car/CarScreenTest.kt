/*
 * Drives the car screens under Robolectric. Each test saves a reading into LiveStore and connects
 * a TestCarContext through connectCar at a given level. It then reads the rows of the template
 * that the pushed screen returns. Clicks and tab selections go through the templates' own
 * delegates, and the main looper is idled before the template is asked for again. At level 7 the
 * live screen answers with a TabTemplate; at level 5 it answers with a PaneTemplate whose one
 * action steps through the live, cells and history views.
 */
package cloud.fenrevan.evds.car

import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import cloud.fenrevan.evds.LiveStore
import cloud.fenrevan.evds.connectCar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun connect(level: Int) = connectCar(app, level)

    /**
     * Lists the screens pushed on the TestScreenManager; a fresh session is expected to have
     * pushed exactly one.
     */
    private fun screens(car: TestCarContext) = car.getCarService(TestScreenManager::class.java).screensPushed

    private fun texts(t: Template): List<String> {
        // A TabTemplate is unwrapped to its selected tab's template before the cast, so a
        // ListTemplate tab fails here. Each row becomes its title, a colon and its texts joined by
        // comma and space, as in "Charge: 62.5 %".
        val pane = (if (t is TabTemplate) t.tabContents.template else t) as PaneTemplate
        return pane.pane.rows.map { row -> (row as Row).title.toString() + ": " + row.texts.joinToString() }
    }

    private fun click(action: Action) {
        // The no-op OnDoneCallback satisfies the delegate, and idling the main looper runs
        // whatever the click posted there before the next onGetTemplate.
        action.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The reading is marked connected and stamped now. Its pack and cell values are the ones the
     * assertions below look for, such as #12 at 3.412 V and #3 at 3.398 V.
     */
    private fun save(soc: Double, powerKw: Double) = LiveStore.save(app, JSONObject().put("connected", true)
        .put("at", System.currentTimeMillis()).put("soc", soc).put("powerKw", powerKw).put("packV", 398.4)
        .put("maxCellV", 3.412).put("maxCellNo", 12).put("minCellV", 3.398).put("minCellNo", 3))

    @Test
    fun theSessionOpensOnTheLiveScreenWithTabsFromLevelSix() {
        save(62.5, 14.0)
        val car = connect(7)
        // single() also fails the test if more than one screen was pushed.
        val live = screens(car).single()
        assertTrue(live is LiveScreen)
        val template = live.onGetTemplate()
        assertTrue(template is TabTemplate)
        assertTrue(texts(template).contains("Charge: 62.5 %"))
        assertTrue(texts(template).contains("Cells: #12 3.412 V · #3 3.398 V"))
    }

    @Test
    fun belowLevelSixOneActionCyclesLiveCellsAndHistory() {
        save(62.5, 14.0)
        val live = screens(connect(5)).single()
        val first = live.onGetTemplate() as PaneTemplate
        assertTrue(texts(first).contains("Pack: 14.0 kW · 398.4 V"))
        // The pane has one action, and it moves from the live view to the cells view.
        click(first.pane.actions.single())
        val cells = live.onGetTemplate() as PaneTemplate
        assertEquals("Highest: #12 3.412 V", texts(cells)[0])
        click(cells.pane.actions.single())
        val history = live.onGetTemplate() as ListTemplate
        // The history list's strip action leads back to a PaneTemplate, closing the cycle.
        click(history.actionStrip!!.actions.single())
        assertTrue(live.onGetTemplate() is PaneTemplate)
    }

    @Test
    fun aHistoryRowOpensItsDetail() {
        val car = connect(7)
        val live = screens(car).single()
        // These readings are saved after the session is up, so they reach a screen that is already
        // open; the later -11.0 kW is what the Power detail must show.
        save(60.0, 10.0)
        save(59.5, -11.0)
        val rows = pickHistory(live).singleList!!.items.map { it as Row }
        rows.single { it.title.toString() == "Power" }.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(Looper.getMainLooper()).idle()

        val power = screens(car).last()
        assertTrue(power is DetailScreen)
        assertEquals(listOf("Latest: -11.0 kW"), texts(power.onGetTemplate()))
        // With batteryKwh cleared, the health detail is expected to show "—" for each missing
        // value.
        LiveStore.batteryKwh = null
        val health = DetailScreen(car, DetailScreen.Kind.HEALTH).onGetTemplate()
        assertEquals(listOf("State of health: —", "Odometer: —", "Battery: —"), texts(health))
    }

    private fun pickHistory(live: Screen): ListTemplate {
        val tabs = live.onGetTemplate() as TabTemplate
        tabs.tabCallbackDelegate.sendTabSelected("history", object : OnDoneCallback {})
        shadowOf(Looper.getMainLooper()).idle()
        return (live.onGetTemplate() as TabTemplate).tabContents.template as ListTemplate
    }
}
