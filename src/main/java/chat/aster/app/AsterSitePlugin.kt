/*
 * Lets JS open a site in EphSiteActivity after checking every argument through EphSitePolicy in a
 * fixed order, rejecting with a short code on the first failure. The validated values are stashed
 * in EphSiteService, and only the returned token travels in the intent.
 */
package chat.aster.app

import android.content.Intent
import android.util.Base64

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AsterSite")
class AsterSitePlugin : Plugin() {
    @PluginMethod
    fun open(call: PluginCall) {
        if (!EphSiteActivity.supported()) { call.reject("unsupported"); return }
        val ticket = call.getString("ticket") ?: ""
        if (EphSitePolicy.meta(ticket) == null) { call.reject("ticket"); return }
        val host = call.getString("host")
        // Host, avoid-list and owner failures reject with the same "ticket" code as a bad ticket.
        if (!EphSitePolicy.nameHost(host)) { call.reject("ticket"); return }
        // Returns null both for a missing key and for text that is not valid Base64.
        val b64: (String) -> ByteArray? = { k ->
            try { call.getString(k)?.let { Base64.decode(it, Base64.DEFAULT) } } catch (e: Throwable) { null }
        }
        // If either v2 option is present, the pin comes from v2Blob over both decoded values, and
        // null rejects; otherwise a missing or undecodable "pin" becomes an empty array, rejected
        // just below.
        val pin: ByteArray = if (call.hasOption("genesis2") || call.hasOption("dir2")) {
            EphSitePolicy.v2Blob(b64("genesis2"), b64("dir2")) ?: run { call.reject("pin"); return }
        } else {
            b64("pin") ?: ByteArray(0)
        }
        if (pin.isEmpty()) { call.reject("pin"); return }
        val avoid: List<String>? = try { call.getArray("avoid")?.toList<String>() } catch (e: Throwable) { null }
        if (!EphSitePolicy.avoidOk(avoid)) { call.reject("ticket"); return }
        val pk = call.getString("owner")
        if (!EphSitePolicy.ownerOk(pk)) { call.reject("ticket"); return }
        val token = EphSiteService.stash(ticket, host!!, pin, avoid!!, pk!!)
        val act = activity ?: run { call.reject("unsupported"); return }
        act.runOnUiThread {
            try {
                act.startActivity(
                    Intent(act, EphSiteActivity::class.java).putExtra(EphSiteActivity.EXTRA_TOKEN, token)
                )
                // The call resolves only after startActivity returns without throwing on the UI
                // thread.
                call.resolve(JSObject().put("opened", true))
            } catch (t: Throwable) {
                call.reject("unsupported")
            }
        }
    }
}
