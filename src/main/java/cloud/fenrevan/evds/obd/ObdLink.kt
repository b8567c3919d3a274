package cloud.fenrevan.evds.obd

import android.content.Context
import android.util.Log
import cloud.fenrevan.evds.LiveStore
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The dongle connection, owned by the native layer for the lifetime of the app process, not by the
 * webview. The webview is only a *client* of this native layer: it sends query() calls and receives
 * state and data events.
 */
object ObdLink {

    private const val TAG = "EvdsObdLink"

    /** A live, bidirectional dongle connection (Bluetooth or Wi-Fi). */
    interface Transport {
        val kind: String
        val label: String?
        @Throws(IOException::class, InterruptedException::class)
        fun write(text: String)
        fun close()
    }

    enum class State { IDLE, CONNECTING, CONNECTED, RECONNECTING }

    @Volatile var transport: Transport? = null
        private set
    @Volatile var state: State = State.IDLE
        private set
    @Volatile var lastError: String? = null
        private set
    /** Epoch-ms of the last external command sent through [query]. */
    @Volatile var lastExternalAt: Long = 0L
        private set
    /** Timestamps of recent external commands, capped at the last 64. */
    private val recentExternal = ArrayDeque<Long>()

    fun externalCommandsWithin(ms: Long): Int {
        val cutoff = System.currentTimeMillis() - ms
        synchronized(recentExternal) { return recentExternal.count { it >= cutoff } }
    }

    /** Told about an unexpected drop so it can reconnect. Null when nobody will. */
    @Volatile var reconnector: Reconnector? = null
    /** Application context, set from the plugin, so the store can be marked disconnected. */
    lateinit var appContext: Context

    /** What is plugged in, as last described by the connector. Null until first set. */
    @Volatile private var kind: String? = null
    @Volatile private var label: String? = null
    fun getKind(): String? = kind
    fun getLabel(): String? = label
    internal fun describe(kind: String, label: String?) { this.kind = kind; this.label = label }

    private val listeners = CopyOnWriteArraySet<(State) -> Unit>()
    private val dataListeners = CopyOnWriteArraySet<(String) -> Unit>()

    /** The link is only usable when a transport actually exists in this process. */
    val isConnected: Boolean get() = state == State.CONNECTED && transport != null
    val isActive: Boolean get() = state == State.CONNECTED || state == State.RECONNECTING || state == State.CONNECTING

    fun addStateListener(l: (State) -> Unit) { listeners.add(l) }
    fun removeStateListener(l: (State) -> Unit) { listeners.remove(l) }
    fun addDataListener(l: (String) -> Unit) { dataListeners.add(l) }
    fun removeDataListener(l: (String) -> Unit) { dataListeners.remove(l) }

    internal fun setState(s: State, error: String? = null) {
        state = s
        if (error != null) lastError = error
        Log.i(TAG, "state $s${if (error != null) " ($error)" else ""}")
        for (l in listeners) {
            // A throwing listener is skipped so it cannot stop the others or the store update.
            try { l(s) } catch (_: Exception) {}
        }
        // Tell the store that the link is gone.
        if (s == State.IDLE && ::appContext.isInitialized) {
            try { LiveStore.markDisconnected(appContext) } catch (_: Exception) {}
        }
    }

    internal fun attach(newTransport: Transport) {
        // A prompt owed by the previous transport will never arrive on this one, so the owed flag
        // and any leftover bytes are dropped.
        synchronized(replyLock) { reply.setLength(0) }
        replyOwed = false
        transport = newTransport
    }

    /** Bytes arriving from the dongle, whether we asked for them or not. */
    fun onIncoming(text: String) {
        for (l in dataListeners) {
            try { l(text) } catch (_: Exception) {}
        }
        synchronized(replyLock) {
            reply.append(text)
            // Waiters are woken only once a prompt is buffered, not for every partial chunk.
            if (reply.indexOf(">") >= 0) replyLock.notifyAll()
        }
    }

    /** Called by a transport when its link drops for any reason. */
    fun onTransportLost(reason: String) {
        // A second loss report, or one after close(), finds no transport and does nothing, so the
        // reconnector is told at most once per transport.
        val t = transport ?: return
        transport = null
        try { t.close() } catch (_: Exception) {}
        synchronized(replyLock) { replyLock.notifyAll() }
        val r = reconnector
        // close() clears the reconnector and ends in IDLE, so a deliberate disconnect never turns
        // into a reconnection.
        if (r != null && state != State.IDLE) {
            setState(State.RECONNECTING, reason)
            r.onLost(reason)
        } else {
            setState(State.IDLE, reason)
        }
    }

    /** Deliberate disconnect. Cancels any pending reconnection. */
    fun close() {
        // Cleared before the transport, so a drop reported while closing sees no reconnector.
        reconnector = null
        val t = transport
        transport = null
        if (t != null) {
            try { t.close() } catch (_: Exception) {}
        }
        synchronized(replyLock) { replyLock.notifyAll() }
        setState(State.IDLE)
    }

    // ---- serialised requests ------------------------------------------------------------------
    private val commandLock = ReentrantLock(true)
    private val replyLock = Object()
    private val reply = StringBuilder()
    /**
     * A query that timed out still owes the adapter a '>', since the ELM327 only prompts once the
     * command completes. The next query to take the lock must drain that stale '>' first, or it
     * reads the *previous* command's reply as its own.
     */
    @Volatile private var replyOwed = false

    /** True while another caller is queued for the command lock. */
    val pageWaiting: Boolean get() = commandLock.hasQueuedThreads()

    /** The header set by the last external ATSH command, put back by [restorePageHeader]. */
    @Volatile var pageHeader: String? = null
        private set
    /** The receive filter set by the last external ATCRA command. */
    @Volatile var pageRxFilter: String? = null
        private set

    /** Run [block] while holding the command lock, so no other query interleaves with it. */
    fun <T> exclusive(block: () -> T): T = commandLock.withLock { block() }

    /**
     * Send [command] and return the adapter's reply up to its '>' prompt.
     *
     * Returns an empty string when there is no transport or the write fails. On timeout it returns
     * whatever partial reply arrived, with any '>' removed, and the prompt is then owed.
     *
     * [external] counts the call as coming from the phone. An internal query (initialiseElm) is not
     * counted.
     */
    fun query(command: String, timeoutMs: Long, external: Boolean = true): String {
        if (external) {
            lastExternalAt = System.currentTimeMillis()
            synchronized(recentExternal) {
                recentExternal.addLast(lastExternalAt)
                // The cap bounds what externalCommandsWithin can report at 64.
                while (recentExternal.size > 64) recentExternal.removeFirst()
            }
            // Remember header changes so restorePageHeader can put them back afterwards.
            val cmd = command.trim().uppercase().replace(" ", "")
            if (cmd.startsWith("ATSH")) pageHeader = cmd.substring(4)
            if (cmd.startsWith("ATCRA")) pageRxFilter = cmd.substring(5)
        }
        commandLock.withLock {
            // With no transport nothing is written, and any owed prompt stays owed.
            val t = transport ?: return ""
            if (replyOwed) {
                // The previous query gave up before its '>' arrived. Wait for it, or it gets
                // mistaken for this command's reply.
                replyOwed = false
                // Its reply is discarded. replyOwed is cleared first, so if this wait also times
                // out the stale prompt is no longer tracked.
                waitForPrompt(1500)
            }
            // Cleared only after the drain, so bytes that arrived between queries are not prefixed
            // to this command's reply.
            synchronized(replyLock) { reply.setLength(0) }
            try {
                t.write(command + "\r")
            } catch (e: Exception) {
                // Called while holding the command lock. It closes the transport and wakes any
                // waiter before the empty reply is returned.
                onTransportLost(e.message ?: "write failed")
                return ""
            }
            val found = waitForPrompt(timeoutMs)
            if (found != null) return found
            // We gave up before the '>' arrived: remember that it is still owed, and hand back
            // whatever partial reply came in.
            replyOwed = true
            synchronized(replyLock) {
                val partial = reply.toString().replace(">", "").trim()
                reply.setLength(0)
                return partial
            }
        }
    }

    /**
     * Block until the adapter emits its '>' prompt.
     *
     * Returns the reply before the prompt, or null on timeout or when the link drops.
     */
    private fun waitForPrompt(timeoutMs: Long): String? {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(replyLock) {
            while (true) {
                // Only the text before the first '>' is taken, and everything after it stays
                // buffered. "41 0C 1A F8\r\r>" returns "41 0C 1A F8" and leaves the buffer empty.
                val idx = reply.indexOf(">")
                if (idx >= 0) {
                    val s = reply.substring(0, idx).trim()
                    reply.delete(0, idx + 1)
                    return s
                }
                // close() and onTransportLost() null the transport and then notify, so a waiter
                // returns null at once instead of running out its deadline.
                if (transport == null) return null
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) return null
                // remaining is always positive here, so wait(0), which would block with no
                // deadline, is never called.
                replyLock.wait(remaining)
            }
        }
    }

    /** One-time ELM setup. Echo and linefeeds off, no spaces, headers on, CAN protocol 6. */
    fun initialiseElm() {
        for (cmd in listOf("ATE0", "ATL0", "ATS0", "ATH1", "ATSP6")) query(cmd, 1500, false)
    }

    /** Re-apply the last external header and receive filter. */
    fun restorePageHeader() {
        // Sent as internal, so restoring neither overwrites pageHeader and pageRxFilter nor counts
        // as external traffic.
        pageHeader?.let { query("ATSH" + it, 400, false) }
        pageRxFilter?.let { query("ATCRA" + it, 400, false) }
    }

    /** Something that can bring a dropped link back. */
    interface Reconnector { fun onLost(reason: String) }
}
