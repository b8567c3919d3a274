/*
 * Keeps the last OBD link target and plan text in private SharedPreferences. A "kind" key records
 * which target fields are valid, and target() uses it to rebuild the matching type.
 */
package cloud.fenrevan.evds.obd

import android.content.Context
import android.content.SharedPreferences

/** Remembers the last OBD link target (Wi‑Fi or BLE) and the last plan. */
object LinkMemory {
    private const val PREFS = "evds_obd_memory"

    /**
     * Each remember call removes the other kind's keys, so only one target is stored at a time.
     */
    fun rememberWifi(ctx: Context, host: String, port: Int) =
        prefs(ctx).edit().putString("kind", "wifi").putString("host", host)
            .putInt("port", port).remove("address").remove("name").apply()

    fun rememberBle(ctx: Context, address: String, name: String?) =
        prefs(ctx).edit().putString("kind", "ble").putString("address", address)
            .putString("name", name).remove("host").remove("port").apply()

    sealed class Target {
        data class Wifi(val host: String, val port: Int) : Target()
        data class Ble(val address: String, val name: String?) : Target()
    }

    fun target(ctx: Context): Target? {
        val p = prefs(ctx)
        // Returns null if no kind is stored or its main field is missing. A Wi‑Fi port that was
        // never written defaults to 35000.
        return when (p.getString("kind", null)) {
            "wifi" -> p.getString("host", null)?.let { Target.Wifi(it, p.getInt("port", 35000)) }
            "ble" -> p.getString("address", null)
                ?.let { Target.Ble(it, p.getString("name", null)) }
            else -> null
        }
    }

    /** Stores the raw plan text for later reuse. */
    fun rememberPlan(ctx: Context, raw: String) =
        prefs(ctx).edit().putString("plan", raw).apply()

    /**
     * The plan is stored apart from the target, and neither remember call clears it.
     */
    fun plan(ctx: Context): String? = prefs(ctx).getString("plan", null)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
