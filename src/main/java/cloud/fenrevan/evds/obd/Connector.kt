package cloud.fenrevan.evds.obd

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import cloud.fenrevan.evds.LiveLinkService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Owns one logical link — which adapter, over which radio — and keeps it
 * alive. Everything above this just finds the link open.
 *
 * The only place that decides to RE-connect. After [disconnect]
 * we stay down.
 */
object Connector : ObdLink.Reconnector {

    private const val TAG = "FenrevanObdLink"

    /** Stop trying after this long. */
    private const val RECONNECT_FOR_MS = 30 * 60_000L

    /**
     * One thread: resumes and retries never run at once.
     */
    private val pool: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "obd-connect").apply { isDaemon = true }
    }

    @Volatile private var target: Target? = null
    /**
     * Bumped by every begin() and disconnect(); a scheduled retry carrying an older value gives
     * up.
     */
    @Volatile private var generation = 0
    @Volatile private var attempt = 0
    @Volatile private var lostAt = 0L

    private sealed class Target {
        data class Wifi(val host: String, val port: Int) : Target()
        data class Ble(val address: String, val name: String?) : Target()
    }

    fun connectWifi(ctx: Context, host: String, port: Int, timeoutMs: Int) {
        begin(ctx, Target.Wifi(host, port))
        try {
            // Blocks the caller. On failure the state returns to IDLE, the target is dropped and
            // the error is rethrown.
            ObdLink.attach(TcpTransport.open(ctx, host, port, timeoutMs))
        } catch (e: Exception) {
            ObdLink.setState(ObdLink.State.IDLE, e.message)
            target = null
            throw e
        }
        // The ELM is not initialised here, unlike resume and reconnect.
        ready(ctx, initialise = false)
        // Only remembered once the link is up.
        LinkMemory.rememberWifi(ctx, host, port)
    }

    fun connectBle(ctx: Context, address: String, name: String?, timeoutMs: Long) {
        begin(ctx, Target.Ble(address, name))
        try {
            ObdLink.attach(BleTransport.open(ctx, address, name, timeoutMs, autoConnect = false))
        } catch (e: Exception) {
            ObdLink.setState(ObdLink.State.IDLE, e.message)
            target = null
            throw e
        }
        ready(ctx, initialise = false)
        LinkMemory.rememberBle(ctx, address, name)
    }

    /**
     * Resume the last remembered link in the background. Never throws and
     * never blocks; returns false if there is nothing to resume or a link
     * is already active.
     */
    fun resumeLast(ctx: Context, why: String): Boolean {
        // Early check on the caller's thread; repeated on the pool because the state may change
        // before the task runs.
        if (ObdLink.state != ObdLink.State.IDLE) return false
        val t = LinkMemory.target(ctx) ?: return false
        // Restore the saved plan if none is loaded yet.
        if (Autopilot.plan == null) {
            LinkMemory.plan(ctx)?.let {
                // A saved plan that is not valid JSON is ignored.
                runCatching { Autopilot.setPlan(JSONObject(it)) }
            }
        }
        val app = ctx.applicationContext
        pool.execute {
            if (ObdLink.state != ObdLink.State.IDLE) return@execute
            // A connect or disconnect while this opens bumps the generation and supersedes it.
            var gen = -1
            try {
                val transport: ObdLink.Transport = when (t) {
                    is LinkMemory.Target.Wifi -> {
                        gen = begin(app, Target.Wifi(t.host, t.port))
                        TcpTransport.open(app, t.host, t.port, 6000)
                    }
                    is LinkMemory.Target.Ble -> {
                        gen = begin(app, Target.Ble(t.address, t.name))
                        BleTransport.open(app, t.address, t.name, 20_000, autoConnect = false)
                    }
                }
                if (gen != generation) { // superseded while opening
                    transport.close()
                    return@execute
                }
                ObdLink.attach(transport)
                ready(app, initialise = true)
                Log.i(TAG, "resumed the link ($why)")
            } catch (e: Exception) {
                // A superseded resume leaves the newer link's target and state alone.
                if (gen == generation) {
                    target = null
                    ObdLink.setState(ObdLink.State.IDLE, e.message)
                }
                Log.i(TAG, "could not resume the link ($why): ${e.message}")
            }
        }
        // True means queued, not connected.
        return true
    }

    /** Drops the link and stops reconnecting until asked again. */
    fun disconnect() {
        // Invalidates pending retries; the cleared target also stops tryAgain.
        generation++
        target = null
        Autopilot.stop()
        ObdLink.close()
    }

    /** Returns the generation this link holds. */
    private fun begin(ctx: Context, t: Target): Int {
        val gen = ++generation
        ObdLink.appContext = ctx.applicationContext
        // The previous link is closed before the new target is set.
        ObdLink.close()
        target = t
        when (t) {
            is Target.Wifi -> ObdLink.describe("wifi", t.host)
            is Target.Ble -> ObdLink.describe("ble", t.name ?: t.address)
        }
        // Lets ObdLink call onLost for this link.
        ObdLink.reconnector = this
        ObdLink.setState(ObdLink.State.CONNECTING)
        return gen
    }

    private fun ready(ctx: Context, initialise: Boolean) {
        if (initialise) {
            ObdLink.initialiseElm()
            ObdLink.restorePageHeader()
        }
        // Resets the back-off for the next loss.
        attempt = 0
        ObdLink.setState(ObdLink.State.CONNECTED)
        startService(ctx)
        // The link is up: start the autopilot.
        Autopilot.start()
    }

    // Keeps the link alive with the app in the background.
    private fun startService(ctx: Context) {
        try {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, LiveLinkService::class.java),
            )
        } catch (e: Exception) {
            // A failed service start is only logged; the link stays up.
            Log.w(TAG, "service not started: ${e.message}")
        }
    }

    override fun onLost(reason: String) {
        // Starts the 30-minute reconnect window.
        lostAt = System.currentTimeMillis()
        attempt = 0
        schedule(generation)
    }

    private fun schedule(gen: Int) {
        // Back off 1, 2, 4, 8, 15, then 30 s.
        val delays = listOf(1L, 2L, 4L, 8L, 15L, 30L)
        // Clamped to the last entry: attempt 0 waits 1 s, attempt 7 waits 30 s.
        val delay = delays[minOf(attempt, delays.size - 1)]
        pool.schedule({ tryAgain(gen) }, delay, TimeUnit.SECONDS)
    }

    private fun tryAgain(gen: Int) {
        if (gen != generation) return // superseded by a newer connect or disconnect
        val t = target ?: return
        // 30 × 60 000 = 1 800 000 ms after the loss, measured from lostAt, not from the first
        // retry.
        if (System.currentTimeMillis() - lostAt > RECONNECT_FOR_MS) {
            Log.i(TAG, "gave up reconnecting")
            target = null
            ObdLink.setState(ObdLink.State.IDLE, "the adapter did not come back")
            return
        }
        // Counted before opening, so the first retry is attempt 1 and BLE switches to autoConnect
        // from attempt 3.
        attempt++
        val ctx = ObdLink.appContext
        try {
            val transport: ObdLink.Transport = when (t) {
                is Target.Wifi -> TcpTransport.open(ctx, t.host, t.port, 6000)
                is Target.Ble -> BleTransport.open(
                    ctx, t.address, t.name, timeoutMs = 60_000, autoConnect = attempt > 2,
                )
            }
            // A connect or disconnect during the open leaves this transport unwanted, so it is
            // closed.
            if (gen != generation) { // superseded while opening
                transport.close()
                return
            }
            ObdLink.attach(transport)
            ready(ctx, initialise = true)
            Log.i(TAG, "reconnected after ${(System.currentTimeMillis() - lostAt) / 1000} s")
        } catch (e: Exception) {
            Log.i(TAG, "reconnect attempt $attempt failed: ${e.message}")
            // Retries keep the original generation, so a newer connect or disconnect ends the
            // chain.
            schedule(gen)
        }
    }
}
