package cloud.fenrevan.evds

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps the WebView at high renderer priority while any holder is registered,
 * and ticks [LiveLinkPlugin] while the app is in the background.
 */
object KeepAlive {
    /** Interval of the background tick loop. */
    private const val TICK_MS = 500L

    @Volatile private var webView: WebView? = null
    private val holders = CopyOnWriteArraySet<String>()
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var ticking = false

    val active: Boolean get() = holders.isNotEmpty()

    fun attach(view: WebView?) {
        webView = view
        // WebView calls must run on the main thread, so the update is posted there.
        handler.post { applyRendererPriority() }
    }

    fun acquire(reason: String) {
        // Holders are a set, so repeating a reason is ignored and one release of that reason drops
        // it.
        if (!holders.add(reason)) return
        handler.post {
            applyRendererPriority()
            // The ticking flag is only touched on the main looper, so a second acquire cannot
            // start a second loop.
            if (!ticking) { ticking = true; handler.post(tick) }
        }
    }

    fun release(reason: String) {
        if (!holders.remove(reason)) return
        handler.post { applyRendererPriority() }
    }

    private val tick = object : Runnable {
        override fun run() {
            // The loop stops itself on the first tick after the last release, and the next acquire
            // restarts it.
            if (holders.isEmpty()) { ticking = false; return }
            if (LiveLinkPlugin.inBackground) LiveLinkPlugin.instance?.emitTick()
            handler.postDelayed(this, TICK_MS)
        }
    }

    private fun applyRendererPriority() {
        val wv = webView ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // While held, keep the important priority even when not visible;
                // otherwise let it be waived in the background.
                if (holders.isNotEmpty()) {
                    // With the second argument false, the priority stays important while the view
                    // is hidden.
                    wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
                    return
                }
                wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            } catch (_: Exception) {}
        }
    }
}
