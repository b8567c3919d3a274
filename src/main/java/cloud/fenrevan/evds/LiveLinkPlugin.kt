package cloud.fenrevan.evds

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The page's side of the live link: it hands the page's own readings to [LiveStore], and ticks the
 * page while the app is in the background so its polling keeps going.
 */
@CapacitorPlugin(name = "LiveLink")
class LiveLinkPlugin : Plugin() {

    override fun load() { instance = this }

    override fun handleOnPause() { inBackground = true }

    override fun handleOnResume() { inBackground = false }

    /** Wakes the page's "tick" listeners; [KeepAlive] calls it while the app is in the background. */
    fun emitTick() = notifyListeners("tick", JSObject().put("at", System.currentTimeMillis()))

    /**
     * The page's decoded reading, saved as the live snapshot. While the page drives the link the
     * autopilot yields, so this is what reaches the notification and the car screen then.
     */
    @PluginMethod
    fun publish(call: PluginCall) {
        val s = call.getObject("reading") ?: return call.reject("reading is required")
        s.put("connected", true).put("at", System.currentTimeMillis()).put("source", "page")
        LiveStore.save(context, s)
        LiveLinkService.refresh()
        call.resolve()
    }

    companion object {
        @Volatile var instance: LiveLinkPlugin? = null
            private set
        /** True while the app is paused. */
        @Volatile var inBackground = false
            private set
    }
}
