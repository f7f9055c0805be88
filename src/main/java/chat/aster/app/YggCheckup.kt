package chat.aster.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Base64
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.datagramPoll
import uniffi.aster_ygg.datagramSend
import uniffi.aster_ygg.meshClose
import uniffi.aster_ygg.meshOpenTls
import uniffi.aster_ygg.meshRead
import uniffi.aster_ygg.meshWrite
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.nodePubkeyHex
import uniffi.aster_ygg.peerList
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Connectivity checkup: runs a series of stages off the UI thread and hands
 * back one text report for the user to copy. Node identity appears only as
 * a fingerprint and a shortened pubkey.
 *
 * Bounded by a wall-clock budget: every stage first checks a [BUDGET_MS]
 * deadline and is skipped - with an explicit "SKIPPED" line - once it's
 * used up, rather than letting the whole run pile up.
 */
object YggCheckup {

    interface Progress {
        /** One short status line, called on the UI [Handler] as the run proceeds. */
        fun line(text: String)

        /** The finished report (or a "CHECKUP CRASHED: ..." message on failure), called once. */
        fun done(report: String)
    }

    /**
     * Lives for the whole process and is never quit. It is shared by every checkup for node start
     * callbacks.
     */
    private val cbThread = HandlerThread("ygg-checkup-cb").apply { start() }
    private val cbHandler = Handler(cbThread.looper)

    private const val BUDGET_MS = 75_000L
    private const val LEGACY_PREFS = "aster-ygg"

    @Volatile
    private var running = false

    private val partialLock = Any()
    private var partial: StringBuffer? = null

    /**
     * The report assembled SO FAR (header plus all completed stages),
     * shown while the checkup is still running. A placeholder text until
     * the first run starts.
     */
    fun partialReport(): String =
        synchronized(partialLock) { partial?.toString() ?: "(checkup not started yet)" }

    /**
     * Starts the checkup. No-op if one is already running. [ui] receives
     * progress/done.
     */
    fun run(ctx: Context, ui: Handler, progress: Progress) {
        // Check-and-set under one lock, so two callers racing into run() cannot both start a
        // worker.
        synchronized(this) {
            if (running) return
            running = true
        }
        // Daemon, so a stuck checkup never keeps the process alive.
        Thread({
            val startNs = System.nanoTime()
            try {
                val rep = StringBuffer()
                // partialReport() reads this same buffer while the stages append to it; each append is atomic.
                synchronized(partialLock) { partial = rep }
                rep.append("ASTER YGG CHECKUP v1").appendLine()
                rep.append("ts=").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).appendLine()

                var node: String? = null
                fun stage(name: String, fn: () -> String?) {
                    // The deadline is checked only before a stage starts, so a stage already under
                    // way can overrun it. 75_000 ms is 75_000_000_000 ns here.
                    if (System.nanoTime() - startNs > BUDGET_MS * 1_000_000) {
                        rep.append("## ").append(name).appendLine()
                        rep.append("SKIPPED (").append(BUDGET_MS / 1000).append("s budget exceeded)").appendLine()
                        ui.post { progress.line("[$name] skipped (budget)") }
                        return
                    }
                    ui.post { progress.line("[$name] ...") }
                    try {
                        val out = fn() ?: "(n/a)"
                        rep.append("## ").append(name).appendLine()
                        rep.append(out).appendLine()
                        ui.post { progress.line("[$name] ok") }
                        // Only the first line of the NODE output, the addr_fp line, is kept for
                        // the closing footer. If NODE failed or was skipped, the footer shows "?".
                        if (name == "NODE") node = out.lineSequence().firstOrNull()
                    } catch (e: Exception) {
                        // One degraded stage must not kill the whole run: record it, keep going.
                        rep.append("## ").append(name).appendLine()
                        // A null exception message prints as "null".
                        val fail = "FAIL ${e.javaClass.simpleName}: ${e.message}"
                        rep.append(fail).appendLine()
                        ui.post { progress.line("[$name] $fail") }
                    }
                }

                stage("ENV") { envReport(ctx) }
                stage("NET") { netReport(ctx) }
                stage("NODE") { nodeStage(ctx) }
                stage("PEERS") { peersReport(ctx) }
                stage("PING") { pingStage() }
                stage("MESH") { meshStage(ctx) }
                // Only one pair of stages runs per checkup: the native pair when the plugin is
                // active, else the on-device proxy pair.
                if (AsterNetPlugin.active) {
                    stage("NATIVE") { AsterNetPlugin.statusText() }
                    stage("NATIVE-WS") { AsterNetPlugin.nativeWsStage() }
                } else {
                    stage("PROXY") { proxyReport() }
                    stage("PROXY-SOCK") { proxySockStage(ctx) }
                }
                stage("TABLE") { tableReport(ctx) }
                stage("SEED") { seedReport(ctx) }
                stage("SERVERS") { serversReport(ctx) }
                // TAP/DIAG: the app's own recorded state, gathered without
                // running anything.
                stage("TAP") { YggProxy.tapText().ifEmpty { "(empty)" } }
                stage("DIAG") { YggDiag.getSession(ctx).ifEmpty { "(empty)" } }
                rep.append("--- end (node: ").append(node ?: "?").append(") ---").appendLine()
                val out = rep.toString()
                // done is posted once here with the full report, or once from the crash handler
                // below.
                ui.post { progress.done(out) }
            } catch (e: Exception) {
                ui.post { progress.done("CHECKUP CRASHED: ${e.javaClass.simpleName}: ${e.message}") }
            } finally {
                // Reset in finally so a crashed run never blocks later ones; the field is
                // volatile, so the next run() sees it without taking the lock.
                running = false
            }
        }, "ygg-checkup").apply { isDaemon = true }.start()
    }

    // ---------- stages ----------

    private fun envReport(ctx: Context): String {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "?"
        // Identity of the build = apk sha (must match the download page).
        val sha = YggDiag.apkSha(ctx)
        return buildString {
            append("pkg=").append(ctx.packageName).append(" v=").append(pi.versionName)
            append(" code=").append(pi.longVersionCode).appendLine()
            append("apk_sha=").append(sha).append(" (must match download page)").appendLine()
            append("android=").append(Build.VERSION.RELEASE).append(" sdk=").append(Build.VERSION.SDK_INT)
            append(" abi=").append(abi)
            append(" model=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        }
    }

    private fun netReport(ctx: Context): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        val transports = mutableListOf<String>()
        if (caps == null) transports.add("none(?)") else {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("cell")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("eth")
        }
        var v6Global = 0
        var v4 = 0
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                for (a in ifaces.nextElement().inetAddresses) {
                    if (a.isLoopbackAddress || a.isLinkLocalAddress) continue
                    if (a is Inet6Address) v6Global++ else v4++
                }
            }
        } catch (_: Exception) { /* best-effort */ }
        // Counts every IPv6 address that is neither loopback nor link-local, so not only strictly
        // global ones.
        return "transport=${transports.joinToString(",")} ipv4_addrs=$v4 ipv6_global=$v6Global${if (v6Global == 0) " (NO IPv6 route: literals unreachable, mesh required)" else ""}"
    }

    private fun nodeStage(ctx: Context): String {
        val t0 = System.nanoTime()
        val id = ensureNode(ctx)
        // Near zero when a node was already running; up to about 40 s when one had to be started.
        val startMs = (System.nanoTime() - t0) / 1_000_000
        val keyHex = YggStore.getString(ctx, YggNode.PREF_KEYPAIR, "") ?: ""
        val (address, pubkeyHex) = id
        return buildString {
            appendLine("addr_fp=${YggNode.addrFingerprint(address)}")
            appendLine("pubkey=${pubkeyHex.take(8)}... (${pubkeyHex.length} hex)")
            // An empty keypair_hex (missing or blank) is reported as an ephemeral key.
            appendLine("key=${if (keyHex.isEmpty()) "EPHEMERAL (not persisted!)" else "persisted (${keyHex.length} hex)"}")
            append("start_ms=$startMs")
        }
    }

    /** The node already running -> describe it; else start one and describe it. */
    private fun ensureNode(ctx: Context): Pair<String, String> {
        try {
            return nodeAddress() to nodePubkeyHex()
        } catch (_: Exception) {
            // When the node is not running and policy has Ygg off, this throws
            // IllegalStateException instead of starting a node. The stage reports it as FAIL.
            if (AsterNetPlugin.active && NetEngine.yggOff) error("Ygg off by network policy (ClearNet relays)")
        }
        val latch = CountDownLatch(1)
        var ident: YggNode.Identity? = null
        val node = YggNode(ctx.applicationContext)
        // The callback runs on cbHandler's own thread, never on this worker, which is blocked in
        // await. The node is shut down right after the latch is released.
        node.start(YggPeers.resolvePeers(ctx.applicationContext), true, cbHandler) { identity ->
            ident = identity
            // Ephemeral node exists only to serve the checkup: stop it right
            // after we have the identity.
            latch.countDown()
            try { node.shutdown() } catch (_: Exception) {}
        }
        // The await result is ignored. On timeout, ident is still null and the next line throws.
        // The latch makes the callback's write to ident visible here.
        latch.await(40, TimeUnit.SECONDS)
        val id = ident ?: throw RuntimeException("node failed to start within 40s")
        return id.address to id.pubkeyHex
    }

    private fun peersReport(ctx: Context): String {
        val peers = peerList()
        val total = peers.size
        val up = peers.count { it.up }
        // Show only the URI head (up to the '?' part), never the query params.
        val sb = StringBuilder("n=$total up=$up\n")
        sb.appendLine("bootstrap: ${YggPeers.cacheInfo(ctx)}")
        peers.forEach { p ->
            val head = p.uri.substringBefore('?').take(64)
            sb.append(if (p.up) "[UP] " else "[--] ").append(head)
            if (!YggNode.isKeyedObfuscated(p.uri)) {
                // Peers that are not keyed+obfuscated are marked as fallbacks,
                // with their scheme, whether it is cleartext and whether the
                // URI carries a key.
                val scheme = p.uri.substringBefore("://", "?")
                // With no "://" in the URI, the scheme shows as "?".
                sb.append(" FALLBACK(").append(scheme)
                    .append(if (scheme == "tcp" || scheme == "ws") ",CLEARTEXT" else ",enc")
                    .append(if (p.uri.contains("?key=")) ",keyed)" else ",NO-KEY)")
            }
            // Latency and uptime are cut to whole ms and s by toInt().
            sb.append(' ').append(p.latencyMs.toInt()).append("ms ").append(p.uptimeSecs.toInt()).append('s')
            p.lastError?.let { sb.append(" ERR=").append(it.take(80)) }
            sb.appendLine()
        }
        // trimEnd drops the trailing newline of the last peer line.
        return sb.toString().trimEnd()
    }

    /** PING/PONG round trips against the echo node. */
    private fun pingStage(): String {
        val echo = YggNode.ASTER_ECHO_KEY
        var ok = 0
        val rtts = mutableListOf<Long>()
        repeat(3) { round ->
            val marker = ByteArray(16) { ((round * 31 + it * 7) and 0xFF).toByte() }
            try {
                val payload = "PING:".toByteArray() + marker
                datagramSend(echo, payload)
                val t0 = System.nanoTime()
                val deadline = t0 + 15_000_000_000L
                while (System.nanoTime() < deadline) {
                    // A poll timeout just polls again until the 15 s round deadline. Three rounds
                    // can take up to 45 s, most of BUDGET_MS.
                    val dg = try { datagramPoll(5000u) } catch (_: YggException.Timeout) { continue }
                    val bytes = dg.bytes
                    // 21 bytes = 5 for "PONG:" + 16 for the marker. The sender's key must also be
                    // the echo node's.
                    if (bytes.size == 21 && bytes.copyOfRange(0, 5).contentEquals("PONG:".toByteArray()) &&
                        bytes.copyOfRange(5, bytes.size).contentEquals(marker) &&
                        dg.fromPubkeyHex.equals(echo, ignoreCase = true)
                    ) {
                        ok++
                        rtts.add((System.nanoTime() - t0) / 1_000_000)
                        break
                    }
                }
            } catch (_: Exception) { /* counted as not-ok */ }
        }
        rtts.sort()
        // Upper median: with rtts [40, 90] this picks 90. -1 means no round succeeded.
        val p50 = if (rtts.isNotEmpty()) rtts[rtts.size / 2] else -1L
        return "echo=${echo.take(8)}... sent=3 ok=$ok p50=${p50}ms rtts=$rtts"
    }

    /** A WebSocket handshake over a TLS stream opened through the mesh. */
    private fun meshStage(ctx: Context): String {
        val relay = YggRelays.load(ctx).first()
        val mPeer = relay.host
        val mPort = relay.port
        val mSni = relay.sni
        val mPin = relay.key
        val t0 = System.nanoTime()
        val h = meshOpenTls(mPeer, mPort.toUShort(), mSni, 60_000u)
        try {
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val key = Base64.encodeToString(nonce, Base64.NO_WRAP)
            val req = "GET /?key=$mPin HTTP/1.1\r\nHost: $mSni\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
            meshWrite(h, req.toByteArray())
            val sb = StringBuilder()
            val deadline = System.nanoTime() + 25_000_000_000L
            var status = "(empty)"
            while (System.nanoTime() < deadline) {
                val chunk = try { meshRead(h, 4096u, 5000u) } catch (_: YggException.Timeout) { continue }
                // An empty chunk is taken as end of stream.
                if (chunk.isEmpty()) { status = "(EOF before headers)"; break }
                sb.append(String(chunk))
                // Stops at the end of the HTTP headers, or once more than 8192 chars have piled up
                // without them.
                if (sb.contains("\r\n\r\n") || sb.length > 8192) break
            }
            val statusLine = sb.toString().lineSequence().firstOrNull()?.ifEmpty { null } ?: status
            return "target=[$mPeer]:$mPort sni=$mSni\nstatus=$statusLine in=${(System.nanoTime() - t0) / 1_000_000}ms"
        } finally {
            try { meshClose(h) } catch (_: Exception) {}
        }
    }

    /** Status text of the on-device proxy. */
    private fun proxyReport(): String = YggProxy.status()

    /** A real WS handshake through the on-device listener (proxy token passed when set). */
    private fun proxySockStage(ctx: Context): String {
        val t0 = System.nanoTime()
        val sock = Socket()
        return try {
            sock.connect(InetSocketAddress("127.0.0.1", YggRelays.BASE_PORT), 10_000)
            sock.soTimeout = 20_000
            val mPin = YggRelays.load(ctx).first().key
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val key = Base64.encodeToString(nonce, Base64.NO_WRAP)
            val tok = YggProxy.proxyToken
            // The tok parameter is added only when a proxy token is set.
            val req = "GET /?key=$mPin${if (tok.isNotEmpty()) "&tok=$tok" else ""} HTTP/1.1\r\n" +
                "Host: 127.0.0.1:18099\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
            sock.getOutputStream().write(req.toByteArray())
            sock.getOutputStream().flush()
            val sb = StringBuilder()
            val buf = ByteArray(4096)
            val deadline = System.nanoTime() + 25_000_000_000L
            while (System.nanoTime() < deadline) {
                // -2 marks a read timeout (soTimeout 20 s) and retries until the 25 s deadline; -1
                // is end of stream.
                val n = try { sock.getInputStream().read(buf) } catch (_: SocketTimeoutException) { -2 }
                if (n == -2) continue
                if (n < 0) break
                sb.append(String(buf, 0, n))
                if (sb.contains("\r\n\r\n") || sb.length > 8192) break
            }
            try { sock.close() } catch (_: Exception) {}
            "target=127.0.0.1:18099 status=${sb.toString().lineSequence().firstOrNull()?.ifEmpty { null }
                ?: "(empty)"} in=${(System.nanoTime() - t0) / 1_000_000}ms"
        } catch (e: Exception) {
            try { sock.close() } catch (_: Exception) {}
            "FAIL ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    private fun tableReport(ctx: Context): String =
        "live:\n" + YggProxy.tableText() +
            "\nsaved_entries=" + YggRelays.load(ctx).size

    // ---------- preferences ----------

    private fun prefsPrimary(ctx: Context) =
        ctx.getSharedPreferences("aster_ygg", Context.MODE_PRIVATE)

    private fun prefsLegacy(ctx: Context) =
        ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)

    /** Primary store first, legacy `aster-ygg` as fallback, [def] if absent or unreadable. */
    private fun prefStr(ctx: Context, key: String, def: String?): String? {
        val p = prefsPrimary(ctx); val l = prefsLegacy(ctx)
        try {
            // A read that throws, e.g. a stored value of another type, returns def without trying
            // the legacy store.
            p.getString(key, null)?.let { return it }
            l.getString(key, null)?.let { return it }
        } catch (_: Exception) {}
        return def
    }

    private fun prefInt(ctx: Context, key: String, def: Int): Int {
        val p = prefsPrimary(ctx)
        // Once the primary store holds the key, its value wins even if reading it fails (def is
        // returned); legacy is read only when the key is absent there.
        return if (try { p.contains(key) } catch (_: Exception) { false })
            try { p.getInt(key, def) } catch (_: Exception) { def }
        else try { prefsLegacy(ctx).getInt(key, def) } catch (_: Exception) { def }
    }

    private fun prefBool(ctx: Context, key: String, def: Boolean): Boolean {
        val p = prefsPrimary(ctx)
        return if (try { p.contains(key) } catch (_: Exception) { false })
            try { p.getBoolean(key, def) } catch (_: Exception) { def }
        else try { prefsLegacy(ctx).getBoolean(key, def) } catch (_: Exception) { def }
    }

    private fun seedReport(ctx: Context): String {
        val lastSync = prefStr(ctx, "seed_last_sync", "(never)")
        // -1 means the count was never recorded in either store.
        val table = prefInt(ctx, "seed_table_count", -1)
        val seedLines = prefInt(ctx, "seed_lines", -1)
        val reloaded = prefBool(ctx, "seed_reloaded", false)
        val sync = try { MainActivity.syncState } catch (_: Exception) { "?" }
        return "last_sync=$lastSync\ntable_count=$table\nseeded_lines=$seedLines\nreloaded=$reloaded\nnativesync=$sync"
    }

    private fun serversReport(ctx: Context): String {
        val servers = prefStr(ctx, "web_servers_snapshot", null)
        val table = prefStr(ctx, "web_ygg_table_snapshot", null)
        val probe = prefStr(ctx, "web_probe_snapshot", null)
        // The cached probe snapshot can be stale: also ask the live WebView
        // for its probe state.
        val live = try {
            // The script catches its own errors and returns them as text ("PROBE-ERR ..." or
            // "no-probe-fn"). Null here means the bridge call itself threw.
            MainActivity.evalWebSync(
                "(function(){try{return (window.__asterYggProbe?window.__asterYggProbe():'no-probe-fn');}catch(e){return 'PROBE-ERR '+e;}})()")
        } catch (_: Exception) { null }
        return "aster_servers:\n${servers ?: "(no snapshot yet)"}\n---\n" +
            "aster_ygg_relays:\n${table ?: "(no snapshot yet)"}\n---\n" +
            "probe:\n${probe ?: "(no probe yet)"}\n---\n" +
            "live-web:\n${live ?: "(bridge unavailable)"}"
    }

    // ---------- clipboard ----------

    private const val CLIP_LABEL = "aster-ygg-checkup"
    /**
     * 20 retries × 30 s = 600 s, after the first 60 s wait.
     */
    private const val CLIP_MAX_RETRIES = 20        // ~10 min while the App is alive
    private val CLIP_RETRY_MS = 30_000L
    private val CLIP_CLEAR_MS = 60_000L
    private val clipHandler = Handler(Looper.getMainLooper())
    private val clipToken = Any()

    /**
     * Writes the report to the system clipboard, flagged sensitive on
     * API 33+, and clears it after [CLIP_CLEAR_MS] if it still carries our
     * label. When no clip description can be read at that point, it looks
     * again every [CLIP_RETRY_MS], up to [CLIP_MAX_RETRIES] times. A clip
     * with any other label is never touched. Returns false if copying failed.
     */
    fun copyToClipboard(ctx: Context, text: String): Boolean = try {
        val app = ctx.applicationContext
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(CLIP_LABEL, text)
        // EXTRA_IS_SENSITIVE exists from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        cm.setPrimaryClip(clip)
        scheduleClipClear(app, CLIP_MAX_RETRIES, CLIP_CLEAR_MS)
        true
    } catch (_: Exception) { false }

    private fun scheduleClipClear(app: Context, retries: Int, delayMs: Long) {
        // Dropping pending callbacks by token keeps one clear pending. A new copy restarts the 60
        // s timer and the retry count.
        clipHandler.removeCallbacksAndMessages(clipToken)
        clipHandler.postAtTime({ clearOurClip(app, retries) }, clipToken,
            SystemClock.uptimeMillis() + delayMs)
    }

    private fun clearOurClip(app: Context, retries: Int) {
        try {
            val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val desc = cm.primaryClipDescription
            if (desc == null) {
                // No description readable: look again later while retries are left.
                if (retries > 0) scheduleClipClear(app, retries - 1, CLIP_RETRY_MS)
                return
            }
            // Any clip with another label, including one set by another app, is left alone.
            if (desc.label?.toString() != CLIP_LABEL) return // replaced: never touch
            // Ours: API 28+ has clearPrimaryClip(); below that an empty clip
            // overwrites it.
            if (Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip()
            else cm.setPrimaryClip(ClipData.newPlainText("", ""))
        } catch (_: Exception) {
            // Clipboard not accessible: nothing else to do.
        }
    }
}
