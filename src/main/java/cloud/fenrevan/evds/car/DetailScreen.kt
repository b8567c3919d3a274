/*
 * Renders one history view for the car screen as a pane. The four trend kinds chart one field
 * across LiveStore's half-hour history and show its newest value, while HEALTH and BALANCING list
 * fields of the latest snapshot. While the screen is started it listens to LiveStore. Each saved
 * snapshot posts invalidate() to the main looper, so the host calls onGetTemplate again and the
 * pane is rebuilt from the newest data.
 */
package cloud.fenrevan.evds.car

import android.os.Handler
import android.os.Looper

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import cloud.fenrevan.evds.LiveStore

/** One history view opened from [LiveScreen]'s History list: a half-hour trend or the pack's state. */
class DetailScreen(ctx: CarContext, private val kind: Kind) : Screen(ctx) {

    enum class Kind { CHARGE, POWER, SPREAD, TEMP, HEALTH, BALANCING }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * LiveStore calls its listeners on whatever thread saved the snapshot, so posting moves
     * invalidate() onto the main looper.
     */
    private val onChange: () -> Unit = { handler.post { invalidate() } }

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                LiveStore.addListener(onChange)
                // Redraws at once, so a snapshot saved while the screen was stopped shows without
                // waiting for the next one.
                invalidate()
            }

            override fun onStop(owner: LifecycleOwner) {
                LiveStore.removeListener(onChange)
                // Drops redraws that are already posted, so none of them runs after the screen
                // stops.
                handler.removeCallbacksAndMessages(null)
            }
        })
    }

    private fun row(title: String, text: String): Row = Row.Builder().setTitle(title).addText(text).build()

    /** The trend of [key] over the store's last half hour, with its latest value. */
    private fun trend(out: Pane.Builder, key: String, unit: String, dp: Int, color: Int) {
        // Snapshots that lack the field drop out, so a snapshot with "at" 60000 and soc 80 becomes
        // the pair (60000, 80.0), and one without soc adds no point.
        val values = LiveStore.history().mapNotNull { s -> LiveScreen.num(s, key)?.let { s.optLong("at") to it } }
        out.setImage(CarVisuals.iconOf(CarVisuals.trend(values, color, unit)))
        out.addRow(row("Latest", LiveScreen.fmt(values.lastOrNull()?.second, dp, unit)))
    }

    override fun onGetTemplate(): Template {
        // Falls back to the persisted snapshot when nothing is held in memory, such as after a
        // process restart.
        val s = LiveStore.load(carContext)
        val out = Pane.Builder()
        val title = when (kind) {
            Kind.CHARGE -> "Charge".also { trend(out, "soc", "%", 1, CarVisuals.EMERALD) }
            Kind.POWER -> "Power".also { trend(out, "powerKw", "kW", 1, CarVisuals.CYAN) }
            Kind.SPREAD -> "Cell spread".also { trend(out, "spreadMv", "mV", 0, CarVisuals.AMBER) }
            Kind.TEMP -> "Temperature".also { trend(out, "tempC", "°C", 0, CarVisuals.ROSE) }
            Kind.HEALTH -> "Health".also {
                out.addRow(row("State of health", LiveScreen.fmt(LiveScreen.num(s, "soh"), 1, "%")))
                out.addRow(row("Odometer", LiveScreen.fmt(LiveScreen.num(s, "odometerKm"), 0, "km")))
                out.addRow(row("Battery", LiveScreen.fmt(LiveScreen.num(s, "batteryKwh"), 1, "kWh")))
            }
            Kind.BALANCING -> "Balancing".also {
                val balancing = when (CarModel.readings(s).balancing) {
                    true -> "active"
                    false -> "idle"
                    null -> "not read"
                }
                out.addRow(row("Balancing", balancing))
                out.addRow(row("Cell spread", LiveScreen.fmt(LiveScreen.num(s, "spreadMv"), 0, "mV")))
            }
        }
        return PaneTemplate.Builder(out.build())
            .setTitle(title)
            .setHeaderAction(Action.BACK)
            .build()
    }
}
