/*
 * Answers the JS status call by converting PowerState.read for the plugin context to JSON; any
 * throwable becomes a rejection naming its exception class.
 */
package chat.aster.app

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Reports power and Doze state to JS.
@CapacitorPlugin(name = "AsterPower")
class AsterPowerPlugin : Plugin() {
    @PluginMethod
    fun status(call: PluginCall) {
        try { call.resolve(JSObject(PowerState.read(context).toJson())) }
        catch (t: Throwable) {
            call.reject("power: ${t.javaClass.simpleName}")
        }
    }
}
