package chat.aster.app

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The page's network channel: frames of [NetFrames] in from the page, frames out as plugin events.
 * (Skeleton: the frame channel is brought in by issue 4.)
 */
@CapacitorPlugin(name = "AsterNet")
class AsterNetPlugin : Plugin() {
    companion object {
        /** True while a page holds the frame channel (after its HELLO). */
        @Volatile @JvmStatic var active = false

        @JvmStatic fun warmNode(ctx: android.content.Context) {}
        @JvmStatic fun onNodeStopped() {}
        @JvmStatic fun ephStreams(): Int = 0
        @JvmStatic fun statusText(): String = ""
        @JvmStatic fun nativeWsStage(): String = ""
    }

    // ── mail watch and notifications: the page's side of MailWatch and Notif, one method per call ──
    @com.getcapacitor.PluginMethod
    fun mailWatchSet(call: com.getcapacitor.PluginCall) {
        try {
            MailWatch.set(context, call.getObject("config")?.toString() ?: "{}", call.getBoolean("live", false)!!, call.getString("doc"))
            call.resolve()
        } catch (e: Exception) { call.reject(e.message ?: "bad_config", "bad_config") }
    }

    @com.getcapacitor.PluginMethod
    fun mailWatchPageGone(call: com.getcapacitor.PluginCall) { MailWatch.pageGone(context); call.resolve() }

    @com.getcapacitor.PluginMethod
    fun mailWatchState(call: com.getcapacitor.PluginCall) { call.resolve(com.getcapacitor.JSObject().put("state", MailWatch.state)) }

    @com.getcapacitor.PluginMethod
    fun mailWatchWipe(call: com.getcapacitor.PluginCall) { MailWatch.wipe(); call.resolve() }

    @com.getcapacitor.PluginMethod
    fun notifSchedule(call: com.getcapacitor.PluginCall) {
        Notif.schedule(context, call.getString("title"), call.getString("body"), call.getInt("delayMs", 0)!!)
        call.resolve()
    }

    @com.getcapacitor.PluginMethod
    fun notifScheduleWallet(call: com.getcapacitor.PluginCall) {
        Notif.scheduleWallet(context, call.getString("title"), call.getString("body"), call.getInt("delayMs", 0)!!)
        call.resolve()
    }
}
