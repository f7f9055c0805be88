package chat.aster.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Opens web links from the page in an external browser. URLs are checked by
 * WebUrlGate first, and repeated calls within a short window are rejected.
 */
@CapacitorPlugin(name = "AsterLink")
class AsterLinkPlugin : Plugin() {
    /**
     * elapsedRealtime of the last accepted open.
     */
    private var lastOpen = 0L

    @PluginMethod
    fun open(call: PluginCall) {
        val url = call.getString("url")
        // Bad URLs are rejected before the debounce, so they never consume the window.
        if (url == null || !WebUrlGate.ok(url)) { call.reject("bad_url"); return }
        // Debounce repeated opens. SystemClock, not wall clock.
        val now = SystemClock.elapsedRealtime()
        // The check and update happen together; rejected calls leave lastOpen unchanged. With
        // opens at 1000 and 1300 ms the second is rejected, and one at 1450 is accepted.
        synchronized(this) {
            if (now - lastOpen < 400) { call.reject("busy"); return }
            lastOpen = now
        }
        // ACTION_VIEW + BROWSABLE with no package set, so any browser can handle it.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: ActivityNotFoundException) {
            call.reject("no_browser")
        } catch (t: Throwable) {
            call.reject("open_fail")
        }
    }
}
