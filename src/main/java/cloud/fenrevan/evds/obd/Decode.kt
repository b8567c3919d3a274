package cloud.fenrevan.evds.obd

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object Decode {

    const val AMBIGUOUS_SOC_RAW = 100

    // ─── payload / parse ──────────────────────────────────────────────────

    /**
     * Extract the concatenated response bytes for [did] from raw adapter
     * output. Handles spaced ELM327 frames (`62 02 20 AB…` / `0: … 5: …`),
     * ISO-TP consecutive frames with or without a 3-digit responder header,
     * and plain hex continuation lines.
     */
    fun payload(reply: String, did: String, mode: String = "22"): String? {
        // The positive response service is the request plus 0x40: 01→41, 22→62.
        val prefix = if (mode == "01") "41" else "62"
        val rx = Regex(prefix + did, RegexOption.IGNORE_CASE)
        // split into trimmed, non-blank lines
        val lines = reply.split(Regex("[\r\n]+")).map { it.trim() }.filter { it.isNotEmpty() }
        // Lines are matched with whitespace removed, so spaced frames like "62 02 20" still match.
        val first = lines.indexOfFirst { rx.containsMatchIn(it.replace(Regex("\\s+"), "")) }
        if (first >= 0) {
            val flat = lines[first].replace(Regex("\\s+"), "")
            val body = Regex(prefix + did + "([0-9A-Fa-f]*)", RegexOption.IGNORE_CASE).find(flat)
                ?: return null
            val sb = StringBuilder(body.groupValues[1])
            for (line in lines.subList(first + 1, lines.size)) {
                val l = line.replace(Regex("\\s+"), "")
                val canFrame = Regex("^[0-9A-Fa-f]:([0-9A-Fa-f]+)").find(l)      // CAN '0:' frames
                if (canFrame != null) { sb.append(canFrame.groupValues[1]); continue }
                // Strips a 3-digit header, then the consecutive-frame nibble 2 and its sequence
                // nibble.
                val headed = Regex("^[0-9A-Fa-f]{3}2[0-9A-Fa-f]([0-9A-Fa-f]+)", RegexOption.IGNORE_CASE).find(l)   // consecutive frame with header
                if (headed != null) { sb.append(headed.groupValues[1]); continue }
                val bare = Regex("^2[0-9A-Fa-f]([0-9A-Fa-f]+)", RegexOption.IGNORE_CASE).find(l)   // consecutive frame without header
                if (bare != null) { sb.append(bare.groupValues[1]); continue }
                // Plain hex lines are appended unless they start with the 7F negative-response
                // byte. The first other line ends the payload.
                if (l.matches(Regex("^[0-9A-Fa-f]+$")) && !l.startsWith("7F") && !l.startsWith("OK")) sb.append(l)
                else break
            }
            if (sb.isNotEmpty()) return sb.toString()
        }

        val flat = reply.replace(Regex("\\s+"), "")
        if (flat.contains(":")) {
            // Splits on every hex digit followed by a colon. Segments before the one holding
            // prefix+DID are ignored.
            val segs = flat.split(Regex("[0-9A-Fa-f]:")).filter { it.isNotEmpty() }
            val sb = StringBuilder(); var seen = false
            for (sg in segs) {
                if (!seen) {
                    val body = Regex(prefix + did + "([0-9A-Fa-f]*)", RegexOption.IGNORE_CASE).find(sg)
                    if (body != null) { sb.append(body.groupValues[1]); seen = true }
                } else {
                    val h = Regex("^([0-9A-Fa-f]+)").find(sg)
                    if (h != null) sb.append(h.groupValues[1])
                }
            }
            if (sb.isNotEmpty()) return sb.toString()
        }

        // last resort: whatever hex follows the echoed prefix + DID
        val tail = Regex("$prefix$did([0-9A-Fa-f]+)", RegexOption.IGNORE_CASE).find(flat)
        return tail?.groupValues?.get(1)
    }

    /** Parse a payload per [pid]'s byte width / little-endian / formula. */
    fun parse(hex: String?, pid: Pid): Pair<Double, Double>? {
        if (hex == null) return null
        val n = pid.bytes
        val start = pid.byte_offset * 2
        // byte_offset counts bytes, and each byte is two hex digits, so a short payload yields
        // null rather than a partial value.
        if (hex.length < start + n * 2) return null
        val chunk = hex.substring(start, start + n * 2)
        var v = chunk.toLongOrNull(16)?.toDouble() ?: return null
        // Only 2-byte values are byte-swapped. For example, chunk "3412" becomes 0x1234 (4660).
        if (n == 2 && pid.endian == "little") {
            val lo = (v.toLong() and 0xFF)
            val hi = (v.toLong() shr 8) and 0xFF
            v = ((lo shl 8) or hi).toDouble()
        }
        fun byteAt(i: Int): Double =
            if (chunk.length >= (i + 1) * 2) chunk.substring(i * 2, i * 2 + 2).toInt(16).toDouble() else 0.0
        // A–D are the chunk's bytes in wire order, with 0.0 for bytes past its width. "val" is the
        // value after any swap.
        val ctx = mapOf("A" to byteAt(0), "B" to byteAt(1), "C" to byteAt(2), "D" to byteAt(3), "val" to v)
        val out: Double = when {
            pid.formula != null -> try {
                Formula.eval(pid.formula, ctx)
            } catch (e: Exception) {
                // A formula that throws falls back to factor/offset, or to the bare value.
                if (pid.factor != null) v * pid.factor + (pid.offset ?: 0.0) else v
            }
            pid.factor != null -> v * pid.factor + (pid.offset ?: 0.0)
            else -> {
                // Without formula or factor, a 1-byte value is kept as is. A wider value is scaled
                // by 0.1 for "%" and by 0.01 otherwise.
                val scale = if (n == 1) 1.0 else if (pid.unit == "%") 0.1 else 0.01
                v * scale
            }
        }
        // A formula can divide by zero; NaN or infinite results become null.
        if (out.isNaN() || out.isInfinite()) return null
        return Pair(v, out)
    }

    // ─── per-field readings ───────────────────────────────────────────────

    private fun roundTo(v: Double, dp: Int): Double {
        val p = 10.0.pow(dp)
        // Math.rint rounds halves to even, so 0.25 at one place gives 0.2.
        return Math.rint(v * p) / p
    }

    /** Normalizes a SOC reading to 0–100 %: repairs a value that reads 10×
     *  too small, caps slight overshoot at 100 and scales ×10 readings down. */
    fun sanitizeSoc(socVal: Double, rawInt: Double?): Double {
        if (socVal.isNaN()) return 0.0
        // small scaled value with a large raw → scaled by 10 too much
        if (socVal > 0 && socVal <= 10 && rawInt != null && rawInt > 100) return roundTo(socVal * 10, 1)
        // >100 %, normalize by magnitude:
        //   ≤105 → slight overshoot; cap at 100.
        //   105–1000 → value is 10×: ÷10 to the real SOC (e.g. 988→98.8).
        if (socVal > 100 && socVal <= 105.0) return 100.0
        if (socVal > 105.0 && socVal <= 1000) return roundTo(socVal / 10, 1)
        // Negative values, and values above 1000, are clamped to 0–100.
        return max(0.0, min(100.0, roundTo(socVal, 1)))
    }

    /** Normalizes a state-of-health reading to 0–100 %. */
    fun sanitizeSoh(v: Double): Double {
        if (v.isNaN()) return 0.0
        // For example, 150 caps to 100 and 985 becomes 98.5.
        if (v > 100 && v < 200) return 100.0
        if (v >= 200 && v <= 1000) return roundTo(v / 10, 1)
        return max(0.0, min(100.0, roundTo(v, 1)))
    }

    // Two candidate raw zero points for the ×0.1 A pack-current encoding; the
    // reading is scored against both and the one closest to 0 A is kept.
    private val ZERO_POINTS = listOf(3200.0, 32000.0)

    /** Convert the raw 3401 reading to pack current amps. */
    fun packCurrentAmps(raw: Double): Double? {
        // Both zero points are tried and the result nearest 0 A wins. For example, raw 32150 gives
        // 15.0 A from 32000 against 2895.0 A from 3200, and raw 3100 gives -10.0 A.
        val best = ZERO_POINTS.map { (raw - it) * 0.1 }
            .minByOrNull { abs(it) } ?: return null
        // Anything beyond ±1000 A is treated as implausible and yields null.
        if (abs(best) > 1000) return null
        return roundTo(best, 1)
    }

    /**
     * Decode [reply] for [field] into a plausibility-checked value, or null
     * when absent/implausible.
     */
    fun reading(field: String, pid: Pid, reply: String, cellCount: Int): Double? {
        val payload = payload(reply, pid.did) ?: return null
        when (field) {
            "pack_current" -> {
                val p = parse(payload, pid) ?: return null
                // DID 3401 decodes from the unscaled value, ignoring any formula or factor. Other
                // DIDs use the scaled value, bounded to ±1000.
                return if (pid.did == "3401") packCurrentAmps(p.first)
                else if (abs(p.second) <= 1000) roundTo(p.second, 1) else null
            }
            "soh" -> { val p = parse(payload, pid) ?: return null
                val v = sanitizeSoh(p.second); return if (v > 0) v else null }
            "balancing", "charging_status" -> {
                // The first payload byte is returned as an integer, bypassing parse.
                val b = payload.take(2).toIntOrNull(16) ?: return null
                return b.toDouble()
            }
            "pack_voltage" -> {
                val p = parse(payload, pid) ?: return null
                var v = p.second
                if (v <= 0) return null
                v = when {
                    // All three rescales aim at the same range; for example, 35.2, 3520 and 35200
                    // each become 352. Results of 50 or less, including anything below 10, are
                    // rejected.
                    v in 10.0..50.0 -> v * 10
                    v > 1000 && v <= 10000 -> v / 10
                    v > 10000 -> v / 100
                    else -> v
                }
                return if (v > 50) roundTo(v, 1) else null
            }
            "min_cell_v", "max_cell_v" -> {
                val p = parse(payload, pid) ?: return null
                val v = p.second
                return if (v > 1500 && v < 4500) Math.round(v).toDouble() else null
            }
            "cell_delta" -> {
                val p = parse(payload, pid) ?: return null
                val v = p.second
                return if (v in 0.0..500.0) Math.round(v).toDouble() else null
            }
            "min_cell_id", "max_cell_id" -> {
                val p = parse(payload, pid) ?: return null
                val v = p.second
                // With cellCount 0 every id is rejected.
                return if (v >= 1 && v <= cellCount) Math.round(v).toDouble() else null
            }
            "avg_temp" -> {
                val p = parse(payload, pid) ?: return null
                val v = p.second
                return if (v in -40.0..100.0) Math.round(v).toDouble() else null
            }
            "odometer" -> {
                // first 6 hex digits read as one big-endian number
                val m = Regex("^([0-9A-Fa-f]{6})").find(payload) ?: return null
                val v = m.groupValues[1].toLong(16).toDouble()
                // Six hex digits can reach 16,777,215, so this bound rejects garbage. The pid's
                // formula is not used here.
                return if (v > 0 && v < 2_000_000) v else null
            }
            else -> return parse(payload, pid)?.second
        }
    }

    // ─── SOC resolution ───────────────────────────────────────────────────

    /**
     * Resolve the usable SOC, [sanitizeSoc]ed:
     *   1. the BMS reading, unless its raw value is the ambiguous 100
     *   2. otherwise the VECU reading, if within (0, 100]
     */
    fun soc(
        bmsPid: Pid?,
        bmsReply: String?,
        vecuPid: Pid?,
        vecuReply: String?,
    ): Double? {
        fun read(p: Pid?, r: String?): Pair<Double, Double>? {
            if (p == null || r == null) return null
            val q = parse(payload(r, p.did), p) ?: return null
            return Pair(q.first, sanitizeSoc(q.second, q.first))  // (raw, sanitized)
        }
        val bms = read(bmsPid, bmsReply)
        // Only a BMS raw of exactly 100 falls through to the VECU reading. Any other BMS reading
        // decides the result, so a BMS value that sanitizes to 0 returns null without trying the
        // VECU.
        if (bms != null && bms.first != AMBIGUOUS_SOC_RAW.toDouble()) return if (bms.second > 0) bms.second else null

        val v = read(vecuPid, vecuReply)?.second
        if (v != null && v > 0 && v <= 100) return v
        return null
    }

    /** Decode the balancing status: with bit4 set the flag is bit1,
     *  otherwise bit2. */
    fun isBalancing(raw: Int): Boolean =
        if ((raw and 0x10) != 0) (raw and 0x02) != 0 else (raw and 0x04) != 0
}
