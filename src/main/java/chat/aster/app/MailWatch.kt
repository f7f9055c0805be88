/*
 * Keeps a background watch on at most two relays and raises a notification when a relay pushes
 * matching hits. Callers pass a JSON config to set, and background, pageGone, onDisarm and wipe
 * decide whether watching should run. Every such change goes through reconcile under lock, which
 * bumps gen and starts one daemon thread per relay. Each thread runs loop, which repeats session
 * and then waits a delay chosen from the session's exit reason. Network and idle-mode changes call
 * kick, which closes all sockets and wakes the waiting threads early.
 */
package chat.aster.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.PowerManager
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import org.json.JSONObject
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.netOpen
import uniffi.aster_ygg.wsClose
import uniffi.aster_ygg.wsRecv
import uniffi.aster_ygg.wsSend

object MailWatch {
    private const val DENIED_MS = 600000L
    private const val HS_MS = 20000L
    private const val KICK_DEBOUNCE_MS = 3000L
    private const val MAX_RELAYS = 2
    private const val NODE_WAIT_MS = 15000L
    private const val OPEN_MS = 25000L
    private const val PING_MIN_MS = 180000L
    /**
     * Added to PING_MIN_MS in pingDelay, so pings go out between 180000 and 300000 ms after the
     * session starts or after the last pong.
     */
    private const val PING_SPAN_MS = 120000
    private const val PONG_MS = 30000L
    private const val RECV_MS = 10000L
    private const val RESP_PONG = 0
    private const val STABLE_MS = 120000L
    private const val UNSUPPORTED_MS = 1800000L
    private const val WAKE_MS = 10000L
    /**
     * Retry delays for plain failures, indexed by the consecutive-failure count and capped at the
     * last entry, so the fifth and later failures all wait about 300000 ms.
     */
    private val BACKOFF = longArrayOf(5000L, 15000L, 60000L, 300000L)
    private val EMPTY = byteArrayOf()

    @Volatile
    private var app: Context? = null
    /**
     * Escalating delays for repeated "full" replies, indexed by fullStep in loop and capped at the
     * last entry.
     */
    private val FULL_MS = longArrayOf(90000L, 300000L, 900000L, 1800000L)
    private const val BG_DELAY_MS = 60000L
    /**
     * Minimum gap between two ring decisions that WatchCodec.decide reports as queue, enforced in
     * onHits through lastQueueRing.
     */
    const val QUEUE_RING_MS = 15 * 60000L
    /**
     * The ping payload is a single RESP_PONG byte, and a pong is recognised by that same first
     * byte.
     */
    private val PING = byteArrayOf(RESP_PONG.toByte())
    private const val BUSY_MS = 90000L
    /**
     * Incremented on every background call, so a delayed "on" thread started earlier sees a newer
     * value and does nothing.
     */
    private var bgGen = 0

    @Volatile
    private var bgOn = false
    @Volatile
    private var cfg: Cfg? = null
    /**
     * Generation of the running set of relay threads: reconcile increments it, and each loop and
     * session stops as soon as it sees a value other than the one it started with.
     */
    @Volatile
    private var gen = 0
    private var idleRx: BroadcastReceiver? = null
    /**
     * Time of the last accepted kick, guarded by kicker, used to drop kicks that come within
     * KICK_DEBOUNCE_MS.
     */
    private var lastKick = 0L
    private var lastQueueRing = 0L
    /**
     * Guards cfg, rung, lastQueueRing, bgOn, pageLive and the net callbacks; reconcile relies on
     * its callers holding it.
     */
    private val lock = Any()
    /**
     * Monitor that the relay loops sleep on between sessions; kick calls notifyAll on it to end
     * those sleeps early.
     */
    private val kicker = Object()
    private var netCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Bumped by kick; loop compares it with its value at session start to tell a kicked session
     * from an ordinary failure.
     */
    @Volatile
    private var netEpoch = 0
    @Volatile
    private var pageLive = false
    @Volatile
    private var liveDoc: String? = null
    /**
     * Shared ring-decision set handed to WatchCodec.decide; emptied whenever the config is
     * replaced or wiped.
     */
    private val rung = HashSet<Long>()
    /**
     * Ids of the open sockets, concurrent because session threads add and remove them while kick
     * and wipe close them.
     */
    private val socks: MutableSet<ULong> = ConcurrentHashMap.newKeySet()

    class Cfg(
        val relays: List<Relay>,
        val hello: ByteArray,
        val expect: ByteArray,
        val title: String,
        val body: String
    ) {
        // Overwrites the secret arrays in place, so anything still holding this Cfg or its Relay
        // objects sees zeros afterwards.
        fun zeroize() {
            hello.fill(0)
            expect.fill(0)
            for (r in relays) {
                r.watch.fill(0)
                r.key.fill(0)
            }
        }
    }

    class Relay(val open: NetFrames.OpenRequest, val key: ByteArray, val watch: ByteArray)

    /**
     * Reads only the first MAX_RELAYS entries, so an array of three relays yields two and the
     * third is never checked. Any bad field throws IllegalArgumentException; an empty expect
     * passes, because 0 % 16 is 0.
     */
    fun parse(json: String): Cfg {
        val o = JSONObject(json)
        if (o.optInt("v") != 2) throw IllegalArgumentException("version")
        val arr = o.getJSONArray("relays")
        val relays = ArrayList<Relay>()
        for (i in 0 until minOf(arr.length(), MAX_RELAYS)) {
            val r = arr.getJSONObject(i)
            // A missing or undecodable hex key becomes an empty array, which then fails the
            // 32-byte check.
            val key = NativeRelease.unhex(r.getString("key")) ?: ByteArray(0)
            if (key.size != 32) throw IllegalArgumentException("key")
            val watch = NetFrames.b64dec(r.getString("watch")) ?: throw IllegalArgumentException("watch")
            if (watch.size !in 1..65000) throw IllegalArgumentException("watch")
            val open = NetFrames.parseOpen(r.getJSONObject("open").toString().toByteArray(Charsets.UTF_8), false)
            relays.add(Relay(open, key, watch))
        }
        if (relays.isEmpty()) throw IllegalArgumentException("relays")
        val hello = NetFrames.b64dec(o.getString("hello")) ?: throw IllegalArgumentException("hello")
        val expect = NetFrames.b64dec(o.getString("expect")) ?: throw IllegalArgumentException("expect")
        if (hello.size !in 1..64 || expect.size % 16 != 0) throw IllegalArgumentException("sizes")
        /**
         * Title is cut to 64 characters and body to 120, and "Aster" is the title when the field
         * is absent.
         */
        return Cfg(relays, hello, expect, o.optString("title", "Aster").take(64), o.optString("body", "").take(120))
    }

    /**
     * One of off, idle, dial, on, unsupported, full, busy or denied, written only from inside this
     * object; with two relays it shows whichever thread wrote last.
     */
    @JvmStatic
    @Volatile
    var state = "off"
        private set
    /**
     * Turning on takes effect only after BG_DELAY_MS, and only if no later background call
     * happened in between. Turning off applies at once, so a quick off-on-off sequence never
     * starts a delayed watch.
     */
    fun background(ctx: android.content.Context, on: Boolean) {
        synchronized(lock) {
            app = ctx.applicationContext
            val g = ++bgGen
            if (on) {
                Thread({
                    try {
                        Thread.sleep(BG_DELAY_MS)
                    } catch (e: InterruptedException) {
                        return@Thread
                    }
                    synchronized(lock) {
                        if (bgGen == g && !bgOn) {
                            bgOn = true
                            reconcile()
                        }
                    }
                }, "mailwatch-bg").apply { isDaemon = true }.start()
            } else {
                if (bgOn) {
                    bgOn = false
                    reconcile()
                }
            }
        }
    }
    private val rnd = SecureRandom()
    /**
     * Parsing runs before taking the lock, so invalid JSON throws without touching the current
     * config. The old config's secrets are zeroed before the new one is installed, and the live
     * document is remembered only when live is true.
     */
    fun set(ctx: Context, json: String, live: Boolean, doc: String?) {
        val parsed = parse(json)
        synchronized(lock) {
            app = ctx.applicationContext
            rung.clear()
            val old = cfg
            if (old !== parsed) old?.zeroize()
            cfg = parsed
            pageLive = live
            liveDoc = if (live) doc else null
            reconcile()
        }
    }
    /**
     * Only a known document that differs from the recorded live one counts as the page going away;
     * a null on either side does nothing.
     */
    fun onDisarm(ctx: android.content.Context, doc: String?) {
        val live = liveDoc
        if (doc != null && live != null && doc != live) pageGone(ctx)
    }

    @JvmStatic
    fun wipe() {
        synchronized(lock) {
            cfg?.zeroize()
            cfg = null
            rung.clear()
            liveDoc = null
            lastQueueRing = 0
            reconcile()
        }
        Notif.cancelPending()
        closeAll()
    }

    fun pageGone(ctx: Context) {
        synchronized(lock) {
            app = ctx.applicationContext
            if (!pageLive) return
            pageLive = false
            liveDoc = null
            reconcile()
        }
    }
    /**
     * Calls within 3000 ms of the last accepted one are ignored. Otherwise it bumps netEpoch, so
     * each loop retries after 1000 ms, closes every socket, and wakes the sleeping loops.
     */
    fun kick() {
        val now = System.currentTimeMillis()
        synchronized(kicker) {
            if (now - lastKick < KICK_DEBOUNCE_MS) return
            lastKick = now
        }
        netEpoch++
        closeAll()
        synchronized(kicker) { kicker.notifyAll() }
    }

    private fun closeAll() {
        // Iterates a copy, because sessions remove their ids from socks while closing.
        for (id in socks.toList()) {
            try { wsClose(id, 1000u) } catch (_: Throwable) {}
        }
    }

    /**
     * Watching runs with a config when no page is live, or when the app has been in the background
     * long enough for bgOn to be set.
     */
    private fun running(c: Cfg?): Boolean = c != null && (!pageLive || bgOn)

    /**
     * Any running threads are retired by the gen bump; with a config they are replaced by one new
     * thread per relay, all sharing the new gen value.
     */
    private fun reconcile() {
        gen++
        val c = cfg
        val ctx = app
        if (!running(c) || ctx == null) {
            state = "off"
            unwatchNet()
            return
        }
        state = "idle"
        watchNet(ctx)
        val g = gen
        // Safe to unwrap because running returned true only for a non-null config.
        for (r in c!!.relays) {
            Thread({ loop(ctx, g, c, r) }, "mailwatch").apply { isDaemon = true }.start()
        }
    }

    private fun watchNet(ctx: Context) {
        // Registers the callbacks only once; later reconcile calls reuse them until unwatchNet
        // clears netCb.
        if (netCb == null) {
            try {
                val cm = ctx.getSystemService(ConnectivityManager::class.java)
                if (cm != null) {
                    var skipFirst = true
                    val cb = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(n: Network) {
                            // Registering a default-network callback reports the current network
                            // at once, so the first onAvailable is skipped so that it does not
                            // trigger a kick.
                            if (skipFirst) { skipFirst = false; return }
                            kick()
                        }
                        override fun onLost(n: Network) = kick()
                    }
                    cm.registerDefaultNetworkCallback(cb)
                    netCb = cb
                    val r = object : BroadcastReceiver() {
                        override fun onReceive(c: Context, i: Intent) {
                            try {
                                val pm = ctx.getSystemService(PowerManager::class.java)
                                // Kicks only when the device has just left idle mode, because the
                                // idle-mode broadcast also fires on entry.
                                if (pm != null && !pm.isDeviceIdleMode) kick()
                            } catch (_: Throwable) {}
                        }
                    }
                    val f = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                    if (Build.VERSION.SDK_INT >= 33) {
                        ctx.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        ctx.registerReceiver(r, f)
                    }
                    idleRx = r
                }
            } catch (_: Throwable) {}
        }
    }

    private fun unwatchNet() {
        // Without a stored context there is nothing to unregister from, so the callbacks are left
        // as they are.
        val ctx = app ?: return
        try {
            netCb?.let {
                ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
            }
        } catch (_: Throwable) {}
        try { idleRx?.let { ctx.unregisterReceiver(it) } } catch (_: Throwable) {}
        netCb = null
        idleRx = null
    }
    /**
     * Scales by a random 75 to 125 percent, so jit(5000) gives 3750 to 6250 ms.
     */
    private fun jit(ms: Long): Long = ms * (75 + rnd.nextInt(51)) / 100

    private fun pingDelay(): Long = PING_MIN_MS + rnd.nextInt(PING_SPAN_MS + 1)

    private fun loop(ctx: Context, g: Int, c: Cfg, r: Relay) {
        var backoff = 0
        var fullStep = 0

        // Each pass runs one session and then picks a wait from its result. For example, three
        // short failed sessions in a row wait about 5000, 15000 and 60000 ms.
        while (gen == g) {
            val start = System.currentTimeMillis()
            val epoch = netEpoch
            var why = "err"
            try {
                why = session(ctx, g, c, r)
            } catch (_: Throwable) {
            }
            // A newer generation has taken over, so this thread ends without touching state.
            if (gen != g) return

            if (why != "full") fullStep = 0
            val wait = when {
                why == "unsupported" -> {
                    state = "unsupported"
                    UNSUPPORTED_MS
                }
                why == "full" -> {
                    state = "full"
                    jit(FULL_MS[min(fullStep, FULL_MS.size - 1)]).also { fullStep++ }
                }
                why == "busy" -> {
                    state = "busy"
                    jit(BUSY_MS)
                }
                why == "denied" -> {
                    state = "denied"
                    DENIED_MS
                }
                // A kick during the session closed the socket on purpose, so the loop retries
                // quickly and resets the failure count.
                netEpoch != epoch -> {
                    backoff = 0
                    1000L
                }
                // A session that lasted longer than STABLE_MS counts as healthy, so the backoff
                // restarts from its first step.
                System.currentTimeMillis() - start > STABLE_MS -> {
                    backoff = 0
                    jit(BACKOFF[0])
                }
                else -> {
                    val d = jit(BACKOFF[min(backoff, BACKOFF.size - 1)])
                    backoff++
                    d
                }
            }
            synchronized(kicker) {
                try {
                    // Sleeps the chosen time, but kick's notifyAll ends the wait early.
                    kicker.wait(wait)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    /**
     * Returns a reason string that loop uses to choose the next wait. Cheap checks come first
     * (permission, engine, policy, node), so nothing is dialled when the result could not be used.
     */
    private fun session(ctx: Context, g: Int, c: Cfg, r: Relay): String {
        if (!Notif.granted(ctx)) return "denied"
        YggNode.ensureLoaded(ctx)
        if (!engineReady(ctx)) return "engine"
        val pol = NetEngine.cfg
        if (NetFrames.policyRefusal(r.open, pol.yggEnabled, pol.yggOnly) != null) return "policy"
        if (r.open.kind == "ygg" && !nodeReady(ctx)) return "node"

        state = "dial"
        // Holds a partial wake lock for WAKE_MS so that the dial and handshake are not cut short
        // by the CPU sleeping.
        wake(ctx, WAKE_MS)
        val id = netOpen(r.open.toJson(), OPEN_MS.toULong()).id
        // Registered right after opening, so kick and wipe can close this socket while it is
        // blocked.
        socks.add(id)
        try {
            if (gen != g) return "gen"
            // The handshake gets a copy of the key, so its use of the array is separate from later
            // zeroize calls on the config.
            val key = r.key.copyOf()
            val noise = NoiseNK(key)
            // Random-length padding in the first handshake message
            val pad = ByteArray(rnd.nextInt(257)).also { rnd.nextBytes(it) }
            wsSend(id, noise.write1(pad))
            // No reply within HS_MS, or the socket closing, ends the session as a handshake
            // failure.
            val msg = recvMessage(id, HS_MS) ?: return "handshake"
            noise.read2(msg)
            val (send, recv) = noise.split()

            fun push(seq: Int, p: ByteArray) = wsSend(id, send.seal(EMPTY, WatchCodec.frame(seq, p)))

            // Hello is always sequence 1 and the watch request sequence 2; later pings take
            // numbers from 3 upwards.
            push(1, c.hello)
            push(2, r.watch)

            var nextPingAt = System.currentTimeMillis() + pingDelay()
            var pendingPing = 0
            var pongDeadline = Long.MAX_VALUE
            var seq = 3

            while (true) {
                if (gen != g) return "gen"
                val now = System.currentTimeMillis()
                if (now > pongDeadline) return "dead"
                // Only one ping is in flight at a time, and a missing pong by pongDeadline ends
                // the session as dead.
                if (pendingPing == 0 && now >= nextPingAt) {
                    pendingPing = seq
                    pongDeadline = now + PONG_MS
                    push(seq++, PING)
                }
                val ev = wsRecv(id, RECV_MS.toULong())
                when (ev.kind.toInt() and 0xFF) {
                    1 -> {
                        // Frames that fail to unframe are skipped rather than ending the session.
                        val (t, bytes) = WatchCodec.unframe(recv.open(EMPTY, ev.bytes)) ?: continue

                        // A frame tagged 2 answers the watch request: error text maps to a retry
                        // reason, and anything else means the watch is active.
                        if (t == 2) {
                            val err = WatchCodec.errorText(bytes)
                            if (err != null) {
                                return when {
                                    WatchCodec.isOldRelay(err) -> "unsupported"
                                    WatchCodec.isFull(err) -> "full"
                                    else -> "busy"
                                }
                            }
                            state = "on"
                        } else {
                            // A pong must carry the number of the outstanding ping and start with
                            // RESP_PONG; after it, the next ping is scheduled with a fresh random
                            // delay.
                            if (t == pendingPing && bytes.isNotEmpty() && (bytes[0].toInt() and 0xFF) == RESP_PONG) {
                                pendingPing = 0
                                pongDeadline = Long.MAX_VALUE
                                nextPingAt = System.currentTimeMillis() + pingDelay()
                                continue
                            }
                            if (t == WatchCodec.ID_PUSH) {
                                val hits = WatchCodec.hits(bytes) ?: continue
                                onHits(ctx, c, hits)
                            }
                        }
                    }
                    2 -> return "closed"
                    else -> {}
                }
            }
        } finally {
            socks.remove(id)
            try { wsClose(id, 1000u) } catch (_: Throwable) {}
        }
    }

    /**
     * Returns the first data frame received before the deadline, or null on close or timeout.
     * Other event kinds are ignored until time runs out.
     */
    private fun recvMessage(id: ULong, ms: Long): ByteArray? {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            // Kept at 1 ms or more, so wsRecv never receives a zero timeout near the deadline.
            val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(1)
            val ev = wsRecv(id, remaining.toULong())
            when (ev.kind.toInt() and 0xFF) {
                1 -> return ev.bytes
                2 -> return null
            }
        }
        return null
    }

    /**
     * Polls every 250 ms for up to 10 seconds after starting initialisation.
     */
    private fun engineReady(ctx: Context): Boolean {
        NetEngine.ensureInit(ctx)
        val deadline = System.currentTimeMillis() + 10000
        while (!NetEngine.configured && System.currentTimeMillis() < deadline) {
            Thread.sleep(250)
        }
        return NetEngine.configured
    }

    /**
     * The node counts as up when nodeAddress returns without throwing.
     */
    private fun nodeReadyUp(): Boolean {
        return try {
            nodeAddress()
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Warms the node only when it is not up yet, then checks every 500 ms for up to NODE_WAIT_MS.
     */
    private fun nodeReady(ctx: Context): Boolean {
        if (nodeReadyUp()) return true
        AsterNetPlugin.warmNode(ctx)
        val deadline = System.currentTimeMillis() + NODE_WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(500)
            if (nodeReadyUp()) return true
        }
        return false
    }
    private fun onHits(ctx: Context, c: Cfg, hits: List<Pair<Int, ByteArray>>) {
        // The identity and running checks drop hits from a session whose config was replaced or
        // stopped. The queue timestamp is updated under the same lock as the decision.
        val doRing = synchronized(lock) {
            if (cfg !== c || !running(c)) return
            val now = System.currentTimeMillis()
            val canQueue = now - lastQueueRing >= QUEUE_RING_MS
            val d = WatchCodec.decide(c.expect, hits, rung, canQueue)
            if (d.queue) lastQueueRing = now
            d.ring
        }
        // The notification is shown outside the lock, after a short wake lock, and only while
        // permission is still granted.
        if (doRing && Notif.granted(ctx)) {
            wake(ctx, 3000)
            Notif.show(ctx, c.title, c.body)
        }
    }
    private fun wake(ctx: Context, ms: Long) {
        try {
            val pm = ctx.getSystemService(PowerManager::class.java) ?: return
            // Each call creates a new non-reference-counted lock with a timeout, so it releases
            // itself after ms without an explicit release.
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aster:mailwatch")
            wl.setReferenceCounted(false)
            wl.acquire(ms)
        } catch (_: Throwable) {
        }
    }
}
