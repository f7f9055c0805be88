/*
 * Each start() binds loopback listeners, and each listener's accept thread passes every connection
 * to serve() on a thread of its own. serve() reads the request head, checks the token, picks a
 * relay entry and opens a mesh TLS handle. It then rewrites the head and runs two pumps: client to
 * mesh on a helper thread, and mesh to client on the connection's own thread. The token and table
 * are replaced as whole values. The listener map and status() share the object's lock, and the log
 * ring has its own lock.
 */
package chat.aster.app

import android.content.Context
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.meshClose
import uniffi.aster_ygg.meshOpenTls
import uniffi.aster_ygg.meshRead
import uniffi.aster_ygg.meshWrite
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Loopback WebSocket proxy to the relays over the mesh, used when the net plugin does not carry them.
 * Listens on 127.0.0.1 at each [YggRelays] entry's localPort (from [YggRelays.BASE_PORT]); BASE_PORT is
 * also the index, where the request's `key` picks the entry. An upgrade request must carry `tok` =
 * [proxyToken]; it then goes to its relay over a mesh TLS stream (Host set to the entry's sni, `tok`
 * left out) and the two sides are piped byte for byte. [tapText] is a short log of what it did.
 */
object YggProxy {
    /**
     * Set once, on the first start, to 32 lowercase hex digits from 16 random bytes. Later starts
     * keep it, so a client holding it stays valid across table reloads.
     */
    @Volatile var proxyToken: String = ""
        private set
    /**
     * Replaced whole on each start; a request uses whatever list is current when it arrives.
     */
    @Volatile private var table: List<YggRelays.Entry> = emptyList()
    /**
     * Port to bound socket, touched only under the object's lock. A port whose bind failed is
     * never stored here, so the next start tries it again.
     */
    private val listeners = HashMap<Int, ServerSocket>()
    private val tap = ArrayDeque<String>()
    private const val TAP_MAX = 40
    /**
     * Time limit handed to meshOpenTls for each relay connection.
     */
    private const val OPEN_MS = 30_000uL
    /**
     * served counts connections that got a mesh handle. live counts those still piping and drops
     * in serve's finally. refused counts answers sent through refuse().
     */
    @Volatile private var served = 0
    @Volatile private var refused = 0
    @Volatile private var live = 0

    /** Loads the relay table and listens on each port not yet served; repeat calls only pick up changes. */
    @Synchronized
    fun start(ctx: Context) {
        if (proxyToken.isEmpty()) {
            proxyToken = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        }
        table = YggRelays.load(ctx.applicationContext)
        // BASE_PORT is listed first, so the key-routed port opens even when the table is empty.
        // Ports already listening are skipped, and ports dropped from the table keep their
        // listeners.
        for (port in listOf(YggRelays.BASE_PORT) + table.map { it.localPort }) {
            if (listeners.containsKey(port)) continue
            try {
                val ss = ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"))
                listeners[port] = ss
                Thread({ accept(ss, port) }, "ygg-proxy-$port").apply { isDaemon = true }.start()
                note("listen 127.0.0.1:$port")
            } catch (e: Exception) {
                note("listen $port FAIL ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    fun status(): String = synchronized(this) {
        "listening=${listeners.keys.sorted().joinToString(",").ifEmpty { "none" }} entries=${table.size} " +
            "live=$live served=$served refused=$refused tok=${if (proxyToken.isEmpty()) "unset" else "set"}"
    }

    fun tableText(): String = table.joinToString("\n") {
        "127.0.0.1:${it.localPort} -> [${it.host}]:${it.port} sni=${it.sni} key=${it.key.take(8)}..." +
            if (it.split.isEmpty()) "" else " split=${it.split}"
    }.ifEmpty { "(no relays)" }

    fun tapText(): String = synchronized(tap) { tap.joinToString("\n") }

    /**
     * Each line gets a timestamp. Once the ring holds more than TAP_MAX lines, the oldest are
     * dropped.
     */
    private fun note(s: String) = synchronized(tap) {
        tap.addLast("[${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())}] $s")
        while (tap.size > TAP_MAX) tap.removeFirst()
    }

    private fun accept(ss: ServerSocket, port: Int) {
        while (!ss.isClosed) {
            // The loop ends once the socket is closed or accept throws.
            val s = try { ss.accept() } catch (e: Exception) { break }
            Thread({ serve(s, port) }, "ygg-proxy-conn").apply { isDaemon = true }.start()
        }
    }

    /** The request head up to its blank line, and any bytes read past it; null if the client left first. */
    private fun readHead(s: Socket): Pair<String, ByteArray>? {
        // ISO-8859-1 maps each byte to one char, so an index in the string is the same index in
        // the bytes. Example: a 210-byte read whose head ends at 200 returns those 200 bytes as
        // the head and the last 10 as extra. After more than 8192 buffered bytes with no blank
        // line, it returns null.
        val buf = ByteArrayOutputStream()
        val b = ByteArray(4096)
        while (buf.size() <= 8192) {
            val n = s.getInputStream().read(b)
            if (n < 0) return null
            buf.write(b, 0, n)
            val all = buf.toByteArray()
            val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            if (end >= 0) return String(all, 0, end + 4, Charsets.ISO_8859_1) to all.copyOfRange(end + 4, all.size)
        }
        return null
    }

    private fun refuse(s: Socket, status: String, why: String) {
        refused++
        note("refuse $status: $why")
        // Write and close errors are ignored, since the client may already be gone.
        try { s.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()) } catch (_: Exception) {}
        try { s.close() } catch (_: Exception) {}
    }

    private fun serve(s: Socket, port: Int) {
        // The head must arrive within 20 s. A timeout, read error or early disconnect closes the
        // socket silently and is not counted as a refusal.
        val (head, extra) = try { s.soTimeout = 20_000; readHead(s) } catch (_: Exception) { null }
            ?: return run { try { s.close() } catch (_: Exception) {} }
        // The target is the request line's second token, e.g. "/ws?tok=T&key=ab" from "GET
        // /ws?tok=T&key=ab HTTP/1.1".
        val target = head.substringBefore("\r\n").split(' ').getOrNull(1) ?: ""
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
        // A repeated name keeps its last value, and a name with no '=' maps to "".
        val params = query.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        if (params["tok"] != proxyToken) return refuse(s, "403 Forbidden", "bad tok on $port")
        val key = params["key"]
        // With a key, the entry is matched on the lowercased key whatever the port. Without one,
        // it is matched on the listening port, so a bare request on BASE_PORT finds an entry only
        // if one uses that port.
        val e = table.firstOrNull { if (key != null) it.key == key.lowercase() else it.localPort == port }
            ?: return refuse(s, "404 Not Found", "no relay for ${key?.take(8) ?: "port $port"}")
        val h = try {
            meshOpenTls(e.host, e.port.toUShort(), e.sni, OPEN_MS)
        } catch (x: Exception) {
            return refuse(s, "502 Bad Gateway", "mesh [${e.host}]:${e.port} ${x.javaClass.simpleName}: ${x.message}")
        }
        served++; live++
        note("pipe $port -> [${e.host}]:${e.port} sni=${e.sni}")
        // Drops every tok= pair: "/ws?tok=T&key=ab" becomes "/ws?key=ab", and "/ws?tok=T" becomes
        // "/ws".
        val path = target.substringBefore('?') + query.filter { !it.startsWith("tok=") }.joinToString("&").let { if (it.isEmpty()) "" else "?$it" }
        // replaceFirst hits the request line, the first place the target appears. Every Host line,
        // matched case-insensitively, is replaced with the sni, or the host when sni is empty.
        val fwd = head.replaceFirst(target, path).replace(Regex("(?im)^Host:.*$"), "Host: ${e.sni.ifEmpty { e.host }}")
        var up = 0L
        var down = 0L
        try {
            // Piping has no read timeout, since a WebSocket can stay quiet for long stretches.
            s.soTimeout = 0
            // Bytes read past the head go out right behind it, so nothing the client already sent
            // is lost.
            meshWrite(h, fwd.toByteArray(Charsets.ISO_8859_1) + extra)
            // Upstream pump. On client EOF or error, it closes the mesh handle.
            Thread({
                val b = ByteArray(16384)
                try {
                    while (true) {
                        val n = s.getInputStream().read(b)
                        if (n < 0) break
                        meshWrite(h, b.copyOf(n)); up += n
                    }
                } catch (_: Exception) {}
                try { meshClose(h) } catch (_: Exception) {}
            }, "ygg-proxy-up").apply { isDaemon = true }.start()
            while (true) {
                // A read timeout just retries; an empty chunk ends the downstream pump.
                val chunk = try { meshRead(h, 16384uL, 30_000uL) } catch (_: YggException.Timeout) { continue }
                if (chunk.isEmpty()) break
                s.getOutputStream().write(chunk); down += chunk.size
            }
        } catch (_: Exception) {
        } finally {
            // The handle may already be closed by the upstream thread; a second close's error is
            // ignored.
            live--
            try { s.close() } catch (_: Exception) {}
            try { meshClose(h) } catch (_: Exception) {}
            note("close $port up=$up down=$down")
        }
    }
}
