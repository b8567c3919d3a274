// Stand-in (a device): a Wi-Fi ELM327 adapter, the Elm327 stand-in on TCP at 127.0.0.1. The port
// is a setting: the system property elm327.port, 35000 by default as in ObdLinkPlugin; 0 takes a
// free one.
package cloud.fenrevan.evds.stubs

import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Elm327Server(val elm: Elm327 = Elm327(), port: Int = Integer.getInteger("elm327.port", 35000)) {
    @Volatile var port = port
        private set
    @Volatile private var server: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    /** Starts listening, on the same port again after [stop]. */
    fun listen(): Elm327Server {
        // The port of connections just dropped by stop() can take a moment to come free.
        val s = (1..20).firstNotNullOf { attempt ->
            runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) } }
                .onFailure { if (it !is BindException || attempt == 20) throw it; Thread.sleep(100) }.getOrNull()
        }
        port = s.localPort
        server = s
        thread(isDaemon = true, name = "elm327-accept") {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: break
                clients.add(c)
                thread(isDaemon = true, name = "elm327-client") { serve(c) }
            }
        }
        return this
    }

    /** Stops listening and drops every connection, as an adapter that loses power. */
    fun stop() {
        server?.close()
        for (c in clients) runCatching { c.close() }
        clients.clear()
    }

    private fun serve(c: Socket) {
        val buf = ByteArray(512)
        runCatching {
            val input = c.getInputStream()
            val out = c.getOutputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                val reply = elm.receive(String(buf, 0, n, Charsets.ISO_8859_1))
                if (reply.isNotEmpty()) out.write(reply.toByteArray(Charsets.ISO_8859_1))
            }
        }
        runCatching { c.close() }
        clients.remove(c)
    }
}
