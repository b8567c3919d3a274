/*
 * Connects to an OBD adapter over TCP, preferring a Wi-Fi network, and relays text for ObdLink. A
 * daemon thread forwards each received chunk to ObdLink.onIncoming, while write sends text under a
 * lock. The closed flag separates a deliberate close() from a dropped link, so only the latter
 * reports onTransportLost.
 */
package cloud.fenrevan.evds.obd

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.text.Charsets

/**
 * Raw TCP to a Wi-Fi OBD adapter.
 * The socket is bound to the Wi-Fi network explicitly when one is available.
 */
class TcpTransport private constructor(
    private val socket: Socket,
    private val host: String,
) : ObdLink.Transport {

    override val kind = "wifi"
    override val label = host

    private val out = socket.getOutputStream()
    @Volatile private var closed = false

    private val reader = Thread({
        val input = socket.getInputStream()
        val buf = ByteArray(512)
        try {
            while (!closed) {
                val n = input.read(buf)
                if (n < 0) break
                // ISO-8859-1 maps each byte to one char, so a reply split across reads keeps its
                // bytes intact; chunks are not whole responses.
                if (n > 0) ObdLink.onIncoming(String(buf, 0, n, Charsets.ISO_8859_1))
            }
        } catch (_: Exception) {}
        // close() sets closed before closing the socket, so the read exception it causes is not
        // reported as a loss.
        if (!closed) ObdLink.onTransportLost("the adapter closed the connection")
    }, "obd-tcp-reader")

    override fun write(text: String) {
        // Locking the stream keeps writes from concurrent callers from interleaving.
        synchronized(out) {
            out.write(text.toByteArray(Charsets.ISO_8859_1))
            out.flush()
        }
    }

    override fun close() {
        closed = true
        try { socket.close() } catch (_: Exception) {}
    }

    companion object {
        fun open(ctx: Context, host: String, port: Int, timeoutMs: Int): TcpTransport {
            val s = Socket()
            bindToWifi(ctx, s)
            s.tcpNoDelay = true
            s.soTimeout = 0  // blocking reads; reader thread owns them
            s.connect(InetSocketAddress(host, port), timeoutMs)
            val t = TcpTransport(s, host)
            t.reader.isDaemon = true
            t.reader.start()
            return t
        }

        private fun bindToWifi(ctx: Context, s: Socket) {
            try {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Without a Wi-Fi network, or on any error, the socket stays unbound and uses
                // default routing.
                cm.allNetworks.firstOrNull { net ->
                    cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                }?.bindSocket(s)
            } catch (_: Exception) {}
        }
    }
}
