package cloud.fenrevan.evds.car

import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ForegroundCarColorSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Tab
import androidx.car.app.model.TabContents
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import cloud.fenrevan.evds.DriveMeter
import cloud.fenrevan.evds.LiveStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Car screen with three views: live pack readings, cell balance and a history list. On car app
 * API level 6 and above they are tabs; below that a single action cycles through them.
 */
class LiveScreen(ctx: CarContext) : Screen(ctx) {

    // Which of the three views is showing: live, cells or history.
    private var picked = LIVE
    private val handler = Handler(Looper.getMainLooper())

    // Redraws are throttled: at most one every 500 ms, and while waiting a single delayed
    // redraw is queued for the rest of the wait.
    private var lastDrawn = 0L
    private var pending = false

    // invalidate() has to run on the main thread, so store updates are posted to the handler.
    private val onChange: () -> Unit = {
        handler.post {
            // Milliseconds left before a redraw is allowed. For example, drawn 200 ms ago gives
            // 300, so the redraw is delayed by that much. Drawn 700 ms ago gives -200, so it
            // redraws at once.
            val wait = REDRAW_MS - (System.currentTimeMillis() - lastDrawn)
            if (wait <= 0) invalidate()
            else if (!pending) {
                pending = true
                handler.postDelayed({
                    pending = false
                    invalidate()
                }, wait)
            }
        }
    }

    // No store update arrives while the phone is silent, so every five seconds a connected but
    // stale reading forces a redraw to keep the waiting status current.
    private val staleCheck = object : Runnable {
        override fun run() {
            val s = LiveStore.load(carContext)
            if (s != null && s.optBoolean("connected", false) && ageSeconds(s) >= STALE_S)
                onChange()
            // The check reschedules itself, so it runs every five seconds until onStop clears the
            // handler.
            handler.postDelayed(this, 5_000)
        }
    }

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                LiveStore.addListener(onChange)
                // Drawn once on start so the screen shows the stored reading without waiting for a
                // store change.
                invalidate()
                handler.postDelayed(staleCheck, 5_000)
            }

            override fun onStop(owner: LifecycleOwner) {
                LiveStore.removeListener(onChange)
                // This drops both the repeating stale check and any queued throttled redraw, so
                // nothing runs while the screen is stopped.
                handler.removeCallbacksAndMessages(null)
                // The delayed redraw this flag marked was removed above. Clearing the flag stops
                // the next start from skipping every throttled redraw.
                pending = false
            }
        })
    }

    private fun row(title: String, text: CharSequence, image: CarIcon, large: Boolean = true): Row {
        val builder = Row.Builder().setTitle(title).addText(text)
        builder.setImage(image, if (large) Row.IMAGE_TYPE_ICON else Row.IMAGE_TYPE_SMALL)
        return builder.build()
    }

    /** Tints the first occurrence of each non-empty part within [text] in its colour. */
    private fun colored(text: String, vararg parts: Pair<String?, Int>): CharSequence {
        val out = SpannableString(text)
        for ((part, color) in parts) {
            if (part.isNullOrEmpty()) continue
            // Only the first match is tinted. A part not found in the text is skipped rather than
            // failing.
            val at = text.indexOf(part).takeIf { it >= 0 } ?: continue
            // The same colour is used for both the standard and dark variants.
            val tint = ForegroundCarColorSpan.create(CarColor.createCustom(color, color))
            out.setSpan(tint, at, at + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    private fun colorOf(a: CarModel.Accent): Int = when (a) {
        CarModel.Accent.HIGH -> CarVisuals.AMBER
        CarModel.Accent.LOW -> CarVisuals.BLUE
        CarModel.Accent.DRIVE -> CarVisuals.CYAN
        CarModel.Accent.CHARGE -> CarVisuals.EMERALD
        CarModel.Accent.BALANCE -> CarVisuals.VIOLET
    }

    private fun lineRow(l: CarModel.Line, glyph: CarVisuals.Glyph, color: Int): Row = row(
        title = l.title,
        text = colored(l.text, *l.accents.map { (part, accent) -> part to colorOf(accent) }.toTypedArray()),
        image = CarVisuals.rowIcon(glyph, color),
        large = false
    )

    /** Browsable list of the history views, each opening a [DetailScreen] of its kind. */
    private fun historyList(): ListTemplate {
        val list = ItemList.Builder()
        for ((title, text, kind) in listOf(
            Triple("Charge", "state of charge, last half hour", DetailScreen.Kind.CHARGE),
            Triple("Power", "kW in and out, last half hour", DetailScreen.Kind.POWER),
            Triple("Cell spread", "gap between highest and lowest cell", DetailScreen.Kind.SPREAD),
            Triple("Temperature", "pack temperature, last half hour", DetailScreen.Kind.TEMP),
            Triple("Health", "state of health and odometer", DetailScreen.Kind.HEALTH),
            Triple("Balancing", "whether the pack is evening its cells", DetailScreen.Kind.BALANCING)
        )) list.addItem(Row.Builder()
            .setTitle(title)
            .addText(text)
            .setBrowsable(true)
            .setOnClickListener { screenManager.push(DetailScreen(carContext, kind)) }
            .build())
        return ListTemplate.Builder().setSingleList(list.build()).build()
    }

    /** A positive epoch-millis time as "HH:mm", or null. */
    private fun time(ms: Long?): String? =
        ms?.takeIf { it > 0 }?.let { SimpleDateFormat("HH:mm", Locale.US).format(Date(it)) }

    /**
     * Header text and colour for a panel: [live] while connected and fresh, otherwise the
     * connection status in amber.
     */
    private fun kicker(s: JSONObject?, live: String): Pair<String, Int> = when {
        s == null -> "NOT CONNECTED" to CarVisuals.AMBER
        !s.optBoolean("connected", false) -> status(s).uppercase(Locale.ROOT) to CarVisuals.AMBER
        // A connected but stale reading shows the waiting time from status() instead of the live
        // label.
        ageSeconds(s) >= STALE_S -> status(s).uppercase(Locale.ROOT) to CarVisuals.AMBER
        else -> live to if (live.startsWith("CHARGING")) CarVisuals.EMERALD else CarVisuals.CYAN
    }

    /**
     * The live view: while charging the panel leads with kW in and the distance to the cell
     * cutoff; while driving with Wh/km. Below it are the cells, charge and pack lines.
     */
    private fun livePane(s: JSONObject?, l: CarModel.Live): Pane.Builder {
        val hero = if (l.charging) {
            val c = l.charge
            val (kicker, color) = kicker(s, "CHARGING NOW")
            val note = when {
                // The distance to cutoff wins over the widest gap. The note is amber only while
                // the cutoff distance is shown.
                c.cells.toCutoffMv != null ->
                    "${Math.round(c.cells.toCutoffMv)} mV to ${fmt(c.cells.cutoffV, 2)} V cutoff"
                c.cells.widestGapMv != null -> "widest this charge ${Math.round(c.cells.widestGapMv)} mV"
                else -> ""
            }
            CarVisuals.panel(
                kicker,
                color,
                fmt(c.kwIn, 1),
                "kW in",
                null,
                c.cells.gapMv,
                c.cells.widestGapMv,
                note,
                if (c.cells.toCutoffMv != null) CarVisuals.AMBER else CarVisuals.DIM
            )
        } else {
            val d = l.drive
            val (kicker, color) = kicker(s, "DRIVING NOW")
            // The subline prefers the widest gap this drive, then the drive start time, and
            // otherwise is empty.
            CarVisuals.panel(
                kicker = kicker,
                kickerColor = color,
                big = fmt(d.whPerKm, 0),
                unit = "Wh/km",
                why = d.whPerKmWhy,
                gap = d.cells.gapMv,
                widest = d.cells.widestGapMv,
                foot = d.cells.widestGapMv?.let { "widest this drive ${Math.round(it)} mV" }
                    ?: time(d.since)?.let { "since $it" }.orEmpty()
            )
        }

        val power = if (l.charging) CarVisuals.Glyph.CHARGE else CarVisuals.Glyph.DRIVE

        val out = Pane.Builder()
        out.setImage(hero)
        out.addRow(lineRow(l.cells, CarVisuals.Glyph.CELLS, CarVisuals.AMBER))
        out.addRow(lineRow(l.soc, power, if (l.charging) CarVisuals.EMERALD else CarVisuals.CYAN))
        out.addRow(lineRow(l.pack, CarVisuals.Glyph.PACK, CarVisuals.VIOLET))
        return out
    }

    /** [widest] is the widest cell gap seen this session, if any. */
    private fun cellsPane(
        s: JSONObject?,
        r: CarModel.Readings,
        widest: Double?
    ): Pane.Builder {
        val c = CarModel.cells(r, withCutoff = false, widestGapMv = widest)
        val (state, color) = kicker(s, "CELLS")
        val hero = CarVisuals.panel(
            kicker = state,
            kickerColor = if (state == "CELLS") CarVisuals.VIOLET else color,
            big = fmt(c.gapMv, 0),
            unit = "mV gap",
            why = null,
            gap = c.gapMv,
            widest = c.widestGapMv,
            foot = c.widestGapMv?.let { "widest this session ${Math.round(it)} mV" }.orEmpty()
        )
        val highText = CarModel.cellText(c.highNo, c.highV)
        val lowText = CarModel.cellText(c.lowNo, c.lowV)
        val balanceText = when (r.balancing) {
            true -> "active"
            false -> "idle"
            null -> "not read"
        }
        // Missing pack voltage or temperature is left out, while the balancing text is always
        // present, e.g. "active · 396.2 V · 31 °C".
        val combined = listOfNotNull(balanceText, r.packV?.let { fmt(it, 1, "V") }, r.tempC?.let { fmt(it, 0, "°C") })
            .joinToString(" · ")

        val out = Pane.Builder()
        out.setImage(hero)
        // With no reading the tint part is null, so "not read" is shown untinted.
        out.addRow(row("Highest", colored(highText ?: "not read", highText to CarVisuals.AMBER), CarVisuals.rowIcon(CarVisuals.Glyph.CELLS, CarVisuals.AMBER), false))
        out.addRow(row("Lowest", colored(lowText ?: "not read", lowText to CarVisuals.BLUE), CarVisuals.rowIcon(CarVisuals.Glyph.CELLS, CarVisuals.BLUE), false))
        // Only an active balancing state is tinted; idle and not read stay plain.
        out.addRow(row("Balancing", colored(combined, (if (r.balancing == true) balanceText else null) to CarVisuals.VIOLET), CarVisuals.rowIcon(CarVisuals.Glyph.PACK, CarVisuals.VIOLET), false))
        return out
    }

    override fun onGetTemplate(): Template {
        // The throttle measures from here, when a template is actually built, not from when a
        // change was posted.
        lastDrawn = System.currentTimeMillis()
        val s = LiveStore.load(carContext)
        val r = CarModel.readings(s)
        val snapshot = LiveStore.meter.snapshot()
        // API level 6 and above get tabs; below that one template cycles through the views.
        if (carContext.carAppApiLevel >= 6) return tabTemplate(s, r, snapshot)
        // Without tabs the three views take turns in one template, and the action is titled
        // with the view it switches to.
        val title = s?.optString("vehicle", "")?.takeIf { it.isNotBlank() } ?: "Pack Monitor"
        // The cycle goes live, cells, history and back to live.
        val next = when (picked) {
            LIVE -> CELLS
            CELLS -> HISTORY
            else -> LIVE
        }
        val cycle = Action.Builder()
            .setTitle(next.replaceFirstChar { it.uppercase(Locale.ROOT) })
            .setOnClickListener {
                picked = next
                invalidate()
            }
            .build()
        // The list from historyList() is reused here so it can carry the title and the cycle
        // action.
        if (picked == HISTORY) return ListTemplate.Builder()
            .setSingleList(historyList().singleList!!)
            .setTitle(title)
            .setHeaderAction(Action.APP_ICON)
            .setActionStrip(ActionStrip.Builder().addAction(cycle).build())
            .build()
        val panel = if (picked == CELLS) cellsPane(s, r, snapshot.widestGapMv) else livePane(s, CarModel.live(r, snapshot))
        panel.addAction(cycle)
        return PaneTemplate.Builder(panel.build())
            .setTitle(title)
            .setHeaderAction(Action.APP_ICON)
            .build()
    }

    /** Tab bar for Live, Cells and History, with the picked view as its content. */
    private fun tabTemplate(s: JSONObject?, r: CarModel.Readings, snapshot: DriveMeter.Snapshot): Template {
        val out = TabTemplate.Builder(object : TabTemplate.TabCallback {
            override fun onTabSelected(tabContentId: String) {
                // The id is one of the three content ids given to the tabs below.
                picked = tabContentId
                invalidate()
            }
        })
        out.setHeaderAction(Action.APP_ICON)
        out.addTab(Tab.Builder().setTitle("Live").setIcon(CarVisuals.tabIcon(CarVisuals.Glyph.DRIVE)).setContentId(LIVE).build())
        out.addTab(Tab.Builder().setTitle("Cells").setIcon(CarVisuals.tabIcon(CarVisuals.Glyph.CELLS)).setContentId(CELLS).build())
        out.addTab(Tab.Builder().setTitle("History").setIcon(CarVisuals.tabIcon(CarVisuals.Glyph.HISTORY)).setContentId(HISTORY).build())

        val active: Template = when (picked) {
            HISTORY -> historyList()
            CELLS -> PaneTemplate.Builder(cellsPane(s, r, snapshot.widestGapMv).build()).build()
            else -> PaneTemplate.Builder(livePane(s, CarModel.live(r, snapshot)).build()).build()
        }
        out.setTabContents(TabContents.Builder(active).build())
        // This must match one of the tab content ids added above.
        out.setActiveTabContentId(picked)
        return out.build()
    }

    companion object {
        private const val LIVE = "live"
        private const val CELLS = "cells"
        private const val HISTORY = "history"

        /** Minimum spacing between redraws, in milliseconds. */
        const val REDRAW_MS = 500L

        /** Age in seconds after which a connected reading counts as stale. */
        const val STALE_S = 15L

        fun num(s: JSONObject?, key: String): Double? =
            if (s != null && s.has(key) && !s.isNull(key))
                /**
                 * optDouble falls back to NaN for values that are not numbers, and those are
                 * returned as null, the same as a missing key.
                 */
                s.optDouble(key, Double.NaN).takeIf { !it.isNaN() }
            else null

        fun ageSeconds(s: JSONObject?): Long {
            val at = s?.optLong("at", 0L) ?: 0L
            // A missing or non-positive "at" counts as infinitely old, so such a reading is always
            // stale. One stamped 20 s ago gives 20, which is stale at the 15 s limit.
            return if (at <= 0) Long.MAX_VALUE else (System.currentTimeMillis() - at) / 1000
        }

        /**
         * Status text: a connected but stale reading says how long it has been waiting for the
         * phone; anything else is the store's own status.
         */
        fun status(s: JSONObject?): String {
            val age = ageSeconds(s)
            if (s?.optBoolean("connected", false) == true && age >= STALE_S)
                // Under two minutes it shows seconds, otherwise whole minutes. For example, 119
                // gives "119s" and 150 gives "2 min".
                return "Waiting for the phone · " + if (age < 120) "${age}s" else "${age / 60} min"
            return LiveStore.status(s)
        }

        fun fmt(v: Double?, dp: Int, unit: String = ""): String {
            if (v == null) return "—"
            // With no decimals the value is rounded half up, so 2.5 becomes "3". Locale.US keeps
            // the decimal point a dot. fmt(3.456, 1, "V") gives "3.5 V", and null gives "—".
            val s = if (dp == 0) "${Math.round(v)}"
            else String.format(Locale.US, "%.${dp}f", v)
            return if (unit.isEmpty()) s else "$s $unit"
        }

    }
}
