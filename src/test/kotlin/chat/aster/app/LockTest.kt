/*
 * Scripts the AsterLock plugin through lifecycle steps, main-looper time and plugin calls, and
 * records every lock event it emits as "kind why". The host is created lazily on first use and
 * subscribes to "lock" events at creation, so all locks calls in one test share its armed state
 * and timers. The last test drives LockPolicy directly with a fake clock to check the arithmetic
 * of its hold and defer caps.
 */
package chat.aster.app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LockTest {
    /**
     * Created once per test instance, so the second locks call in a test continues from the state
     * the first one left.
     */
    private val host by lazy { AppHost().start().also { it.call("AsterLock", "addListener", """{"eventName":"lock"}""") } }

    private fun locks(vararg steps: String): List<String> {
        val out = mutableListOf<String>()
        for (s in steps) {
            // Each step is a word optionally followed by JSON options, and "{}" is used when a
            // step has none.
            val (m, o) = s.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "{}" } }
            // The four driver words give a non-null result, so the events they cause are drained.
            // Any other word becomes an AsterLock call whose answer carries its events, and a keep
            // call also records its kept flag.
            val evs = when (m) {
                "stop" -> host.background()
                "start" -> host.foreground()
                "screen-off" -> host.screenOff()
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(o.toLong()))
                else -> null
            }?.let { host.drainEvents() }
                ?: host.call("AsterLock", m, o).also { a -> if (m == "keep") out.add("kept=" + a.data.getBoolean("kept")) }.events
            evs.mapNotNull { it.optJSONObject("data") }.forEach { out.add(it.getString("kind") + " " + it.getString("why")) }
        }
        return out
    }

    /**
     * Restarting 1500 ms into the 2000 ms grace cancels the lock. A later stop locks only once the
     * full 2000 ms has passed: 1999 ms is not enough, and one more ms is.
     */
    @Test fun graceRunsOutAfterAStopUnlessStartedBefore() {
        assertEquals(listOf<String>(), locks("""setArmed {"on":true,"grace":2000,"doc":"a"}""", "stop", "wait 1500", "start", "wait 3000"))
        assertEquals(listOf("LOCK_NOW bg"), locks("stop", "wait 1999", "wait 1"))
    }

    /**
     * Turning the screen off while stopped locks at once, despite the 20 s grace.
     */
    @Test fun screenOffLocksAtOnce() =
        assertEquals(listOf("LOCK_NOW screen"), locks("""setArmed {"on":true,"grace":20000}""", "stop", "screen-off"))

    /**
     * The import defer holds the lock through a screen-off and 60 s. Ending it locks at once, and
     * 3 s without acknowledgement forces. A keyswap defer lasts at most 30 s, so 29999 ms passes
     * quietly and the next ms locks.
     */
    @Test fun deferHoldsTheLockUntilItEndsOrItsCapPasses() = assertEquals(
        listOf("LOCK_NOW deferred", "FORCE fallback", "LOCK_NOW deferred"),
        locks("""setArmed {"on":true,"grace":0}""", """defer {"why":"import","on":true}""", "screen-off", "wait 60000",
            """defer {"why":"import","on":false}""", "wait 3000",
            "start", """setArmed {"on":true,"grace":0}""", """defer {"why":"keyswap","on":true}""", "screen-off", "wait 29999", "wait 1"))

    /**
     * With no acknowledgement, LOCK_NOW turns into FORCE at exactly 3000 ms.
     */
    @Test fun unacknowledgedLockFallsBackToForce() =
        assertEquals(listOf("LOCK_NOW screen", "FORCE fallback"), locks("""setArmed {"on":true}""", "screen-off", "wait 2999", "wait 1"))

    /**
     * keep with a different doc returns kept=false and the force still follows. A matching doc
     * returns kept=true, and 20 s then passes with no force.
     */
    @Test fun keepWithAWrongDocDoesNotDisarm() = assertEquals(
        listOf("LOCK_NOW screen", "kept=false", "FORCE fallback", "LOCK_NOW screen", "kept=true"),
        locks("""setArmed {"on":true,"doc":"a"}""", "screen-off", """keep {"doc":"b"}""", "wait 3000",
            "start", """setArmed {"on":true,"doc":"a"}""", "screen-off", """keep {"doc":"a"}""", "wait 20000"))

    /** LockPolicy's caps: a hold lasts at most 180 s (60 s for a background stop) and covers one stop set within 2 s;
     *  each defer reason ends at its own cap. */
    @Test fun holdAndDeferCaps() {
        var now = 0L
        val p = LockPolicy { now }
        p.setArmed(true, 5_000, true, null)
        p.hold(999_999); now = 1_000
        // The hold started at 0 with a 180 s cap, so a stop at 1_000 schedules 180_000 − 1_000 =
        // 179_000.
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 179_000), p.onStop(true, true))
        p.onStart(true); p.hold(999_999); now = 2_000
        // With the second argument false the cap is 60 s, and the fresh hold at the time of the
        // stop leaves the full 60_000.
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 60_000), p.onStop(true, false))
        p.onStart(true); p.hold(999_999); now = 4_001
        // This stop comes 2_001 ms after the hold, outside the 2 s window, so the plain 5_000
        // grace applies.
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 5_000), p.onStop(true, true))
        p.onStart(true)
        // "nap" schedules nothing, while keyswap and export each schedule their 30_000 cap.
        assertEquals(LockPolicy.Act(LockPolicy.Kind.NONE), p.defer("nap", true))
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 30_000), p.defer("keyswap", true))
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 30_000), p.defer("export", true))
        assertEquals(LockPolicy.Act(LockPolicy.Kind.NONE), p.onScreenOff())
        now += 30_000
        // Once the 30 s caps run out, the timer schedules a further 1_770_000, bringing the total
        // to 1_800_000 since the defers began. When that time has also passed, the timer locks.
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 1_770_000), p.onTimer())
        now += 1_770_000
        assertEquals(LockPolicy.Kind.LOCK_NOW, p.onTimer().kind)
    }
}
