package cloud.fenrevan.evds

import android.content.Context
import android.content.SharedPreferences
import cloud.fenrevan.evds.car.LiveScreen
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * The app's latest live reading, from the autopilot or the page, kept for the notification and
 * the car screen. The latest snapshot survives a process restart; the last half hour of them is
 * kept in memory for the car's detail screens.
 */
object LiveStore {
    private const val PREFS = "evds_live"
    private const val HISTORY_MS = 30 * 60_000L

    @Volatile private var latest: JSONObject? = null
    private val history = ArrayDeque<JSONObject>()
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    /** Usage of the current drive or charging stay, fed by every saved snapshot. */
    val meter = DriveMeter()

    /** The plan's pack capacity, carried by every snapshot handed out. */
    @Volatile var batteryKwh: Double? = null

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    fun current(): JSONObject? = latest?.let { withCapacity(it) }

    fun load(ctx: Context): JSONObject? = current()
        ?: prefs(ctx).getString("snapshot", null)?.let { runCatching { withCapacity(JSONObject(it)) }.getOrNull() }

    fun save(ctx: Context, s: JSONObject) {
        store(ctx, s)
        val at = s.optLong("at", System.currentTimeMillis())
        meter.add(at, LiveScreen.num(s, "powerKw"), s.optBoolean("charging", false),
            LiveScreen.num(s, "odometerKm"), LiveScreen.num(s, "soc"), LiveScreen.num(s, "spreadMv"))
        synchronized(history) {
            history.addLast(s)
            while (history.first.optLong("at", 0L) < at - HISTORY_MS) history.removeFirst()
        }
        tell()
    }

    /** Snapshots of the last half hour, oldest first. */
    fun history(): List<JSONObject> = synchronized(history) { history.toList() }

    fun markDisconnected(ctx: Context) {
        val s = latest ?: return
        store(ctx, JSONObject(s.toString()).put("connected", false))
        tell()
    }

    fun status(s: JSONObject?): String =
        if (s == null || !s.optBoolean("connected", false)) "Not connected"
        else s.optString("summary").ifEmpty { "Connected" }

    private fun store(ctx: Context, s: JSONObject) {
        latest = s
        prefs(ctx).edit().putString("snapshot", withCapacity(s).toString()).apply()
    }

    /** A copy that carries the plan's capacity, so a new plan's figure shows before its first
     *  reading. */
    private fun withCapacity(s: JSONObject): JSONObject {
        val kwh = batteryKwh ?: return s
        return JSONObject(s.toString()).put("batteryKwh", kwh)
    }

    private fun tell() {
        for (l in listeners) {
            try { l() } catch (_: Exception) {}
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
