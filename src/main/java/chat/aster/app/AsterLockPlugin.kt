/*
 * Turns lifecycle, screen and timer events into LockPolicy calls and carries out each answer in
 * act: a pending tick or fallback runnable on the main handler, a page event, or a native store
 * lock. The same handler also serializes the page's plugin calls, so the policy is only ever
 * touched from the main thread and needs no locking of its own.
 */
package chat.aster.app

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The app lock: drives [LockPolicy] from the activity's stop/start, the screen going off and its own timers, and
 * carries out what it answers. A lock goes to the page as the event "lock" ({kind, why, ms}).
 */
@CapacitorPlugin(name = "AsterLock")
class AsterLockPlugin : Plugin() {
    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so setting
     * the clock can neither shorten nor stretch a grace period.
     */
    private val policy = LockPolicy { SystemClock.elapsedRealtime() }
    private val timer = Handler(Looper.getMainLooper())
    /**
     * Two distinct runnables, so removing one from the handler never cancels the other.
     */
    private val tick = Runnable { act(policy.onTimer()) }
    private val fallback = Runnable { act(policy.onFallback()) }
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { act(policy.onScreenOff()) }
    }

    override fun load() {
        val f = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // RECEIVER_NOT_EXPORTED exists from API 33; it keeps broadcasts sent by other apps out of
        // this receiver.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(screenOff, f, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(screenOff, f)
    }

    override fun handleOnDestroy() {
        // Unregistering a receiver that was never registered throws, and that case is ignored.
        try { context.unregisterReceiver(screenOff) } catch (_: Exception) {}
        // A null token drops every pending tick and fallback, and any page call still queued by
        // page.
        timer.removeCallbacksAndMessages(null)
    }

    // A stop counts as in the foreground while the process still ranks as foreground (a foreground service).
    override fun handleOnStop() {
        val p = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        // Lower importance numbers mean more important, so both the foreground and the
        // foreground-service ranks pass this test.
        act(policy.onStop(interactive(), p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE))
    }

    override fun handleOnStart() {
        // Without a KeyguardManager the keyguard is taken as unlocked.
        act(policy.onStart(interactive(), context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: false))
    }

    private fun interactive() = context.getSystemService(PowerManager::class.java)?.isInteractive ?: true

    // Runs on the main thread, as do the hooks, the receiver and the timers; the page's calls are posted to it.
    private fun act(a: LockPolicy.Act) {
        when (a.kind) {
            LockPolicy.Kind.NONE -> {}
            // Replacing rather than adding keeps at most one tick pending.
            LockPolicy.Kind.SCHEDULE -> { timer.removeCallbacks(tick); timer.postDelayed(tick, a.ms) }
            LockPolicy.Kind.CANCEL -> timer.removeCallbacks(tick)
            // After telling the page, the fallback is rearmed a.ms later; when it fires,
            // onFallback's answer comes back through act.
            LockPolicy.Kind.LOCK_NOW -> { tell(a); timer.removeCallbacks(fallback); timer.postDelayed(fallback, a.ms) }
            LockPolicy.Kind.FALLBACK -> { timer.removeCallbacks(fallback); timer.postDelayed(fallback, a.ms) }
            LockPolicy.Kind.FORCE -> { YggStore.lock(); tell(a) }
        }
    }

    private fun tell(a: LockPolicy.Act) =
        notifyListeners("lock", JSObject().put("kind", a.kind.name).put("why", a.why).put("ms", a.ms))

    private fun page(call: PluginCall, step: () -> Any) {
        // The step runs on the main handler; an Act is carried out before resolving, a Boolean
        // resolves as {kept}, and anything else resolves empty.
        timer.post {
            when (val r = step()) {
                is LockPolicy.Act -> { act(r); call.resolve() }
                is Boolean -> call.resolve(JSObject().put("kept", r))
                else -> call.resolve()
            }
        }
    }

    @PluginMethod
    fun setArmed(call: PluginCall) = page(call) {
        val on = call.getBoolean("on", false)!!
        val doc = call.getString("doc")
        // Grace falls back to LockPolicy.GRACE_MS when absent, and MailWatch hears of a disarm
        // only after the policy has taken it.
        policy.setArmed(on, call.data.optLong("grace", LockPolicy.GRACE_MS), interactive(), doc)
            .also { if (!on) MailWatch.onDisarm(context, doc) }
    }

    @PluginMethod fun ack(call: PluginCall) = page(call) { policy.ack() }
    @PluginMethod fun keep(call: PluginCall) = page(call) { policy.keep(call.getString("doc")) }
    @PluginMethod
    fun defer(call: PluginCall) = page(call) {
        policy.defer(call.getString("why", "")!!, call.getBoolean("on", false)!!, call.getString("doc"))
    }
    /**
     * optLong yields 0 when ms is absent.
     */
    @PluginMethod fun hold(call: PluginCall) = page(call) { policy.hold(call.data.optLong("ms")) }
    @PluginMethod fun picker(call: PluginCall) = page(call) { policy.picker(call.getBoolean("on", false)!!) }
}
