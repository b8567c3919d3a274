package cloud.fenrevan.evds.obd

import android.util.Log

import cloud.fenrevan.evds.ChargeDetector
import cloud.fenrevan.evds.LiveLinkPlugin
import cloud.fenrevan.evds.LiveLinkService
import cloud.fenrevan.evds.LiveStore

import java.io.File
import java.util.ArrayDeque
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * The native autopilot for the car link.
 *
 * While the page is quiet it runs the installed PLAN through the one [ObdLink]
 * transport, publishes the decoded snapshot to [LiveStore] and keeps periodic
 * slices of the raw replies for the page to drain. When the page becomes
 * active again it yields, and [ObdLink.pageWaiting] cuts a cycle short.
 */
object Autopilot {
    private const val TAG = "FenrevanAutopilot"
    private const val CYCLE_MS = 500L          // target length of one cycle

    private var cycle = 0L

    // Cycles run since the page last drained the kept slices.
    @Volatile var cyclesSinceDrain = 0
        private set

    /** Whether the autopilot is currently polling the car (page quiet, link
     *  live, plan installed). */
    @Volatile var running = false
        private set

    /** Wall-clock time (ms) of the last completed cycle. */
    @Volatile var lastCycleAt: Long = 0L
        private set

    /** When set, the loop stays idle even if the page is quiet. */
    @Volatile var standDown = false

    /** The loop's thread, so start() doesn't stack a second loop while one is alive. */
    @Volatile private var thread: Thread? = null

    /** Set when a new plan is installed: the next cycle forgets every previous
     *  plan's replies, so readings can't bleed across plans. */
    @Volatile private var forgetLatest = false

    /** One poll step from the plan: [every] = run every Nth cycle (1 = every
     *  cycle); [field]/[pid] = how its reply decodes (null for plumbing). */
    data class Step(
        val cmd: String,
        val timeoutMs: Long,
        val every: Int,
        val field: String?,
        val pid: Pid?,
    )

    /** The polling plan installed by setPlan. */
    data class Plan(
        val vehicle: String,
        val adapter: String?,
        val cellCount: Int,
        val batteryKwh: Double?,
        val steps: List<Step>,
        // Battery chemistry, carried into the published snapshot.
        val chemistry: String? = null,
    )

    @Volatile var plan: Plan? = null
        private set

    /** Install a new polling plan from its JSON form. */
    fun setPlan(json: JSONObject) {
        val arr = json.getJSONArray("steps")
        val steps = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            Step(
                cmd = s.getString("cmd"),
                timeoutMs = s.optLong("timeoutMs", 400L),
                every = maxOf(1, s.optInt("every", 1)),
                field = s.optString("field").ifEmpty { null },
                pid = s.optJSONObject("pid")?.let { Pid.from(it) },
            )
        }
        plan = Plan(
            vehicle = json.optString("vehicle"),
            adapter = json.optString("adapter").ifEmpty { null },
            cellCount = json.optInt("cellCount", 0),
            batteryKwh = if (json.has("batteryKwh") && !json.isNull("batteryKwh")) json.getDouble("batteryKwh") else null,
            steps = steps,
            chemistry = json.optString("chemistry").takeIf { it.isNotBlank() && it != "null" },
        )
        // Only a flag is set here; the loop thread clears latestByField and latestReplies at its
        // next cycle, so those maps are only touched by that thread.
        forgetLatest = true
        // The pack capacity reaches LiveStore right away rather than waiting for the next publish.
        LiveStore.batteryKwh = plan?.batteryKwh
    }

    fun start() {
        // Already running on a live thread — don't stack a second loop.
        if (thread?.isAlive == true) return
        // Daemon, so this loop alone never keeps the process alive. A loop stopped mid-cycle still
        // holds the lock, so a new one waits for it to end.
        thread = Thread({ synchronized(this) { loop() } }, "obd-autopilot").apply { isDaemon = true; start() }
    }

    fun stop() {
        // Interrupt rather than only clearing a flag, so a loop parked in a
        // sleep exits right away.
        thread?.interrupt()
        thread = null
        running = false
    }

    private fun loop() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                // The page counts as quiet when it sent nothing for QUIET_MS, or
                // when it is in the background and sent only a few commands lately.
                val sinceExtCmd = System.currentTimeMillis() - ObdLink.lastExternalAt
                val bgPageIdle = LiveLinkPlugin.inBackground &&
                    ObdLink.externalCommandsWithin(QUIET_MS) < PAGE_BUSY_MIN
                // Example: the page went silent 2 s ago, but it is in the background and sent 4
                // commands in the last 3 s, which is under 6, so it still counts as quiet.
                val pageQuiet = sinceExtCmd > QUIET_MS || bgPageIdle
                val p = plan
                if (p == null || !ObdLink.isConnected || !pageQuiet || standDown) {
                    if (running) {
                        running = false
                        Log.i(TAG, "page is back; yielding")
                    }
                    // Idle checks repeat every 500 ms until the page goes quiet, the link returns
                    // or a plan arrives.
                    Thread.sleep(500)
                    continue
                }
                if (!running) {
                    running = true
                    Log.i(TAG, "page quiet; polling the car")
                }
                val t0 = System.currentTimeMillis()
                runCycle(p)
                // Example: a 320 ms cycle sleeps 180 ms. A cycle longer than 500 ms starts the
                // next one at once.
                val sleep = CYCLE_MS - (System.currentTimeMillis() - t0)
                if (sleep > 0) Thread.sleep(sleep)
            }
        } catch (_: InterruptedException) { /* stop() */ }
    }

    // How long the page must have been silent before the autopilot polls.
    private const val QUIET_MS = 3_000L
    // A background page with fewer recent commands than this counts as quiet.
    private const val PAGE_BUSY_MIN = 6
    private var lastKeptAt = 0L
    private const val SAMPLE_EVERY_MS = 5_000L   // keep at most one slice per 5 s

    /** Kept slices of replies that nobody has drained yet. Held in memory and
     *  also appended (JSONL) to [keptFile], so they survive a process restart. */
    private val kept = ArrayDeque<JSONObject>()
    // Upper bound on kept slices, in memory and in the file.
    private const val MAX_KEPT = 4320

    // Size ceiling for the kept file.
    private const val MAX_FILE_BYTES = 6_000_000L
    private val latestReplies = JSONObject()
    private val latestByField = HashMap<String, Pair<Pid, String>>()
    // Derives the charging flag from status, pack power and speed.
    private val chargeDetector = ChargeDetector()

    /** Returns and clears the kept slices. The disk file is preferred; the
     *  in-memory view is used only when the file gave nothing. */
    fun drain(): JSONArray {
        val out = JSONArray()
        synchronized(kept) {
            val f = keptFile()
            var fromFile = 0
            if (f != null) {
                for (line in KeptFile.readAndClear(f)) {
                    // Unparseable lines are skipped, and they do not count toward fromFile.
                    runCatching { out.put(JSONObject(line)); fromFile++ }
                }
            }
            // Each slice is written both to memory and to the file, so taking both would duplicate
            // entries. Memory is used only when the file yielded no readable line.
            if (fromFile == 0) for (e in kept) out.put(e)
            kept.clear()
            cyclesSinceDrain = 0
        }
        return out
    }

    /** The fresh value, else the previous snapshot's non-null value for [k],
     *  else JSON null — so a field doesn't blink out when one cycle misses it. */
    private fun keepOld(cur: JSONObject?, k: String, v: Double?): Any =
        v ?: if (cur != null && !cur.isNull(k)) cur.opt(k)!! else JSONObject.NULL

    /** Format a number for the summary line, dropping the trailing `.0` for
     *  whole-number values. */
    private fun fmt(v: Double): String =
        if (v == Math.floor(v)) v.toLong().toString() else String.format(Locale.US, "%.1f", v)

    /** Append one kept slice to memory and to the file, at most once per
     *  SAMPLE_EVERY_MS. */
    private fun keep(replies: JSONObject) {
        val now = System.currentTimeMillis()
        // lastKeptAt starts at 0, so the first call always keeps. Afterwards, calls within 5 s of
        // the last kept slice are dropped.
        if (now - lastKeptAt < SAMPLE_EVERY_MS) return
        lastKeptAt = now
        synchronized(kept) {
            val entry = JSONObject().put("t", now).put("replies", replies)
            kept.addLast(entry)
            // When the deque is full, the oldest slices go first.
            while (kept.size > MAX_KEPT) kept.removeFirst()
            keptFile()?.let { KeptFile.append(it, entry.toString(), MAX_FILE_BYTES, MAX_KEPT) }
        }
    }

    /**
     * If building the path throws, this returns null. Slices are then kept in memory only, and
     * drain reads nothing from disk.
     */
    private fun keptFile(): File? = runCatching { File(ObdLink.appContext.filesDir, "obd-kept.jsonl") }.getOrNull()

    /** Decoded reading for a field from the given replies, or null when the
     *  field has no reply. */
    private fun reading(latest: Map<String, Pair<Pid, String>>, p: Plan, field: String): Double? {
        latest[field]?.let { (pid, raw) -> return Decode.reading(field, pid, raw, p.cellCount) }
        return null
    }

    private fun runCycle(p: Plan) {
        val replies = JSONObject()
        val latest = HashMap<String, Pair<Pid, String>>()
        // Only yield to a waiting page when it is in the foreground or busy.
        val pageFirst = !LiveLinkPlugin.inBackground || ObdLink.externalCommandsWithin(1000L) >= 3

        // A fresh plan means the previous plan's readings are stale — drop them.
        if (forgetLatest) {
            forgetLatest = false
            latestByField.clear()
            // The keys are copied into a list first, because removing while iterating the live key
            // iterator would break the loop.
            for (k in latestReplies.keys().asSequence().toList()) latestReplies.remove(k)
        }

        // The whole cycle runs inside one exclusive block on the link.
        var published = false
        ObdLink.exclusive {
            var current: String? = null
            var raw = ""
            var usedHeader = false
            for (step in p.steps) {
                // A step with every = 3 runs on cycles 0, 3, 6 and so on. The counter only
                // advances after a cycle that ends connected, so a dropped link retries the same
                // cycle number.
                if (cycle % step.every != 0L) continue
                // Breaking skips the remaining steps. If at least one field landed, the partial
                // cycle is still published and kept below.
                if ((pageFirst && ObdLink.pageWaiting) || !ObdLink.isConnected) break
                // A repeated command reuses the previous reply; AT commands are
                // always sent again.
                if (current != step.cmd || step.cmd.startsWith("AT", true))
                    raw = ObdLink.query(step.cmd, step.timeoutMs, external = false)
                current = step.cmd
                if (step.cmd.startsWith("ATSH", true)) usedHeader = true
                val f = step.field; val k = step.pid
                if (f != null && k != null) {
                    replies.put(f, raw)
                    latest[f] = k to raw
                    latestByField[f] = k to raw
                    // Publish early once voltage and current have both landed
                    // this cycle; the full publish after the loop still follows.
                    if (!published && f == "pack_current"
                        && latest.containsKey("pack_voltage")) {
                        published = true
                        // The early publish also reads latestByField, so it mixes fresh voltage
                        // and current with older values of the other fields.
                        publish(p, latestByField)
                    }
                }
            }
            // Put the page's header back if this cycle changed it.
            if (usedHeader && ObdLink.isConnected) ObdLink.restorePageHeader()
        }
        // A link lost mid-cycle leaves the counters, snapshot and kept slices untouched.
        if (!ObdLink.isConnected) return
        cyclesSinceDrain++
        cycle++; lastCycleAt = System.currentTimeMillis()
        // The cycle still counts, but nothing is published or kept when no field replied.
        if (latest.isEmpty()) return
        // This publishes from latestByField, which merges earlier cycles' replies, so fields
        // polled every Nth cycle still feed the snapshot.
        publish(p, latestByField)
        for (k in replies.keys()) latestReplies.put(k, replies.get(k))
        // This is a detached copy: the toString round trip means later puts on latestReplies don't
        // alter slices already kept.
        keep(JSONObject(latestReplies.toString()))   // copy — the live object will grow further
    }

    /** Convert the raw step replies to a LiveStore snapshot, save it and
     *  refresh the LiveLink notification. */
    private fun publish(p: Plan, latest: Map<String, Pair<Pid, String>>) {
        val soc = Decode.soc(latest["soc"]?.first, latest["soc"]?.second,
            latest["vecu_soc"]?.first, latest["vecu_soc"]?.second)
        // Pack power in kW, rounded to one decimal.
        val packV = reading(latest, p, "pack_voltage")
        val packA = reading(latest, p, "pack_current")
        val packPower = if (packV != null && packA != null)
            // Example: 396.2 V × 12.3 A = 4873.26 W → 4.87326 kW → ×10 = 48.73 → round 49 → 4.9
            // kW.
            Math.round(packV * packA / 1000.0 * 10) / 10.0 else null
        // Cell spread: the reported delta, else max - min.
        val minCellMv = reading(latest, p, "min_cell_v")
        val maxCellMv = reading(latest, p, "max_cell_v")
        val spreadMv = reading(latest, p, "cell_delta")
            ?: if (minCellMv != null && maxCellMv != null) (maxCellMv - minCellMv) else null
        val balancingMask = reading(latest, p, "balancing")?.toInt()
        // Charging: any of the low three status bits, together with pack power and speed.
        val chargeStatus = reading(latest, p, "charging_status")?.toInt()
        val charge = chargeDetector.step(
            System.currentTimeMillis(),
            chargeStatus?.let { it and 7 != 0 },
            packPower,
            reading(latest, p, "speed_kmh"),
        )
        val tempC = reading(latest, p, "avg_temp")
        val odometerKm = reading(latest, p, "odometer")
        val prev = LiveStore.current()
        val s = JSONObject()
            .put("connected", true).put("vehicle", p.vehicle).put("adapter", p.adapter ?: JSONObject.NULL)
            .put("at", System.currentTimeMillis())
            .put("soc", keepOld(prev, "soc", soc))
            .put("packV", keepOld(prev, "packV", packV))
            .put("packA", keepOld(prev, "packA", packA))
            .put("powerKw", keepOld(prev, "powerKw", packPower))
            .put("spreadMv", keepOld(prev, "spreadMv", spreadMv))
            .put("maxCellV", keepOld(prev, "maxCellV", maxCellMv?.let { it / 1000.0 }))
            .put("minCellV", keepOld(prev, "minCellV", minCellMv?.let { it / 1000.0 }))
            .put("maxCellNo", keepOld(prev, "maxCellNo", reading(latest, p, "max_cell_id")))
            .put("minCellNo", keepOld(prev, "minCellNo", reading(latest, p, "min_cell_id")))
            .put("tempC", keepOld(prev, "tempC", tempC))
            .put("soh", keepOld(prev, "soh", reading(latest, p, "soh")))
            .put("charging", charge)
            .put("balancing",
                if (balancingMask != null) Decode.isBalancing(balancingMask)
                else prev?.opt("balancing") ?: JSONObject.NULL)
            .put("odometerKm", keepOld(prev, "odometerKm", odometerKm))
            .put("chemistry", p.chemistry ?: JSONObject.NULL)
            .put("source", "native")
        // Summary line for the LiveLink notification: SoC, voltage, power, spread.
        val bits = mutableListOf<String>()
        s.optDouble("soc").takeIf { !it.isNaN() }?.let { bits.add("${fmt(it)}%") }
        s.optDouble("packV").takeIf { !it.isNaN() }?.let { bits.add("${fmt(it)} V") }
        s.optDouble("powerKw").takeIf { !it.isNaN() }?.let { bits.add("${fmt(it)} kW") }
        s.optDouble("spreadMv").takeIf { !it.isNaN() }?.let { bits.add("spread ${Math.round(it)} mV") }
        // This holds a fallback line when none of SoC, voltage, power or spread is known yet.
        s.put("summary", if (bits.isEmpty()) "Connected — waiting for the first readings" else bits.joinToString(" · "))
        LiveStore.save(ObdLink.appContext, s)
        // Refresh the persistent LiveLink notification with this cycle's numbers.
        LiveLinkService.refresh()
    }
}
