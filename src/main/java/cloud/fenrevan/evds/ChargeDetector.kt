package cloud.fenrevan.evds

/**
 * Live charging detection from charge power and speed.
 *
 * A native flag, when present, decides directly. Otherwise charging starts after
 * [CHARGE_AFTER_MS] of continuous negative power while standing still, and ends on
 * movement or after [CHARGE_ENDS_AFTER_MS] without negative power.
 */
class ChargeDetector {
    companion object {
        const val CHARGE_AFTER_MS = 90_000L
        const val CHARGE_ENDS_AFTER_MS = 30_000L

        // Power (kW) below which the pack counts as taking charge.
        private const val NEGATIVE_KW = -0.15
    }

    var charging = false
        private set

    private var negSince: Long? = null
    private var posSince: Long? = null

    @Synchronized
    fun step(now: Long, flag: Boolean?, powerKw: Double?, speedKmh: Double?): Boolean {
        // A native verdict overrides the power heuristic and resets its timers.
        if (flag != null) {
            // Clearing both timers means the power rule starts over once the flag goes away.
            charging = flag
            negSince = null
            posSince = null
            return charging
        }
        // A missing speed counts as standing still.
        val moving = (speedKmh ?: 0.0) > 1.0
        val negative = !moving && powerKw != null && powerKw < NEGATIVE_KW
        // Each timer holds the start of its current run and is cleared when the run breaks, so at
        // most one is set. A reading below the threshold at 0 that is still below at 90000 turns
        // charging on.
        negSince = if (negative) negSince ?: now else null
        posSince = if (!negative) posSince ?: now else null
        val neg = negSince
        if (!charging && neg != null && now - neg >= CHARGE_AFTER_MS) {
            charging = true
        }
        // Movement ends charging at once. Otherwise it needs 30000 ms with no negative power.
        val lost = moving ||
            (posSince?.let { now - it >= CHARGE_ENDS_AFTER_MS } ?: false)
        if (charging && lost) {
            charging = false
        }
        return charging
    }
}
