package chat.aster.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.security.MessageDigest
import uniffi.aster_ygg.NodeInfo
import uniffi.aster_ygg.PeerInfo
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.datagramPoll
import uniffi.aster_ygg.datagramSend
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.nodePubkeyHex
import uniffi.aster_ygg.nodeStart
import uniffi.aster_ygg.nodeStop
import uniffi.aster_ygg.peerAdd
import uniffi.aster_ygg.peerList

/**
 * Kotlin wrapper over the process-global embedded Yggdrasil node.
 *
 * Threading model:
 *   - All UniFFI calls run on a dedicated background HandlerThread `bg`.
 *   - Callbacks land on a caller-supplied Handler. Pass
 *     `Handler(Looper.getMainLooper())` for UI work.
 *
 * The node is a singleton on the native side, so this wrapper does NOT
 * track a handle. Safe to construct multiple instances; they all drive
 * the same process-global node.
 */
class YggNode(private val ctx: Context) {

    data class Identity(val address: String, val pubkeyHex: String)

    interface Listener {
        fun onPeers(peers: List<PeerInfo>)
        fun onPong(nonce: ByteArray, rttMs: Long)
        fun onError(where: String, e: Exception)
    }

    @Volatile private var polling = false

    init {
        // This init block runs before the `thread` and `appCtx` initializers below, in declaration
        // order. A load failure therefore throws before any HandlerThread is started.
        ensureLoaded(ctx.applicationContext)
    }

    /**
     * Each instance owns its own HandlerThread, and only shutdown quits it.
     */
    private val thread = HandlerThread("ygg").apply { start() }
    private val bg = Handler(thread.looper)
    private val appCtx: Context = ctx.applicationContext

    /**
     * Start the embedded Yggdrasil node. `done` fires on [cb] with the
     * node's identity, or null on startup failure.
     *
     * `persistKey` controls whether a freshly generated keypair is saved
     * so subsequent starts reuse the same address.
     *
     * If `EphProc.mainAllowed` refuses, the node is not started and `done`
     * receives null.
     */
    fun start(
        peers: List<String>,
        persistKey: Boolean,
        cb: Handler,
        done: (Identity?) -> Unit,
    ) {
        // The policy check runs on the caller's thread, but `done` still arrives through `cb` and
        // never synchronously.
        if (!EphProc.mainAllowed(appCtx)) {
            cb.post { done(null) }
            return
        }
        // Diag: how many peers we're actually handing to the native node.
        YggDiag.mark(ctx, "ygg_start_begin npeers=" + peers.size)
        bg.post {
            try {
                // An absent key reads as empty, which is also what the persist check below tests
                // for.
                val storedKey = YggStore.getString(appCtx, PREF_KEYPAIR, "") ?: ""
                var fresh = true
                val info = try {
                    nodeStart(storedKey, peers)
                } catch (t: YggException.AlreadyRunning) {
                    // The node is already running in this process: reuse it
                    // and read back its live identity instead of failing.
                    YggDiag.mark(ctx, "ygg_start_reuse_global")
                    // A reused node skips the watchdogs. Its `keypairHex` is the stored key, so
                    // the persist check below never writes a key that nodeStart did not return.
                    fresh = false
                    NodeInfo(
                        address   = nodeAddress(),
                        pubkeyHex = nodePubkeyHex(),
                        keypairHex = storedKey,
                    )
                }
                // First run: persist the freshly generated key so the
                // address doesn't churn across launches.
                if (persistKey && storedKey.isEmpty() && info.keypairHex.isNotEmpty()) {
                    YggStore.putString(appCtx, PREF_KEYPAIR, info.keypairHex)
                }
                // Don't leak the reachable ygg address — log an irreversible
                // fingerprint instead.
                YggDiag.mark(ctx, "ygg_ok addr_fp=${addrFingerprint(info.address)}")
                // The watchdogs only apply to a node this call actually
                // started, not to a reused running node.
                if (fresh) {
                    // Fallback watchdog: if none of the dialed peers comes up,
                    // engage FALLBACK_PEERS.
                    scheduleFallbackWatch(appCtx)
                    // Spares auto-replace (independent watch): swap dead dials
                    // for spare peers until the pool runs dry.
                    scheduleReplaceWatch(appCtx, peers)
                }
                cb.post { done(Identity(info.address, info.pubkeyHex)) }
            } catch (e: Exception) {
                YggDiag.mark(ctx, "ygg_start_FAIL ${e.javaClass.simpleName}: ${e.message}")
                cb.post { done(null) }
            }
        }
    }

    /**
     * Stop the embedded Yggdrasil node. `done` fires on [cb] when teardown
     * completes. Safe to call even if the node was never started — errors
     * from the native stop are swallowed.
     */
    fun stop(cb: Handler, done: () -> Unit) {
        // Cleared at once on the caller's thread, before the stop is queued.
        polling = false
        bg.post {
            // Global stop: tears down the one shared in-process node.
            stopGlobal()
            cb.post { done() }
        }
    }

    /**
     * Pull current peer list. Fires `Listener.onPeers`.
     */
    fun refreshPeers(cb: Handler, listener: Listener) {
        bg.post {
            try {
                val peers = peerList()
                cb.post { listener.onPeers(peers) }
            } catch (e: Exception) {
                cb.post { listener.onError("peerList", e) }
            }
        }
    }

    /**
     * Send a PING datagram to [echoPubkeyHex] and wait up to 15 s for
     * a PONG reply. Fires `onPong(nonce, rttMs)`. The nonce is opaque;
     * callers use it to correlate with UI rows.
     */
    fun ping(echoPubkeyHex: String, nonce: ByteArray, cb: Handler, listener: Listener) {
        bg.post {
            try {
                // The payload is the "PING:" bytes followed by the raw nonce, for example 13 bytes
                // for an 8-byte nonce.
                val payload = "PING:".toByteArray() + nonce
                datagramSend(echoPubkeyHex, payload)
                // The timestamp is taken after datagramSend returns, so the RTT does not include
                // the time spent in the send call.
                val sendTs = System.nanoTime()
                // 15_000_000_000 ns is 15 s.
                val deadline = sendTs + 15_000_000_000L

                while (System.nanoTime() < deadline) {
                    try {
                        // Each poll can block up to 5 s, and the deadline is checked only before a
                        // poll. The loop can therefore run past 15 s: a poll started at 14.9 s may
                        // return near 19.9 s.
                        val dg = datagramPoll(5_000uL)
                        val expected = "PONG:".toByteArray()
                        // A match needs exactly "PONG:" followed by this call's nonce and nothing
                        // more. With an 8-byte nonce that is 13 bytes. The size test runs first,
                        // so the range copies only run on datagrams of the right length. Any other
                        // datagram is dropped here and polling goes on.
                        if (dg.bytes.size == expected.size + nonce.size &&
                            dg.bytes.copyOfRange(0, expected.size).contentEquals(expected) &&
                            dg.bytes.copyOfRange(expected.size, dg.bytes.size).contentEquals(nonce)
                        ) {
                            // Nanoseconds become milliseconds with truncating division, for
                            // example 42_900_000 ns gives 42 ms.
                            val rtt = (System.nanoTime() - sendTs) / 1_000_000
                            cb.post { listener.onPong(nonce, rttMs = rtt) }
                            // This leaves the posted lambda, skipping the timeout error below.
                            return@post
                        }
                        // Mismatched datagram — keep polling.
                    } catch (e: YggException.Timeout) {
                        // Keep looping until overall deadline.
                    }
                }
                // This is reached only once the deadline passes with no matching PONG.
                cb.post { listener.onError("ping", RuntimeException("no PONG within 15s")) }
            } catch (e: Exception) {
                cb.post { listener.onError("ping", e) }
            }
        }
    }

    fun routerRefresh() {
        bg.post {
            try {
                uniffi.aster_ygg.routerRefresh()
            } catch (e: Exception) {
            }
        }
    }

    fun shutdown() {
        polling = false
        // quitSafely lets messages that are already due run and drops delayed ones. Later posts to
        // `bg` are not delivered. This does not stop the native node.
        thread.quitSafely()
    }

    companion object {
        const val ASTER_ECHO_KEY = "8a2c8cc1d809555657f551b1c4df55ff72f947eaa4a31aaac53f2a001fc8cc9a"
        const val ASTER_RELAY_PEER = "tcp://192.168.0.103:17777"
        const val PREF_KEYPAIR = "keypair_hex"

        @Volatile private var libLoaded = false

        /**
         * True once the fallback watchdog (below) added plain fallback peers
         * for this node. Reset when the watch is scheduled or cancelled.
         */
        @Volatile
        var fallbackEngaged: Boolean = false
            private set

        fun ensureLoaded(ctx: Context) {
            // The volatile read lets callers skip the lock once loaded. The recheck under the lock
            // means concurrent first callers load the library once.
            if (libLoaded) return
            synchronized(this) {
                if (!libLoaded) {
                    try {
                        YggDiag.mark(ctx, "ygg_load_begin")
                        System.loadLibrary("aster_ygg")
                        libLoaded = true
                        YggDiag.mark(ctx, "ygg_load_ok")
                    } catch (e: Throwable) {
                        YggDiag.mark(ctx, "ygg_load_FAIL ${e.javaClass.simpleName}: ${e.message}")
                        // `libLoaded` stays false on failure, so a later call tries again.
                        // Rethrowing makes the constructor fail.
                        throw e
                    }
                }
            }
        }

        /**
         * Start the node in the background once the store is unlocked. If
         * [AsterNetPlugin] is active, it warms the node instead. Never throws.
         */
        @JvmStatic
        fun startIfReady(ctx: Context) {
            try {
                if (!YggStore.isUnlocked()) return
                // When the plugin is active, this method creates no YggNode itself.
                if (AsterNetPlugin.active) {
                    AsterNetPlugin.warmNode(ctx.applicationContext)
                    return
                }
                // start only posts to `bg`, so this thread ends quickly. The callback ignores the
                // result and quits the instance's thread.
                Thread({
                    try {
                        val node = YggNode(ctx.applicationContext)
                        node.start(
                            YggPeers.resolvePeers(ctx.applicationContext),
                            true,
                            Handler(Looper.getMainLooper()),
                        ) { node.shutdown() } // best-effort: a failed start is silent
                    } catch (e: Exception) { /* silent floor */ }
                }, "ygg-startnow").apply { isDaemon = true }.start()
            } catch (e: Exception) {
                // Silent floor: never let a bootstrap failure tear down boot.
            }
        }

        /**
         * Tear down the process-shared in-process node. Never throws.
         */
        @JvmStatic
        fun stopGlobal() {
            // Cancel any pending fallback/replace watch first so it can't
            // re-dial peers after we tear the node down.
            cancelFallbackWatch()
            // The plugin call has its own try, so it still runs when nodeStop throws.
            try { nodeStop() } catch (t: Throwable) { /* stub or already stopped */ }
            try { AsterNetPlugin.onNodeStopped() } catch (t: Throwable) { }
        }

        /** Stops the node when the network policy has Yggdrasil turned off. */
        fun stopIfPolicyOff() {
            if (NetEngine.yggOff) stopGlobal()
        }

        /**
         * Start the node on a background daemon thread, persisting the key.
         * Never throws.
         *
         * @param policyGated when true, once the node comes up it is stopped
         *   again if the network policy has Yggdrasil turned off.
         */
        @JvmStatic
        @JvmOverloads
        fun warmUp(ctx: Context, policyGated: Boolean = false) {
            try {
                Thread({
                    try {
                        val node = YggNode(ctx.applicationContext)
                        node.start(
                            YggPeers.resolvePeers(ctx.applicationContext),
                            true,
                            Handler(Looper.getMainLooper()),
                        ) { id ->
                            node.shutdown()
                            if (policyGated && id != null) {
                                stopIfPolicyOff()
                            }
                        }
                    } catch (e: Exception) { /* silent floor */ }
                }, "ygg-warmup").apply { isDaemon = true }.start()
            } catch (e: Exception) {
                // Silent floor.
            }
        }

        val DEFAULT_PEERS = listOf(
            "tls://ygg1.mk16.de:1338?key=0000000087ee9949eeab56bd430ee8f324cad55abf3993ed9b9be63ce693e18a",
            "tls://ygg2.mk16.de:1338?key=000000d80a2d7b3126ea65c8c08fc751088c491a5cdd47eff11c86fa1e4644ae",
            "tls://203.0.113.10:9001?key=0e638944bfd6b277fa5e0dddbeb4444778eea8bece63a9862c661797022a8f05",
            "tls://nl1.route172.de:443?key=000000002643ae27bad63e2a81f1d30554ce9ea634f5990062a9e079e23593cd",
            "quic://nl1.route172.de:65535?key=000000002643ae27bad63e2a81f1d30554ce9ea634f5990062a9e079e23593cd",
        )

        /**
         * Extra public peers, kept separate from DEFAULT_PEERS.
         */
        val FSKY_SNAPSHOT: List<String> = listOf(
            "tls://ygg7.mk16.de:1338?key=000000086278b5f3ba1eb63acb5b7f6e406f04ce83990dee9c07f49011e375ae",
            "tls://ygg3.mk16.de:1338?key=000003acdaf2a60e8de2f63c3e63b7e911d02380934f09ee5c83acb758f470c1",
            "tls://203.0.113.11:993?key=0009e16b9e3afe7b13c3612560410434d3dfc70c8a8a0a63e51e0470cb8124f6",
            "tls://[2001:db8:fe:ab::1]:993?key=0009e16b9e3afe7b13c3612560410434d3dfc70c8a8a0a63e51e0470cb8124f6",
            "tls://bode.theender.net:42169?key=f91b909f43829f8b20732b3bcf80cbc4bb078dd47b41638379a078e35984c9a4",
            "tls://reticulum.me:12393?key=a3d411280dfc350a4484aa3da5feb0407518c5820cbb011d5620347769b26665",
            "tls://yggdrasil.peer-one.example:64648?key=ecbbcb3298e7d3b4196103333c3e839cfe47a6ca47602b94a6d596683f6bb358",
            "tls://ygg5.mk16.de:1338?key=0000009611ae5391dc0aceea9f3fa6a0dc1279f4306059339e84bfb8b74d2f9b",
            "tls://no0.yggdrasil.netralex.com:65534?key=f4b9fe4f9923834b1c20f84e13b14d90ecde443f78613ec54cf484eea6880fea",
            "tls://waw01.yggdrasil.hosted-by.skhron.eu:8884?key=030602cee88a761c68f5f14e1dad430f25238a703b69dc382321a38f833035b0",
            "tls://se.laerad.top:54001?key=29512833cbca43f1f0bb1833d0edcb45791e66f7955c577b57fd0fc78892e2f8",
            "tls://sto01.yggdrasil.hosted-by.skhron.eu:8884?key=ce8cfa43b8c9e71c1fe31832b39403f23166f2bac12d52c755d9ac68f55da81c",
            "tls://ca.us.ygg.informatics.coop:443?key=0000000023fc6ffb62afb79448aefb0943df2e4472cf08bd489f5407378300a2",
            "tls://us.laerad.top:54001?key=c81bc11f522837d2def65768a2593e30cdfa65de856fa129f1aa18e55ba3a484",
            "tls://ygg4.mk16.de:1338?key=000000573433e11f23768b078bcdc10b42712a7b131d6d04b82042ffc0c97df0",
            "tls://ygg8.mk16.de:1338?key=0000000b0683e38d8cb3085cfbf217edf0f0b2de76bb5ac7f02a94cd42a3fed9",
            "quic://sto01.yggdrasil.hosted-by.skhron.eu:8885?key=ce8cfa43b8c9e71c1fe31832b39403f23166f2bac12d52c755d9ac68f55da81c",
            "quic://se.laerad.top:54001?key=29512833cbca43f1f0bb1833d0edcb45791e66f7955c577b57fd0fc78892e2f8",
            "quic://no0.yggdrasil.netralex.com:65535?key=f4b9fe4f9923834b1c20f84e13b14d90ecde443f78613ec54cf484eea6880fea",
            "quic://waw01.yggdrasil.hosted-by.skhron.eu:8885?key=030602cee88a761c68f5f14e1dad430f25238a703b69dc382321a38f833035b0",
            "quic://us.laerad.top:54001?key=c81bc11f522837d2def65768a2593e30cdfa65de856fa129f1aa18e55ba3a484",
            "quic://ygg3.mk16.de:1339?key=000003acdaf2a60e8de2f63c3e63b7e911d02380934f09ee5c83acb758f470c1",
            "quic://ygg5.mk16.de:1339?key=0000009611ae5391dc0aceea9f3fa6a0dc1279f4306059339e84bfb8b74d2f9b",
            "quic://ygg7.mk16.de:1339?key=000000086278b5f3ba1eb63acb5b7f6e406f04ce83990dee9c07f49011e375ae",
            "quic://ygg4.mk16.de:1339?key=000000573433e11f23768b078bcdc10b42712a7b131d6d04b82042ffc0c97df0",
            "quic://ygg8.mk16.de:1339?key=0000000b0683e38d8cb3085cfbf217edf0f0b2de76bb5ac7f02a94cd42a3fed9",
            "quic://ygg1.mk16.de:1339?key=0000000087ee9949eeab56bd430ee8f324cad55abf3993ed9b9be63ce693e18a",
            "quic://ygg2.mk16.de:1339?key=000000d80a2d7b3126ea65c8c08fc751088c491a5cdd47eff11c86fa1e4644ae",
        )

        // Peers the fallback watchdog adds at runtime when no dialed peer
        // comes up while the device is online.
        val FALLBACK_PEERS = listOf(
            "tcp://ygg1.mk16.de:1337?key=0000000087ee9949eeab56bd430ee8f324cad55abf3993ed9b9be63ce693e18a",
            "tcp://ygg2.mk16.de:1337?key=000000d80a2d7b3126ea65c8c08fc751088c491a5cdd47eff11c86fa1e4644ae",
            "tls://ygg.mkg20001.io:443",
            "tcp://ygg.mkg20001.io:80",
            "tcp://203.0.113.12:65535",
        )

        // Delay before the first fallback check after a fresh start.
        private const val FALLBACK_AFTER_MS = 30_000L
        // Two consecutive "still zero *while online*" polls (one fallback
        // cycle apart) before engaging — debounces the brief peerList window
        // right after start and network flaps.
        private const val FALLBACK_STRIKES = 2
        /**
         * The recheck interval equals the first delay. The first check at 30 s can reach one
         * strike and the second at 60 s reaches two. Fallback can engage no earlier than about 60
         * s, which is the figure in the log line.
         */
        private const val FALLBACK_RECHECK_MS = FALLBACK_AFTER_MS

        // Matches a keyed peer: tls://, wss://, or quic:// with a
        // 64-hex-char public key.
        private val KEYED_OBFU =
            Regex("""^(?:tls|wss|quic)://[A-Za-z0-9.\-\[\]:]+\?key=[0-9a-fA-F]{64}$""")

        /** True if [uri] is a keyed peer. */
        fun isKeyedObfuscated(uri: String): Boolean = KEYED_OBFU.matches(uri)

        /**
         * Irreversible short fingerprint of a node address: its first group
         * plus the first 10 hex chars of its SHA-256. "?" if it can't be made.
         */
        fun addrFingerprint(addr: String): String {
            return try {
                val prefix = addr.substringBefore(':', "")
                // An address with no ':' or a first group longer than 4 chars yields "?".
                if (prefix.isEmpty() || prefix.length > 4) return "?"
                // "%02x" on a Byte gives two digits even for negative values. The 10 kept chars
                // are the first 5 digest bytes, giving "<first group>:…#<10 hex>".
                val digest = MessageDigest.getInstance("SHA-256").digest(addr.toByteArray())
                prefix + ":\u2026#" + digest.joinToString("") { "%02x".format(it) }.take(10)
            } catch (e: Exception) {
                "?"
            }
        }

        /**
         * Created on first use and shared by both watchers. Their checks run one after another on
         * this thread, never in parallel.
         */
        private val fallbackHandler: Handler by lazy {
            HandlerThread("ygg-fallback").apply { start() }.let { Handler(it.looper) }
        }
        // Token for the recurring fallback check; clearing it cancels the
        // pending check.
        private val fallbackToken = Any()

        // ── Spares auto-replace ──────────────────────────────────────────
        // A recurring watcher that, after each fresh start, periodically
        // compares the dial set against what actually came up and adds spare
        // peers for the dead ones. [stopGlobal] cancels it.
        private val replaceToken = Any()
        /**
         * A spares tick runs every 6 s.
         */
        private const val REPLACE_TICK_MS = 6_000L

        /** Plant the recurring "did the overlay come up?" check. */
        private fun scheduleFallbackWatch(ctx: Context) {
            try {
                // Clearing by token drops a pending check from an earlier start, so only one
                // fallback chain runs at a time.
                fallbackHandler.removeCallbacksAndMessages(fallbackToken)
                fallbackEngaged = false
                postFallbackCheck(ctx, 0, FALLBACK_AFTER_MS)
            } catch (e: Exception) {
            }
        }

        private fun cancelFallbackWatch() {
            try {
                // Both chains share one handler and are removed separately by their own tokens.
                fallbackHandler.removeCallbacksAndMessages(fallbackToken)
            } catch (e: Exception) {
            }
            try {
                fallbackHandler.removeCallbacksAndMessages(replaceToken)
            } catch (e: Exception) {
            }
            // The flag is cleared even if a removal above threw.
            fallbackEngaged = false
        }

        private fun postFallbackCheck(ctx: Context, strikes: Int, delayMs: Long) {
            fallbackHandler.postAtTime(
                { fallbackCheck(ctx, strikes) }, fallbackToken,
                SystemClock.uptimeMillis() + delayMs,
            )
        }

        private fun fallbackCheck(ctx: Context, strikes: Int) {
            val peers = try {
                peerList()
            } catch (e: Exception) {
                // A failing peerList ends the watch, because no further check is posted.
                return
            }
            // A strike counts only when no peer is up while the device is
            // online; any up peer resets the count.
            val next = when {
                // Both an up peer and being offline reset the count. Only consecutive online
                // checks with no peer up add strikes.
                peers.any { it.up } -> 0
                isOnline(ctx) -> strikes + 1
                else -> 0
            }
            // Once the strikes are reached nothing is reposted, so fallback peers are added at
            // most once per scheduled watch.
            if (next < FALLBACK_STRIKES) {
                postFallbackCheck(ctx, next, FALLBACK_RECHECK_MS)
                return
            }
            var added = 0
            for (uri in FALLBACK_PEERS) {
                try {
                    peerAdd(uri)
                    added++
                } catch (e: Exception) {
                }
            }
            // This is true if at least one fallback add succeeded.
            fallbackEngaged = added > 0
            YggDiag.mark(ctx,
                "ygg_fallback_plain added=$added/${FALLBACK_PEERS.size}" +
                    " (online, no keyed-tls peer up for ~60s)")
        }

        private fun isOnline(ctx: Context): Boolean = try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // With no active network, `caps` is null and this reports offline.
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            true // can't tell → assume online so we don't suppress a real fallback
        }

        // ── Spares auto-replace ──────────────────────────────────────────

        /** Plant the recurring spares-replace watcher. */
        private fun scheduleReplaceWatch(ctx: Context, dialed: List<String>) {
            try {
                fallbackHandler.removeCallbacksAndMessages(replaceToken)
                val r = YggPeerReplace(YggPeers.spares, dialed)
                // A replacer that is exhausted from the start posts nothing.
                if (!r.exhausted) postReplaceCheck(ctx, r)
            } catch (e: Exception) {
            }
        }

        private fun postReplaceCheck(ctx: Context, r: YggPeerReplace) {
            fallbackHandler.postAtTime(
                { replaceCheck(ctx, r) }, replaceToken,
                SystemClock.uptimeMillis() + REPLACE_TICK_MS,
            )
        }

        /**
         * One spares-replace tick: report the live peers to [r], add the
         * spares it returns, and keep ticking until the pool is exhausted.
         */
        private fun replaceCheck(ctx: Context, r: YggPeerReplace) {
            val peers = try {
                peerList()
            } catch (e: Exception) {
                return
            }
            val live = peers.map {
                YggPeerReplace.Seen(it.uri, it.up, it.latencyMs)
            }
            // Only the spares returned for this tick are dialed.
            r.onPeers(live).forEach { s ->
                var added = false
                try {
                    peerAdd(s)
                    added = true
                } catch (e: Exception) {
                }
                // Only the part before '?' is logged, so the key query is kept out of the log. A
                // failed add is logged with ok=false.
                YggDiag.mark(ctx, "ygg_peer_replace ok=$added peer=${s.substringBefore('?')}")
            }
            // As with the fallback watch, the chain stops on exhaustion or when peerList throws.
            if (!r.exhausted) postReplaceCheck(ctx, r)
        }
    }
}
