/*
 * Runs the app under Robolectric from the command line and replays lines of the form Plugin.method
 * {json}; main hands the arguments to StartRun through a system property and exits with the JUnit
 * result. StartRun.run starts an AppHost, then sends each line either to the page bridge through
 * AppHost.call or, for Relay and App lines, to local(), which acts out the device, the relay and
 * the user. After every line report() prints what changed: page output, a new prompt, new
 * notifications, and started activities, intents and services. Across lines, seen feeds $name
 * substitution, late holds answers still owed, shown and prompt keep repeats quiet, and top is
 * what screen() follows.
 */
package chat.aster.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.time.Duration
import mailrelay.MailRelay
import org.json.JSONObject
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.chromium.support_lib_glue.DeviceServiceWorkers

/** The start: `./start 'Plugin.method {json}' ...` runs the app under Robolectric and plays the page's calls. */
fun main(args: Array<String>) {
    // A system property is JVM-wide, so the test class, which JUnit constructs itself, can read
    // the lines as a JSON array.
    System.setProperty("aster.start", JSONArray(args.toList()).toString())
    val r = JUnitCore.runClasses(StartRun::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    System.exit(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DeviceServiceWorkers::class])
class StartRun {
    @Test fun run() {
        val host = AppHost().start()
        val a = host.activity
        println("started ${a.javaClass.simpleName}: page ${a.bridge.webView.url}")
        println("plugins: " + PLUGINS.filter { a.bridge.getPlugin(it) != null }.joinToString(" "))
        report(host)
        val args = JSONArray(System.getProperty("aster.start") ?: "[]")
        val seen = HashMap<String, String>()
        for (k in 0 until args.length()) {
            val line = args.getString(k).trim()
            // Splits at the first whitespace run, so App.wait {"ms":500} gives target App.wait and
            // options {"ms":500}, and a bare target gets {}.
            val (target, opts) = line.split(Regex("\\s+"), 2).let { it[0] to (it.getOrNull(1) ?: "{}") }
            val (plugin, method) = target.split('.', limit = 2).let { it[0] to it[1] }
            // Only the method name picks the local action, so Relay.wait and App.wait do the same;
            // the clipboard is read first so that screen() prints only what this line copied.
            if (plugin == "Relay" || plugin == "App") {
                val c = clip()
                println("> $line\n  " + local(host, method, JSONObject(opts)))
                host.drainEvents().forEach { show(it) }
                report(host); screen(c); continue
            }
            // `$name` in the options stands for that field of the last answer that had one
            val ans = host.call(plugin, method, Regex("\\$(\\w+)").replace(opts) { seen[it.groupValues[1]] ?: it.value })
            // Every key of this answer overwrites the earlier value and is stored as text, so
            // nested objects come back as JSON.
            ans.data.keys().forEach { seen[it] = ans.data.get(it).toString() }
            println("> $line")
            ans.events.forEach { show(it) }
            println("  $ans")
            if (ans.waiting.isNotEmpty()) late[ans.waiting] = line
            report(host)
        }
    }

    private var relay: MailRelay? = null
    /** Calls that wait on the user, by callback id: their answers come after a later line. */
    private val late = HashMap<String, String>()

    /**
     * An event carrying a kept callback id prints as the late answer to its line and drops the id;
     * anything else prints its data, or the whole event when it has none.
     */
    private fun show(r: JSONObject) = println(late.remove(r.optString("callbackId"))
        ?.let { "  answer to $it: ${AppHost.Answer(r, listOf())}" } ?: "  event ${r.optJSONObject("data") ?: r}")
    private val shown = HashMap<NotifSlot, Notification>()

    /** Lines the page does not send: the mail relay stand-in, the app going to the background and back, the screen
     *  going off, time passing, the device's settings, network and Doze, the user at a prompt or leaving and coming back. */
    private fun local(host: AppHost, method: String, o: JSONObject): String = when (method) {
        "start" -> MailRelay(NativeRelease.unhex(o.getString("key"))!!, o.optInt("port")).also { relay = it }
            .let { "relay listening on loopback port ${it.port}, key ${NativeRelease.hex(it.pub)}" }
        "hit" -> relay!!.hit(o.optInt("idx"), NativeRelease.unhex(o.getString("tail"))!!).also { pass(1500) }
            .let { "hit sent to $it session(s)" }
        "background" -> { host.background(); "app in background" }
        "foreground" -> { host.foreground(); "app in foreground" }
        "screenOff" -> { host.screenOff(); "screen off" }
        "lowMemory" -> { shadowOf(host.activity.getSystemService(android.app.ActivityManager::class.java)).setMemoryInfo(
            android.app.ActivityManager.MemoryInfo().apply { lowMemory = true; availMem = 64L shl 20 }); "the device reports low memory" }
        "wait" -> { pass(o.optLong("ms")); "waited ${o.optLong("ms")} ms" }
        "intent" -> { host.controller.newIntent(Intent(o.getString("action")).setClass(host.activity, MainActivity::class.java)); "intent to MainActivity" }
        "click" -> top?.let { findButton(it.window.decorView, o.getString("text")) }?.let { it.performClick(); host.idle(); "clicked" }
            ?: "no button \"${o.getString("text")}\""
        "fontScale" -> { host.fontScale(o.getDouble("scale").toFloat()); "system font size ${o.getDouble("scale")}" }
        "network" -> { host.switchNetwork(); "the device moved to another network" }
        "doze" -> { host.doze(o.getBoolean("on")); if (o.getBoolean("on")) "the device is in Doze" else "the device left Doze" }
        "auth" -> if (!host.auth(o.getBoolean("ok"))) "no prompt showing" else if (o.getBoolean("ok")) "prompt passed" else "prompt cancelled"
        "relaunch" -> { host.relaunch(); "MainActivity finished and launched again" }
        "relays" -> { YggRelays.save(host.activity, YggRelays.parse(o.getString("table"))); "relay table saved" }
        else -> "unknown line"
    }

    private var top: Activity? = null
    private var prompt: Any? = null
    private fun clip(): ClipData? = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip

    /** After a host line: the last opened activity's text, and what the line put on the clipboard. */
    private fun screen(before: ClipData?) {
        top?.let {
            if (it.isFinishing || it.isDestroyed) { println("  ${it.javaClass.simpleName} closed"); top = null }
            else println("  ${it.javaClass.simpleName} shows:\n" + AppHost.visibleText(it).prependIndent("    "))
        }
        clip()?.takeIf { it.getItemAt(0).text != before?.getItemAt(0)?.text }?.let {
            println("  clipboard (sensitive=${it.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE)}):\n" +
                it.getItemAt(0).text.toString().prependIndent("    "))
        }
    }

    private fun findButton(v: View, text: String): Button? =
        if (v is Button && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findButton(g.getChildAt(it), text) } }

    /**
     * Advances in 100 ms steps, each a real sleep so other threads can progress plus the same move
     * of the main looper clock; ms rounds up, so 150 gives two steps (200 ms) and 0 gives none.
     */
    private fun pass(ms: Long) {
        for (t in 0 until ms step 100) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    private fun report(host: AppHost) {
        // Lines are printed and cleared under the list's lock, so a line shows in one report only.
        synchronized(AppHost.page) { AppHost.page.forEach { println("  page: $it") }; AppHost.page.clear() }
        // A prompt prints only when it is a different object from the one seen at the last report.
        ShadowBiometricPrompt.getCurrentPrompt()?.takeIf { it !== prompt }?.let { println("  prompt showing: ${it.title} | ${it.subtitle}") }
        prompt = ShadowBiometricPrompt.getCurrentPrompt()
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        for (slot in listOf(NotifSlot.MSG, NotifSlot.WALLET)) {
            val n = nm.getNotification(slot.tag, slot.id) ?: continue
            // put returns the previous object, so a slot prints only when a different notification
            // object appears in it.
            if (shown.put(slot, n) !== n) println("  notification ${slot.tag}/${slot.id}: " +
                "${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")}")
        }
        for (c in host.launchStarted()) when (c) {
            is Activity -> { top = c; println("  opened ${c.javaClass.simpleName}:\n" + AppHost.visibleText(c).prependIndent("    ")) }
            is Intent -> println("  asked the OS for ${c.action} ${c.dataString ?: ""}")
            is Service -> println("  started ${c.javaClass.simpleName}" +
                (shadowOf(c).lastForegroundNotification?.extras?.getCharSequence("android.title")?.let { " (foreground: $it)" } ?: ""))
        }
    }

    companion object {
        val PLUGINS = listOf("AsterPower", "AsterLink", "AsterA11y", "AsterZk", "AsterSite", "AsterNet", "AsterVault", "AsterLock")
    }
}
