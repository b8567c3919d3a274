package cloud.fenrevan.evds

import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The web page's part: calls plugin methods through the bridge as the page's JavaScript does, and
 * collects what the bridge sends back (resolves, rejections and events), in place of the web view.
 */
class Page(private val bridge: Bridge) {

    /** What reached the page for one call: its data, or the rejection's message. */
    data class Reply(val data: JSONObject?, val error: String?)

    private val ids = AtomicInteger()
    private val replies = ConcurrentHashMap<String, LinkedBlockingQueue<Reply>>()

    private val handler = object : MessageHandler(bridge, bridge.webView, null) {
        override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
            val reply = if (error != null) Reply(null, JSONObject(error.toString()).optString("message"))
            else Reply(JSONObject(success?.toString() ?: "{}"), null)
            replies.getOrPut(call.callbackId) { LinkedBlockingQueue() }.add(reply)
        }
    }

    /** Calls [method] without waiting; its reply lands in the returned queue. */
    fun send(plugin: String, method: String, options: JSObject = JSObject()): LinkedBlockingQueue<Reply> {
        val id = "cb" + ids.incrementAndGet()
        val q = LinkedBlockingQueue<Reply>()
        replies[id] = q
        bridge.callPluginMethod(plugin, method, PluginCall(handler, plugin, id, method, options))
        return q
    }

    /** Calls [method] and waits for its resolve or rejection, running the main looper meanwhile. */
    fun call(plugin: String, method: String, options: JSObject = JSObject()): Reply =
        next(send(plugin, method, options)) ?: fail("$plugin.$method got no reply") as Nothing

    /** Listens for [event]; each event that reaches the page lands in the returned queue. */
    fun listen(plugin: String, event: String): LinkedBlockingQueue<Reply> {
        val id = "cb" + ids.incrementAndGet()
        // Taken at once rather than on the bridge's thread, so no event is sent before it listens.
        bridge.getPlugin(plugin).invoke("addListener", PluginCall(handler, plugin, id, "addListener", JSObject().put("eventName", event)))
        return replies.getOrPut(id) { LinkedBlockingQueue() }
    }

    companion object {
        /** The next reply within [timeoutMs], with the main looper run while waiting; null if none. */
        fun next(q: LinkedBlockingQueue<Reply>, timeoutMs: Long = 15_000): Reply? {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                q.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS)?.let { return it }
            }
            return null
        }
    }
}
