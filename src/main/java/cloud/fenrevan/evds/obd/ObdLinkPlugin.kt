/*
 * Exposes the process-wide ObdLink to the webview as a Capacitor plugin. On load it gives ObdLink
 * the application context and subscribes to its state and data events, which it forwards as
 * "state" and "data" notifications until destroy unsubscribes them. Connect, query and disconnect
 * calls block, so they run on a private pool and settle their call from that worker. Plan, hold,
 * auto-start and drain calls go to Autopilot, LinkMemory and AdapterPresence, and status reads
 * ObdLink's fields directly.
 */
package cloud.fenrevan.evds.obd

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Capacitor surface for [ObdLink]. The webview is a client only: it asks the native layer to connect
 * and to run commands, and listens for state/data. It owns no socket.
 */
@CapacitorPlugin(name = "ObdLink")
class ObdLinkPlugin : Plugin() {

    /**
     * Blocking work, such as connects and queries that wait for the '>' prompt, runs here instead
     * of on the calling thread. A cached pool lets a slow connect and a query proceed side by
     * side, and daemon threads do not keep the process alive.
     */
    private val work = Executors.newCachedThreadPool { r ->
        Thread(r, "obd-plugin").apply { isDaemon = true }
    }

    /**
     * ObdLink.setState stores the error before it notifies listeners, so lastError is current
     * here. It is only overwritten by a non-null error, so a plain state change can still report
     * an earlier error.
     */
    private val onState: (ObdLink.State) -> Unit = { state ->
        notifyListeners(
            "state",
            JSObject()
                .put("state", state.name.lowercase())
                .put("error", ObdLink.lastError ?: "")
                .put("kind", ObdLink.getKind() ?: "")
                .put("label", ObdLink.getLabel() ?: "")
        )
    }
    /**
     * Skips building the event when nobody subscribes to "data", since every chunk from the dongle
     * passes through here.
     */
    private val onData: (String) -> Unit = { text ->
        if (hasListeners("data")) notifyListeners("data", JSObject().put("text", text))
    }

    override fun load() {
        // This must be set before any IDLE transition, or ObdLink cannot mark the store
        // disconnected.
        ObdLink.appContext = context.applicationContext
        ObdLink.addStateListener(onState)
        ObdLink.addDataListener(onData)
    }

    override fun handleOnDestroy() {
        ObdLink.removeStateListener(onState)
        ObdLink.removeDataListener(onData)
    }

    @PluginMethod
    fun connectWifi(call: PluginCall) {
        val host = call.getString("host") ?: return call.reject("host is required")
        val port = call.getInt("port") ?: 35000
        val timeout = call.getInt("timeoutMs") ?: 6000
        work.execute {
            try {
                Connector.connectWifi(context, host, port, timeout)
                call.resolve(JSObject().put("connected", true))
            } catch (e: Exception) {
                call.reject(e.message ?: "could not reach the adapter", e)
            }
        }
    }

    @PluginMethod
    fun connectBle(call: PluginCall) {
        val address = call.getString("address") ?: return call.reject("address is required")
        val name = call.getString("name")
        // BLE defaults to a longer timeout, 15000 ms, passed to Connector as a Long.
        val timeout = call.getInt("timeoutMs")?.toLong() ?: 15000L
        work.execute {
            try {
                Connector.connectBle(context, address, name, timeout)
                call.resolve(JSObject().put("connected", true))
            } catch (e: Exception) {
                call.reject(e.message ?: "could not connect to the adapter", e)
            }
        }
    }

    /** A single external command, serialised against every other caller in the process. */
    @PluginMethod
    fun query(call: PluginCall) {
        val command = call.getString("command") ?: return call.reject("command is required")
        val timeoutMs = call.getInt("timeoutMs")?.toLong() ?: 2200
        work.execute {
            // Checked on the worker just before querying. If the link drops after this check but
            // before the command lock is taken, ObdLink.query returns an empty string, and that is
            // resolved as the response.
            if (!ObdLink.isConnected) return@execute call.reject("not connected")
            // Counted as external, so ATSH and ATCRA commands sent here are remembered for
            // restorePageHeader.
            call.resolve(JSObject().put("response", ObdLink.query(command, timeoutMs)))
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        work.execute {
            Connector.disconnect()
            call.resolve()
        }
    }

    /** Give the link something to drive while the app is closed. See [Autopilot]. */
    @PluginMethod
    fun setPlan(call: PluginCall) {
        val raw = call.getString("plan") ?: return call.reject("plan is required")
        // JSONObject throws on malformed text, and the plan is persisted only when
        // Autopilot.setPlan returns without throwing.
        try {
            Autopilot.setPlan(JSONObject(raw))
            // Persist the plan as well.
            LinkMemory.rememberPlan(context, raw)
            call.resolve()
        } catch (e: Exception) {
            call.reject("bad plan: ${e.message}")
        }
    }

    /** Ask the Autopilot to stand down while "hold" is true. */
    @PluginMethod
    fun setRemoteHold(call: PluginCall) {
        // getBoolean returns a nullable Boolean, and comparing it with true turns null into false.
        Autopilot.standDown = call.getBoolean("hold", false) == true
        call.resolve()
    }

    /** Whether the app can start itself when the adapter appears, and whether that is enabled. */
    @PluginMethod
    fun autoStartStatus(call: PluginCall) {
        val s = AdapterPresence.refresh(context)
        call.resolve(
            JSObject()
                .put("supported", s.supported)
                .put("reason", s.reason ?: "")
                .put("adapter", s.adapter ?: "")
                .put("enabled", s.enabled)
        )
    }

    /** Pair the adapter so monitoring can start while the app is closed. */
    @PluginMethod
    fun enableAutoStart(call: PluginCall) {
        val activity = getActivity()
        if (activity == null) {
            call.reject("no activity")
            return
        }
        AdapterPresence.enable(activity) { ok, error ->
            if (ok) call.resolve(JSObject().put("started", true)) else call.reject(error ?: "could not pair")
        }
    }

    @PluginMethod
    fun disableAutoStart(call: PluginCall) {
        AdapterPresence.disable(context)
        call.resolve()
    }

    /** Every response the Autopilot has taken since it last looked, in order. */
    @PluginMethod
    @Throws(JSONException::class)
    fun drain(call: PluginCall) {
        val cycles = Autopilot.cyclesSinceDrain
        val kept = Autopilot.drain()
        // kept.toString() is parsed back into a JSArray, which throws JSONException unless the
        // text is a JSON array; that exception leaves through @Throws.
        call.resolve(
            JSObject()
                .put("kept", JSArray(kept.toString()))
                .put("cycles", cycles)
                .put("running", Autopilot.running)
        )
    }

    @PluginMethod
    fun status(call: PluginCall) {
        // Prefers the live transport's kind and label, falls back to what the connector last
        // described, and then to empty strings.
        val t = ObdLink.transport
        call.resolve(
            JSObject()
                .put("state", ObdLink.state.name.lowercase())
                .put("kind", t?.kind ?: ObdLink.getKind() ?: "")
                .put("label", t?.label ?: ObdLink.getLabel() ?: "")
                .put("error", ObdLink.lastError ?: "")
                .put("autopilot", Autopilot.running)
        )
    }
}
