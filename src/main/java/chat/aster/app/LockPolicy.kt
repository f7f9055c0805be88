package chat.aster.app

import kotlin.math.max
import kotlin.math.min

class LockPolicy(private val clock: () -> Long) {

    enum class Kind { NONE, SCHEDULE, CANCEL, LOCK_NOW, FALLBACK, FORCE }
    /**
     * ms is the wait before the next timer for SCHEDULE and FALLBACK, and the ack window for
     * LOCK_NOW.
     */
    data class Act(val kind: Kind, val ms: Long = 0, val why: String = "")

    @Volatile var armed = false
        private set
    private var armedDoc: String? = null // doc that armed the line; an in-flight lock takes it as its owner
    private var stopped = false
    private var stopFg = true // the last stop happened while in the foreground
    var graceMs: Long = GRACE_MS
        private set
    private var pendingScreen = false // a screen-off happened while disarmed; lock on the next arm
    private var deadline = 0L // 0 = none scheduled
    private var holdUntil = 0L // caller-granted background hold
    private var holdSetAt = -1L
    var lockSentAt = -1L // lock intent in flight; -1 = none
        private set
    private var lockDoc: String? = null // owner of the in-flight lock, so a mismatched keep can't disarm
    private var lockAcked = false // lock acknowledged; the fallback deadline is extended
    private var lockDeadline = 0L // fallback fires when this passes
    private val defers = HashMap<String, Defer>()
    private var lockOnDefer = false // line crossed while busy; lock when the last defer ends
    private var picking = false // picker is showing; its stop rides the hold
    var screenOnly = false

    private class Defer(val cap: Long, val doc: String?) // a slow op defers the lock with a hard cap

    val away get() = stopped
    val locking get() = lockSentAt >= 0
    /**
     * Background timing is off only in screen-only mode after a stop in the foreground.
     */
    private val bgOn get() = !screenOnly || !stopFg

    fun setArmed(on: Boolean, grace: Long, interactive: Boolean, doc: String?): Act {
        val now = clock()
        if (!on) {
            // same doc as the in-flight lock: the lock owns the disarm
            if (locking && lockDoc != null && lockDoc == doc) return NONE
            armed = false; armedDoc = null; lockSentAt = -1; lockDoc = null
            if (doc != null) {
                // Defers with a different or null doc are removed and this doc's defers stay. The
                // deferred lock clears only if that removal left the map empty.
                val wasBusy = defers.values.removeAll { it.doc != doc }
                if (wasBusy && defers.isEmpty()) lockOnDefer = false
            }
            return idle(now)
        }
        // Grace is limited to 0..60s.
        armed = true; armedDoc = doc; graceMs = grace.coerceIn(0, 60_000)
        if (deferOn(now)) {
            if (pendingScreen || !interactive) lockOnDefer = true
            return NONE // settle first; lock on defer end
        }
        // a screen-off caught while disarmed, or a non-interactive arm, locks at once
        if (pendingScreen || !interactive) return lock(now, "pending")
        // a background stop whose deadline already passed locks now, else wait out the grace
        if (bgOn && stopped && deadline in 1..now) return lock(now, "pending")
        return if (stopped && bgOn) {
            // An existing deadline is kept, so arming again never pushes the lock later.
            if (deadline == 0L) deadline = now + graceMs
            Act(Kind.SCHEDULE, deadline - now)
        } else NONE
    }

    fun onScreenOff(): Act {
        val now = clock()
        // a running defer postpones the lock until it ends
        if (deferOn(now)) { lockOnDefer = true; return NONE }
        if (!armed) { pendingScreen = true; return NONE } // replays on the next arm
        return if (locking) NONE else lock(now, "screen")
    }

    fun onStop(interactive: Boolean, fg: Boolean): Act {
        stopped = true; stopFg = fg
        if (!interactive) return onScreenOff()
        val now = clock()
        // a hold covers this stop only while the picker is out or it was set within the hold window
        val holdStale = interactive && !picking && (holdSetAt < 0 || now - holdSetAt > HOLD_WINDOW)
        val expired = holdStale || holdUntil <= now
        deadline = when {
            expired -> now + graceMs
            // A hold of 180s set at 0 with a background stop at 1s gives a deadline of 61s.
            !fg -> min(holdUntil, now + HOLD_NOFG) // background: hold limited to 60s
            else -> holdUntil
        }
        // A hold covers only one stop.
        holdSetAt = -1; holdUntil = 0
        if (deferOn(now) || !armed) return idle(now)
        return when {
            // background stop without a hold locks right away
            !fg && expired -> if (locking) NONE else lock(now, "bg")
            !bgOn -> idle(now)
            else -> Act(Kind.SCHEDULE, deadline - now)
        }
    }

    fun onStart(interactive: Boolean, keyguard: Boolean = false): Act {
        val now = clock()
        stopped = false
        // In screen-only mode a start over the keyguard is not presence, so a pending screen lock
        // survives.
        if (interactive && !(screenOnly && keyguard)) present()
        // This must be read before the deadline is reset on the next line.
        val surrendered = bgOn && deadline in 1..now // the background deadline passed while away
        deadline = 0
        if (!armed || deferOn(now)) return idle(now)
        // an unacknowledged lock is resent as stale
        return when {
            // An acked lock is not resent; its fallback is already running.
            locking -> if (lockAcked) NONE else lock(now, "stale")
            surrendered -> lock(now, "stale")
            else -> CANCEL
        }
    }

    fun present() { pendingScreen = false; if (screenOnly) lockOnDefer = false }

    fun onTimer(): Act {
        val now = clock()
        // A lock postponed by a defer that has now ended wins over the background deadline.
        if (lockOnDefer && !deferOn(now)) return deferEnded(now)
        if (deferOn(now)) return Act(Kind.SCHEDULE, nextCap(now) - now)
        if (!armed || !stopped || deadline == 0L || !bgOn || locking) return NONE
        return if (now >= deadline) lock(now, "bg") else Act(Kind.SCHEDULE, deadline - now)
    }

    fun hold(ms: Long) {
        val now = clock()
        holdUntil = now + ms.coerceIn(0, HOLD_MAX)
        holdSetAt = now
    }

    fun picker(on: Boolean) { picking = on; if (on) hold(HOLD_MAX) } // the picker's trip rides the longest hold

    // a busy operation postpones the lock until it ends or its cap passes
    fun defer(why: String, on: Boolean, doc: String? = null): Act {
        val maxMs = DEFER_CAP[why] ?: return NONE
        val now = clock()
        // Deferring the same reason again restarts its cap. Unknown reasons are ignored.
        if (on) { defers[why] = Defer(now + maxMs, doc); return Act(Kind.SCHEDULE, nextCap(now) - now) }
        defers.remove(why)
        if (deferOn(now)) return NONE
        return deferEnded(now)
    }

    fun ack(): Act {
        if (!locking) return NONE
        val now = clock()
        lockAcked = true
        // The cap counts from the send, not from the ack. A lock sent at 0 and acked at 16s gets
        // FALLBACK with 0ms.
        lockDeadline = lockSentAt + ACK_CAP
        return Act(Kind.FALLBACK, max(0L, lockDeadline - now))
    }

    // drops the in-flight lock for the given doc while the line stays armed
    fun keep(doc: String?): Boolean {
        if (!locking || doc == null || doc != lockDoc) return false // foreign doc: the lock stays in flight
        lockSentAt = -1L; lockDoc = null; lockAcked = false
        // A kept lock that was dropped during a defer is queued again for when the defer ends.
        if (deferOn(clock())) lockOnDefer = true // lock again when the defer ends
        return true
    }

    fun onFallback(): Act {
        if (!locking) return NONE
        val now = clock()
        if (now < lockDeadline) return Act(Kind.FALLBACK, lockDeadline - now)
        lockSentAt = -1; lockDoc = null; armed = false; armedDoc = null // deadline passed: disarm and force
        return Act(Kind.FORCE, 0, "fallback")
    }

    // the exit taken after defers end
    private fun deferEnded(now: Long): Act {
        val pendingLock = lockOnDefer
        lockOnDefer = false
        // While disarmed, a pending lock turns into pendingScreen so the next arm replays it.
        if (!armed) { if (pendingLock) pendingScreen = true; return NONE }
        if (pendingLock) return lock(now, "deferred")
        return if (bgOn && stopped && deadline > 0) {
            if (now >= deadline) lock(now, "bg") else Act(Kind.SCHEDULE, deadline - now)
        } else NONE
    }

    // cancel wakes unless a defer still needs one
    private fun idle(now: Long): Act {
        if (deferOn(now)) return Act(Kind.SCHEDULE, nextCap(now) - now)
        return CANCEL
    }
    private fun deferOn(now: Long): Boolean {
        // Each call drops defers whose cap has passed, so every deferOn check also prunes the map;
        // call order changes state.
        defers.values.removeAll { it.cap <= now }
        return defers.isNotEmpty()
    }
    /**
     * With no defers this returns now, so the scheduled delay is 0.
     */
    private fun nextCap(now: Long) = defers.values.minOfOrNull { it.cap } ?: now
    private fun lock(now: Long, why: String): Act {
        lockSentAt = now; lockDoc = armedDoc
        lockAcked = false; lockDeadline = now + ACK_FIRST
        return Act(Kind.LOCK_NOW, ACK_FIRST, why)
    }

    companion object {
        const val GRACE_MS = 10_000L
        // time allowed for the lock to be acknowledged
        const val ACK_FIRST = 3_000L
        // fallback deadline after an ack, counted from the lock send
        const val ACK_CAP = 15_000L
        // upper bound of each defer reason
        val DEFER_CAP = mapOf(
            "call" to 4 * 60 * 60 * 1000L,
            "import" to 30 * 60 * 1000L,
            "export" to 30 * 60 * 1000L,
            "keyswap" to 30_000L,
        )
        private val NONE = Act(Kind.NONE)
        private val CANCEL = Act(Kind.CANCEL)
        // a hold covers a stop only within this long of being set
        const val HOLD_WINDOW = 2_000L
        // longest hold
        const val HOLD_MAX = 180_000L
        // hold limit for a stop out of the foreground
        const val HOLD_NOFG = 60_000L
    }
}
