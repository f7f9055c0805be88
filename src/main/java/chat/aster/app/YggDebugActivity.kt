/*
 * Runs a diagnostics screen for the embedded mesh node. It starts the node, shows its address,
 * public key and build hash, polls the peer list, fires one ping burst, and runs a full checkup
 * whose report can be copied. onCreate builds the layout, calls autoStart and schedules runCheckup
 * three seconds later. Once the node reports an identity, autoLoop polls peers every three
 * seconds, and the shared listener logs peer counts, pongs and errors. Background work hands UI
 * updates back through the main-looper handler.
 */
package chat.aster.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import uniffi.aster_ygg.PeerInfo

/**
 * Standalone yggdrasil debug harness: the embedded node, its mesh address and pubkey,
 * the live peer list, an automatic ping burst and a full checkup report that can be copied.
 */
class YggDebugActivity : Activity() {
    /**
     * Bound to the main looper; the hashing thread posts its result through it, and it is handed
     * to YggNode and YggCheckup for their callbacks.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var node: YggNode
    private lateinit var tvStatus: TextView
    private lateinit var tvLog: TextView
    /**
     * autoStarted and pingSent make auto-start and the first ping burst one-shot; checkRunning
     * stops checkups from overlapping.
     */
    private var autoStarted = false
    private var pingSent = false
    private var checkRunning = false
    /**
     * Null before the first checkup finishes and again while one runs, so the copy button falls
     * back to the partial report.
     */
    private var lastReport: String? = null
    private var btnCopyRef: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YggDiag.mark(this, "ygg_debug_onCreate")
        // Start the local proxy unless the net plugin already runs it.
        try {
            // A proxy failure is only recorded in the diag log, so the screen still opens.
            if (!AsterNetPlugin.active) YggProxy.start(this)
        } catch (e: Exception) { YggDiag.mark(this, "ygg_proxy_autostart_FAIL ${e.message}") }
        try {
            node = YggNode(this)
        } catch (e: Throwable) {
            val msg = "Ygg init failed:\n${e.javaClass.simpleName}: ${e.message}"
            YggDiag.mark(this, "ygg_debug_ctor_FAIL ${e.javaClass.simpleName}: ${e.message}")
            val tv = TextView(this).apply {
                text = "$msg\n\n--- session diag ---\n${YggDiag.getSession(this@YggDebugActivity)}"
                textSize = 13f; setPadding(24, 24, 24, 24)
            }
            setContentView(ScrollView(this).apply { addView(tv) })
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(24, 24, 24, 24)
        }
        tvStatus = TextView(this).apply { text = "STOPPED"; textSize = 16f }
        // Visible build fingerprint of the installed APK, computed off the main thread.
        val tvBuild = TextView(this).apply { textSize = 12f; text = "build ..." }
        // Hashing reads the whole APK file, so it runs on a daemon thread and posts the text back.
        Thread {
            val s = YggDiag.apkSha(this@YggDebugActivity)
            ui.post { tvBuild.text = "build apk:$s (сверь с SHA на странице)" }
        }.apply { isDaemon = true }.start()
        tvLog = TextView(this).apply { textSize = 12f }
        val scroll = ScrollView(this).apply { addView(tvLog) }

        val btnFull = Button(this).apply { text = "ЗАПУСТИТЬ ПОЛНУЮ ПРОВЕРКУ" }
        val btnCopy = Button(this).apply { text = "СКОПИРОВАТЬ ОТЧЁТ" }
        val btnReseed = Button(this).apply { text = "ПЕРЕСЕЯТЬ СТРОКИ + RELOAD" }
        btnReseed.setOnClickListener {
            try {
                MainActivity.requestReseed()
                log("ресид запрошен — жди ~10с, потом ПРОВЕРКУ заново")
            } catch (e: Exception) { log("reseed FAILED") }
        }

        btnFull.setOnClickListener { runCheckup() }
        btnCopy.setOnClickListener {
            // Copying is allowed at any time; without a finished report, the partial one is tagged
            // as incomplete.
            val r = lastReport ?: (YggCheckup.partialReport() + "\n--- PARTIAL (проверка ещё идёт или зависла) ---")
            val ok = YggCheckup.copyToClipboard(this, r)
            log(if (ok) "отчёт скопирован (${r.length} симв.) — отправь разработчику" else "copy FAILED: буфер недоступен")
        }

        root.addView(tvStatus)
        root.addView(tvBuild)
        // Height 0 with weight 1 lets the log area take all space left over by the other views.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(btnFull)
        root.addView(btnCopy)
        root.addView(btnReseed)
        btnCopyRef = btnCopy
        setContentView(root)

        autoStart()
        // Run the full checkup automatically after 3s.
        ui.postDelayed({ runCheckup() }, 3000)
    }

    private fun runCheckup() {
        // Guards against a second run from the button or the delayed auto-run while one is active.
        if (checkRunning) { log("проверка уже идёт..."); return }
        checkRunning = true; lastReport = null
        log("=== полная проверка стартовала (до ~75с; КОПИРОВАТЬ можно сразу) ===")
        YggCheckup.run(this, ui, object : YggCheckup.Progress {
            override fun line(s: String) { log(s) }
            override fun done(report: String) {
                lastReport = report; checkRunning = false
                btnCopyRef?.isEnabled = true
                log("=== проверка готова, жми СКОПИРОВАТЬ ОТЧЁТ ===")
            }
        })
    }

    private fun autoStart() {
        if (autoStarted) return
        autoStarted = true
        tvStatus.text = "STARTING..."
        // If peer resolution throws, the node starts with the default peer list instead.
        val peers = try { YggPeers.resolvePeers(this) } catch (e: Exception) { YggNode.DEFAULT_PEERS }
        // A null identity means start failed; only success logs the key and begins polling.
        node.start(peers, true, ui) { ident ->
            tvStatus.text = if (ident != null) "RUNNING ${ident.address}" else "START FAILED"
            if (ident != null) {
                log("pubkey=${ident.pubkeyHex}")
                log("peers=${peers.size} (live bootstrap + baked backstop)")
                autoLoop()
            }
        }
    }

    /** Refresh live peers every 3s; the first time one is `up`, fire a 3x ping burst. */
    private fun autoLoop() {
        node.refreshPeers(ui, object : YggNode.Listener {
            override fun onPeers(peers: List<PeerInfo>) {
                // Logs through the shared listener first, then checks for an up peer; an empty
                // list never triggers the ping.
                listener.onPeers(peers)
                if (peers.isEmpty()) return
                val up = peers.any { it.up }
                if (up && !pingSent) {
                    pingSent = true
                    log("MESH UP — auto ping")
                    doPing(3)
                }
            }
            override fun onPong(nonce: ByteArray, rttMs: Long) = listener.onPong(nonce, rttMs)
            override fun onError(where: String, e: Exception) = listener.onError(where, e)
        })
        // Reschedules itself every 3s until the activity is finishing or destroyed. Each tick issues
        // a new refreshPeers regardless of whether the last one answered.
        ui.postDelayed({ if (!isFinishing && !isDestroyed) autoLoop() }, 3000)
    }

    /**
     * Shared across bursts, so each ping's nonce differs from the previous ones.
     */
    private var seq = 0
    private val rtts = mutableListOf<Long>()

    private val listener = object : YggNode.Listener {
        override fun onPeers(peers: List<PeerInfo>) {
            val up = peers.count { it.up }
            log("peers n=${peers.size} up=$up")
        }
        override fun onPong(nonce: ByteArray, rttMs: Long) {
            // Keeps the last 20 round-trip times. The median takes index size/2 of a sorted copy,
            // so [10,20,30,40] gives index 2, which is 30, the upper middle.
            rtts.add(rttMs); if (rtts.size > 20) rtts.removeAt(0)
            val p50 = rtts.sorted()[rtts.size / 2]
            log("PONG rtt=${rttMs}ms (n=${rtts.size} p50=${p50}ms)")
        }
        override fun onError(where: String, e: Exception) = log("ERR $where: ${e.message}")
    }

    private fun doPing(n: Int) {
        Thread {
            for (i in 0 until n) {
                // Byte k is (seq*31 + k*7) masked to 8 bits. With seq 0 this gives 0, 7, 14 … 105;
                // with seq 9 the first byte is 279 & 0xFF = 23.
                val nonce = ByteArray(16) { k -> ((seq * 31 + k * 7) and 0xFF).toByte() }
                seq++
                node.ping(YggNode.ASTER_ECHO_KEY, nonce, ui, listener)
                // Pauses only between pings, so a 3-ping burst adds about 600 ms of waiting.
                if (i < n - 1) Thread.sleep(300)
            }
        }.apply { isDaemon = true }.start()
    }

    private fun log(s: String) { tvLog.append(s + "\n") }

    override fun onResume() {
        super.onResume()
        // Ask the router to reconnect its existing links.
        if (::node.isInitialized) node.routerRefresh()
    }

    override fun onDestroy() {
        // Shut down only if the constructor succeeded.
        if (::node.isInitialized) node.shutdown()
        // Clears the flag on MainActivity; any failure is ignored so super.onDestroy still runs.
        try { MainActivity.yggOpened = false } catch (_: Exception) {}
        super.onDestroy()
    }
}
