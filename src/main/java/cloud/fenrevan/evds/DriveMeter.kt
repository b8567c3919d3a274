package cloud.fenrevan.evds

import kotlin.math.abs

/**
 * Running usage meter for the current drive or the current charging stay.
 *
 * Energy is integrated from the time deltas between consecutive ticks weighted by
 * each tick's kW, split by direction into kWh out (drive) and kWh in (charge).
 * The result counts as known only when the integral covers at least
 * [MIN_COVERAGE] of the elapsed time.
 *
 * A change of mode, or a gap longer than [newAfterMs], starts a new snapshot.
 */
class DriveMeter(private val newAfterMs: Long = 15 * 60_000L) {

    enum class Mode { IDLE, DRIVE, CHARGE }

    data class Snapshot(
        val mode: Mode,
        val startedAt: Long,
        val lastAt: Long,
        /** kWh moved out of the pack (drive). */
        val outKwh: Double,
        /** kWh moved into the pack (charge). */
        val inKwh: Double,
        /** Sum of time deltas the energy integral actually covered. */
        val coveredMs: Long,
        val odoStart: Double?,
        val odoNow: Double?,
        val socStart: Double?,
        val socNow: Double?,
        /** Absolute peak power seen this stay. */
        val peakKw: Double,
        /** Widest cell voltage gap seen this stay (mV); null if none was reported. */
        val widestGapMv: Double? = null,
    ) {
        val elapsedMs: Long get() = (lastAt - startedAt).coerceAtLeast(0)

        /** Distance from the first to the latest odometer reading. */
        val km: Double?
            get() = if (odoStart != null && odoNow != null && odoNow >= odoStart)
                /**
                 * An odometer that went backwards gives null rather than a negative distance.
                 */
                odoNow - odoStart else null

        /** Net energy: out minus in. */
        val netKwh: Double get() = outKwh - inKwh

        /** Share of elapsed time covered by the energy integral. */
        val coverage: Double? get() = if (elapsedMs <= 0) null else coveredMs.toDouble() / elapsedMs

        /** Whether the energy figures are covered well enough to be trusted. */
        val energyKnown: Boolean get() = (coverage ?: 0.0) >= MIN_COVERAGE

        val whPerKm: Double?
            get() {
                if (!energyKnown) return null
                // Needs at least 1 km, and the result must be positive. For example, 1.5 kWh net
                // over 10 km gives 150 Wh/km. A net charge gives null.
                val d = km?.takeIf { it >= 1.0 } ?: return null
                return (netKwh * 1000 / d).takeIf { it > 0 }
            }

        val socUsed: Double? get() = if (socStart != null && socNow != null) socStart - socNow else null

        /** km driven per SOC-% used; null below 1 km or 1 % used. */
        val kmPerPct: Double? get() { val d = km?.takeIf { it >= 1.0 } ?: return null
            val s = socUsed?.takeIf { it >= 1.0 } ?: return null; return d / s }
    }

    private var s: Snapshot = EMPTY

    @Synchronized
    fun snapshot(): Snapshot = s

    /**
     * Ingest one tick. Ticks of the same mode within [newAfterMs] extend the
     * current snapshot; anything else starts a new one.
     */
    @Synchronized
    fun add(at: Long, kw: Double?, charging: Boolean, odo: Double?, soc: Double?, gapMv: Double? = null) {
        val mode = if (charging) Mode.CHARGE else Mode.DRIVE
        val cur = s
        // The stored mode starts as IDLE and add only sets DRIVE or CHARGE, so the first tick
        // always starts a new snapshot.
        val carry = cur.mode == mode && at - cur.lastAt <= newAfterMs
        if (!carry) {
            // A new snapshot has no earlier tick to take a delta from. This tick sets the peak but
            // adds no energy or coverage.
            s = Snapshot(mode, at, at, 0.0, 0.0, 0L, odo, odo, soc, soc,
                abs(kw ?: 0.0), gapMv)
            return
        }
        val dtMs = at - cur.lastAt
        var out = cur.outKwh
        var inn = cur.inKwh
        var covered = cur.coveredMs
        // Time deltas only up to MAX_GAP - a missing segment is not energy.
        if (kw != null && dtMs in 1 until MAX_GAP_MS) {
            val dtH = dtMs / 3_600_000.0
            // Positive kW counts as out and anything else as in, so 0 kW adds nothing to either.
            if (kw > 0) out += kw * dtH else inn += (-kw) * dtH
            covered += dtMs
        }
        s = cur.copy(
            lastAt = at, outKwh = out, inKwh = inn, coveredMs = covered,
            odoStart = cur.odoStart ?: odo, odoNow = odo ?: cur.odoNow,
            socStart = cur.socStart ?: soc, socNow = soc ?: cur.socNow,
            peakKw = if (kw != null) maxOf(cur.peakKw, abs(kw)) else cur.peakKw,
            widestGapMv = when {
                gapMv == null -> cur.widestGapMv
                cur.widestGapMv == null -> gapMv
                else -> maxOf(cur.widestGapMv, gapMv)
            },
        )
    }

    companion object {
        const val MIN_COVERAGE = 0.9
        const val MAX_GAP_MS = 60_000L

        private val EMPTY = Snapshot(Mode.IDLE, 0, 0, 0.0, 0.0, 0, null, null, null, null, 0.0)
    }
}
