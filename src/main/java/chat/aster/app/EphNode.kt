package chat.aster.app

import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.ephRotate
import uniffi.aster_ygg.ephStart
import uniffi.aster_ygg.ephStatus
import uniffi.aster_ygg.ephStop

/**
 * Lifecycle of the ephemeral Ygg node: start on demand, rotation, network-change stop and
 * idle stop, with the decisions taken by [EphPolicy].
 *
 * All FFI lifecycle work runs on one dedicated daemon thread; calling [ensureReady] from the
 * main thread throws.
 */
object EphNode {
    private const val TICK_MS = 60_000L

    /**
     * One thread serializes every FFI start, rotate and stop, and owns tick. As a daemon, it does
     * not keep the process alive.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "aster-eph").apply { isDaemon = true }
    }
    /**
     * 0 means not running.
     */
    @Volatile private var startedAt = 0L          // wall ms of the last successful start
    @Volatile private var lastUsed = 0L           // wall ms of the last touch()
    @Volatile private var netAtStart: String? = null
    @Volatile private var netNow: String? = null
    /**
     * Monotonic clock, so wall-clock changes do not affect the settle wait.
     */
    @Volatile private var netChangedAt = 0L       // elapsedRealtime ms of the last network CHANGE
    @Volatile private var lastErr = ""            // last start/rotate failure; surfaced in statusJson
    private var tick: ScheduledFuture<*>? = null

    private val running get() = startedAt != 0L
    private fun allowed() = NetEngine.configured && NetEngine.cfg.yggEnabled
    private fun streams() = AsterNetPlugin.ephStreams() + EphSiteService.liveYgg()

    /**
     * Starts (or rotates) the node on the lifecycle thread and waits up to [waitMs] for it.
     * Returns whether the node runs; false on timeout or failure.
     */
    fun ensureReady(waitMs: Long): Boolean {
        // Blocks for up to waitMs in get(), which is why the main thread is refused.
        check(Looper.myLooper() != Looper.getMainLooper()) { "UniFFI on main thread" }
        if (!allowed()) return false
        touch()
        return try {
            // A timeout returns false while the start continues on the lifecycle thread; a later
            // call may find it running. A waitMs of 0 or less becomes 1 ms.
            exec.submit(Callable { startIfNeeded() }).get(waitMs.coerceAtLeast(1), TimeUnit.MILLISECONDS)
        } catch (_: Throwable) { false }
    }

    fun touch() { lastUsed = System.currentTimeMillis() }

    /** Asynchronous stop request on the lifecycle thread. */
    fun stop() { exec.execute { stopNow() } }

    /** Stops the node through the lifecycle executor, waiting at most 20 s; when that fails
     *  the node is stopped directly, best-effort. */
    fun wipe() {
        try {
            exec.submit(Runnable { stopNow() }).get(20, TimeUnit.SECONDS)
        } catch (_: Throwable) {
            // Runs on the calling thread. Clearing startedAt makes a pending tick return early.
            try { ephStop() } catch (_: Throwable) {}
            startedAt = 0L
        }
    }

    /** Records the current network key; a change may stop the running node. */
    fun onNetwork(key: String) {
        // The first reported network is not a change, and neither is the same key again.
        netNow?.let { if (it != key) netChangedAt = SystemClock.elapsedRealtime() }
        netNow = key
        exec.execute {
            if (!running) return@execute
            val base = netAtStart
            // Started before any network was known, so the current key becomes the baseline.
            if (base == null) { netAtStart = netNow; return@execute }
            if (EphPolicy.networkRotate(base, netNow)) stopNow()   // next caller revives it
        }
    }

    fun statusJson(): JSONObject = (try { JSONObject(ephStatus()) } catch (_: Throwable) { JSONObject().put("running", false) })
        .apply {
            put("streams", streams())
            if (lastErr.isNotEmpty()) put("lastErr", lastErr)
        }

    // rotate when due; otherwise keep a running node, or start one.
    private fun startIfNeeded(): Boolean {
        if (!allowed()) return false
        if (running) {
            // A failed rotation ends the node, which falls through to a fresh start.
            if (EphPolicy.rotateDue(System.currentTimeMillis() - startedAt, streams())) rotateNow()
            if (running) return true
        }
        return startNow()
    }

    private fun startNow(): Boolean {
        // after a network change, wait for the link to settle before starting
        val wait = if (netChangedAt == 0L) 0L else EphPolicy.settleWaitMs(SystemClock.elapsedRealtime() - netChangedAt)
        // Sleeping here delays every other lifecycle task, including ticks.
        if (wait > 0) Thread.sleep(wait)
        try {
            ephStart(EphPeers.poolJson())
        } catch (_: YggException.AlreadyRunning) {
            // already running counts as started
        } catch (e: Throwable) { lastErr = e.javaClass.simpleName; return false }
        started()
        return true
    }

    private fun started() {
        startedAt = System.currentTimeMillis()
        netAtStart = netNow
        lastErr = ""
        // Scheduled once per run; started() after a rotation keeps the existing tick.
        if (tick == null) tick = exec.scheduleWithFixedDelay(::onTick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    private fun rotateNow() {
        // Resets startedAt, so rotation age counts from the rotation.
        try { ephRotate(); started() }
        catch (e: Throwable) { lastErr = e.javaClass.simpleName; ended() }
    }

    private fun stopNow() {
        try { ephStop() } catch (_: Throwable) {}
        ended()
    }

    private fun ended() {
        startedAt = 0L; netAtStart = null
        // cancel(false) lets a tick that is calling ended() finish.
        tick?.cancel(false); tick = null
    }

    private fun onTick() {
        if (!running) return
        val streams = streams()
        // Keeps now - lastUsed near 0 while streams are live.
        if (streams > 0) touch()   // live streams count as use
        val now = System.currentTimeMillis()
        if (!allowed()) { stopNow(); return }
        if (EphPolicy.idleStop(now - lastUsed, streams)) { stopNow(); return }
        if (EphPolicy.rotateDue(now - startedAt, streams)) rotateNow()
    }
}
