package cloud.fenrevan.evds.car

import cloud.fenrevan.evds.DriveMeter
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * Raw vehicle signals → a car-agnostic readings bundle, plus the pure formulas that turn
 * them into the panels shown on screen (drive economy, charge rates, cell health, the
 * one-line summaries). Stateless.
 *
 * It reads a plain [JSONObject] (the driver's raw signal map) rather than a device type.
 * Anything not measured shows as absent + a NEEDS_* / AFTER_* reason, never a zero.
 * A missing pack current is only blamed once a drive is at least [JUDGE_CURRENT_AFTER_MS]
 * old; per-km only once the dial moved ≥ 1 km ([AFTER_FIRST_KM]); per-% kept separate.
 */
object CarModel {

    // One-line "why not" caveats shown where a number can't be honestly given yet.
    const val NEEDS_CURRENT  = "needs pack current — this car doesn't report it"
    const val NEEDS_SOC      = "needs state of charge"
    const val NEEDS_ODOMETER = "needs the odometer"
    const val AFTER_FIRST_KM  = "after the first km"
    const val AFTER_ONE_PCT   = "after 1 % used"
    const val ROW_CHARGE = "Charge"; const val ROW_CELLS = "Cells"
    const val ROW_PACK = "Pack"; private const val SEP = " · "
    private const val JUDGE_CURRENT_AFTER_MS = 120_000L

    /** Cell voltage at which an LFP pack stops charging → "volts to go". */
    const val LFP_CUTOFF_V = 3.65

    /** Accent kinds — which styled span a value gets, by kind, not colour. */
    enum class Accent { HIGH, LOW, DRIVE, CHARGE, BALANCE }

    /** A rendered line: a title, plain text, and spans to accent. */
    data class Line(val title: String, val text: String,
                    val accents: List<Pair<String, Accent>> = emptyList())

    /** Raw, car-agnostic readings pulled from the signal map. All optional. */
    data class Readings(
        val soc: Double? = null,
        val packV: Double? = null, val packA: Double? = null, val powerKw: Double? = null,
        val tempC: Double? = null,
        val maxCellV: Double? = null, val maxCellNo: Int? = null,
        val minCellV: Double? = null, val minCellNo: Int? = null,
        val spreadMv: Double? = null, val balancing: Boolean? = null,
        val charging: Boolean? = null, val chemistry: String? = null
    )

    /** Plain car-agnostic readings from the driver's raw signal map. */
    fun readings(s: JSONObject?): Readings {
        /**
         * Absent keys, JSON nulls and values that don't parse as numbers all come back as null;
         * the NaN default is only a marker for "not numeric" and is never returned.
         */
        fun d(m: JSONObject?, k: String): Double? =
            m?.takeIf { it.has(k) && !it.isNull(k) }?.optDouble(k, Double.NaN)?.takeIf { !it.isNaN() }

        /**
         * Absent or JSON-null gives null, but a present value that org.json can't read as a
         * boolean comes back as false, not null.
         */
        fun b(m: JSONObject?, k: String): Boolean? =
            m?.takeIf { it.has(k) && !it.isNull(k) }?.optBoolean(k)

        /**
         * Cell numbers are truncated to Int (12.7 becomes #12), and 0 or negative counts as
         * unknown.
         */
        fun n(m: JSONObject?, k: String): Int? = d(m, k)?.toInt()?.takeIf { it > 0 }

        /**
         * org.json's optString gives "" for a missing key and "null" for a JSON null, so both are
         * filtered out here.
         */
        val ch = s?.optString("chemistry")?.takeIf { it.isNotBlank() && it != "null" }
        return Readings(
            soc = d(s, "soc"), packV = d(s, "packV"), packA = d(s, "packA"),
            powerKw = d(s, "powerKw"), tempC = d(s, "tempC"),
            maxCellV = d(s, "maxCellV"), maxCellNo = n(s, "maxCellNo"),
            minCellV = d(s, "minCellV"), minCellNo = n(s, "minCellNo"),
            spreadMv = d(s, "spreadMv"), balancing = b(s, "balancing"),
            charging = b(s, "charging"), chemistry = ch
        )
    }

    /** Per-chemistry cutoff voltage, or null when unknown — so volts-to-cutoff is shown only
     *  when we know the chemistry. */
    fun cutoffFor(chemistry: String?): Double? =
        if (chemistry?.uppercase()?.contains("LFP") == true) LFP_CUTOFF_V else null

    /** Cells data from a reading. [withCutoff] adds volts-to-cutoff (the charge sense).
     *  [widestGapMv] is the session's widest gap, kept at least as wide as the current one. */
    fun cells(r: Readings, withCutoff: Boolean, widestGapMv: Double? = null): Cells {
        // Cell spread in mV: the reported spread, else derived from the high/low.
        val gap = r.spreadMv
            ?: (if (r.maxCellV != null && r.minCellV != null) (r.maxCellV - r.minCellV) * 1000 else null)
        // Only the charge panel asks for a cutoff; the drive panel's cells never carry
        // volts-to-go.
        val cut = if (withCutoff) cutoffFor(r.chemistry) else null
        // The widest gap stays null until the session reports one, even if a current gap is known.
        // Volts-to-go is in mV: with a 3.65 V cutoff and a 3.412 V high cell it is 238.
        return Cells(r.maxCellV, r.maxCellNo, r.minCellV, r.minCellNo,
            gap, widestGapMv?.let { w -> gap?.let { maxOf(w, it) } ?: w },
            cut, if (cut != null && r.maxCellV != null) (cut - r.maxCellV) * 1000 else null)
    }

    /** True when the car is charging — the car's own statement ([Readings.charging]) wins;
     *  a car that doesn't report it is judged by the meter's CHARGE mode. */
    fun isCharging(r: Readings, m: DriveMeter.Snapshot?): Boolean =
        r.charging ?: (m?.mode == DriveMeter.Mode.CHARGE)

    // ---------- session meter → panels ----------

    fun drive(r: Readings, m: DriveMeter.Snapshot?): DrivePanel {
        // A CHARGE-mode snapshot contributes nothing to the drive panel; everything session-based
        // goes null.
        val ds = m?.takeIf { it.mode == DriveMeter.Mode.DRIVE }
        val km = ds?.km
        // Per-km waits for a pack current — a missing one is judged only once the session
        // has run for JUDGE_CURRENT_AFTER_MS.
        val currentSettled = ds != null && ds.elapsedMs >= JUDGE_CURRENT_AFTER_MS
        // Order matters. Once the session is settled, a missing current outranks the odometer
        // reasons; before that it is never blamed, so the first 120 s show only odometer caveats.
        val perKmWhy = when {
            ds == null -> null
            currentSettled && !ds.energyKnown -> NEEDS_CURRENT
            km == null -> NEEDS_ODOMETER
            km < 1.0 -> AFTER_FIRST_KM
            else -> null
        }
        // Odometer and distance caveats come before SOC ones, so a short drive reads "after the
        // first km" even when SOC is missing.
        val pctWhy = when {
            ds == null -> null
            km == null -> NEEDS_ODOMETER
            km < 1.0 -> AFTER_FIRST_KM
            ds.socUsed == null -> NEEDS_SOC
            ds.socUsed!! < 1.0 -> AFTER_ONE_PCT
            else -> null
        }
        // Used energy and peak power appear only when the meter saw pack current. A negative net
        // (more regen than draw) is hidden rather than shown.
        val known = ds?.takeIf { it.energyKnown }
        return DrivePanel(
            since = ds?.startedAt,
            whPerKm = if (perKmWhy == null) ds?.whPerKm else null, whPerKmWhy = perKmWhy,
            usedKwh = known?.netKwh?.takeIf { it >= 0.0 },
            peakKw = known?.peakKw,
            socStart = ds?.socStart, socNow = r.soc ?: ds?.socNow, socUsed = ds?.socUsed,
            kmPerPct = ds?.kmPerPct, kmPerPctWhy = if (ds?.kmPerPct != null) null else pctWhy,
            km = km,
            nowKw = r.powerKw, packV = r.packV, packA = r.packA, tempC = r.tempC,
            balancing = r.balancing, cells = cells(r, withCutoff = false, widestGapMv = ds?.widestGapMv)
        )
    }

    fun charge(r: Readings, m: DriveMeter.Snapshot?): ChargePanel {
        // Negative power is read as flowing into the pack and shown as positive kW in; positive
        // power gives null. Amps in take the magnitude whatever the sign.
        val cs = m?.takeIf { it.mode == DriveMeter.Mode.CHARGE }
        return ChargePanel(
            since = cs?.startedAt,
            kwIn = r.powerKw?.takeIf { it < 0.0 }?.let { -it },
            ampsIn = r.packA?.let { abs(it) },
            packV = r.packV, tempC = r.tempC, balancing = r.balancing, soc = r.soc,
            cells = cells(r, withCutoff = true, widestGapMv = cs?.widestGapMv)
        )
    }

    // ---------- panels → display lines ----------

    private fun f(v: Double, dp: Int): String =
        if (dp == 0) Math.round(v).toString() else String.format(Locale.US, "%.${dp}f", v)

    /** "#12 3.412 V", or just the voltage when the cell number is unknown. */
    fun cellText(no: Int?, v: Double?): String? =
        v?.let { (no?.let { n -> "#$n " } ?: "") + f(it, 3) + " V" }

    fun live(r: Readings, m: DriveMeter.Snapshot?): Live {
        val charging = isCharging(r, m)
        val d = drive(r, m)
        val c = charge(r, m)
        // While charging, cells come from the charge panel, so the cutoff and the charge session's
        // widest gap apply.
        val cs = if (charging) c.cells else d.cells
        val hi = cellText(cs.highNo, cs.highV)
        val lo = cellText(cs.lowNo, cs.lowV)
        val cellsLine = Line(ROW_CELLS, listOfNotNull(hi, lo).joinToString(SEP).ifEmpty { "not read" },
            listOfNotNull(hi?.let { it to Accent.HIGH }, lo?.let { it to Accent.LOW }))

        val socLine = if (charging) {
            val amps = c.ampsIn?.let { f(it, 1) + " A in" }
            Line(ROW_CHARGE,
                listOfNotNull(c.soc?.let { f(it, 1) + " %" }, amps).joinToString(SEP).ifEmpty { "not read" },
                listOfNotNull(amps?.let { it to Accent.CHARGE }))
        } else {
            // The start-to-now form needs at least 0.05 % of change; below that only the current
            // value is shown.
            val socText = if (d.socStart != null && d.socNow != null && abs(d.socStart - d.socNow) >= 0.05)
                f(d.socStart, 1) + " → " + f(d.socNow, 1) + " %"
            else d.socNow?.let { f(it, 1) + " %" }
            val perPct = d.kmPerPct?.let { f(it, 1) + " km/%" }
            Line(ROW_CHARGE,
                listOfNotNull(socText, perPct, d.km?.let { f(it, 1) + " km" }).joinToString(SEP)
                    .ifEmpty { "not read" },
                listOfNotNull(perPct?.let { it to Accent.DRIVE }))
        }

        // Only "balancing" is ever accented. The charging text can also say "not balancing", and
        // that is left plain.
        val bal = if (r.balancing == true) "balancing" else null
        val packLine = if (charging) {
            val balText = when (r.balancing) {
                true -> "balancing"
                false -> "not balancing"
                null -> null
            }
            Line(ROW_PACK,
                listOfNotNull(r.packV?.let { f(it, 1) + " V" }, r.tempC?.let { f(it, 0) + " °C" }, balText)
                    .joinToString(SEP).ifEmpty { "not read" },
                listOfNotNull(bal?.let { it to Accent.BALANCE }))
        } else {
            val kw = d.nowKw?.let { f(it, 1) + " kW" }
            Line(ROW_PACK,
                listOfNotNull(kw, r.packV?.let { f(it, 1) + " V" }, r.tempC?.let { f(it, 0) + " °C" }, bal)
                    .joinToString(SEP).ifEmpty { "not read" },
                listOfNotNull(kw?.let { it to Accent.DRIVE }, bal?.let { it to Accent.BALANCE }))
        }
        return Live(charging, d, c, cellsLine, socLine, packLine)
    }

    data class Cells(val highV: Double?, val highNo: Int?, val lowV: Double?, val lowNo: Int?,
                     val gapMv: Double?, val widestGapMv: Double?, val cutoffV: Double?, val toCutoffMv: Double?)
    data class DrivePanel(val since: Long?, val whPerKm: Double?, val whPerKmWhy: String?,
                          val usedKwh: Double?, val peakKw: Double?, val socStart: Double?,
                          val socNow: Double?, val socUsed: Double?, val kmPerPct: Double?,
                          val kmPerPctWhy: String?, val km: Double?, val nowKw: Double?,
                          val packV: Double?, val packA: Double?, val tempC: Double?,
                          val balancing: Boolean?, val cells: Cells)
    data class ChargePanel(val since: Long?, val kwIn: Double?, val ampsIn: Double?,
                           val packV: Double?, val tempC: Double?, val balancing: Boolean?,
                           val soc: Double?, val cells: Cells)
    data class Live(val charging: Boolean, val drive: DrivePanel, val charge: ChargePanel,
                    val cells: Line, val soc: Line, val pack: Line)
}
