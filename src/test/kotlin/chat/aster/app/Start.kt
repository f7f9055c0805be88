package chat.aster.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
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
import org.chromium.support_lib_glue.DeviceServiceWorkers

/** The start: `./start 'Plugin.method {json}' ...` runs the app under Robolectric and plays the page's calls. */
fun main(args: Array<String>) {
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
        for (k in 0 until args.length()) {
            val line = args.getString(k).trim()
            val (target, opts) = line.split(Regex("\\s+"), 2).let { it[0] to (it.getOrNull(1) ?: "{}") }
            val (plugin, method) = target.split('.', limit = 2).let { it[0] to it[1] }
            if (plugin == "Relay" || plugin == "App") { println("> $line\n  " + local(host, method, JSONObject(opts))); report(host); continue }
            val ans = host.call(plugin, method, opts)
            println("> $line")
            ans.events.forEach { println("  event ${it.optJSONObject("data") ?: it}") }
            println("  $ans")
            report(host)
        }
    }

    private var relay: MailRelay? = null
    private val shown = HashMap<NotifSlot, Notification>()

    /** Lines the page does not send: the mail relay stand-in, the app going to the background, time passing. */
    private fun local(host: AppHost, method: String, o: JSONObject): String = when (method) {
        "start" -> MailRelay(NativeRelease.unhex(o.getString("key"))!!, o.optInt("port")).also { relay = it }
            .let { "relay listening on loopback port ${it.port}, key ${NativeRelease.hex(it.pub)}" }
        "hit" -> relay!!.hit(o.optInt("idx"), NativeRelease.unhex(o.getString("tail"))!!).also { pass(1500) }
            .let { "hit sent to $it session(s)" }
        "background" -> { host.controller.pause().stop(); host.idle(); "app in background" }
        "wait" -> { pass(o.optLong("ms")); "waited ${o.optLong("ms")} ms" }
        else -> "unknown line"
    }

    private fun pass(ms: Long) {
        for (t in 0 until ms step 100) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    private fun report(host: AppHost) {
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        for (slot in listOf(NotifSlot.MSG, NotifSlot.WALLET)) {
            val n = nm.getNotification(slot.tag, slot.id) ?: continue
            if (shown.put(slot, n) !== n) println("  notification ${slot.tag}/${slot.id}: " +
                "${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")}")
        }
        for (c in host.launchStarted()) when (c) {
            is Activity -> println("  opened ${c.javaClass.simpleName}:\n" + AppHost.visibleText(c).prependIndent("    "))
            is Intent -> println("  asked the OS for ${c.action} ${c.dataString ?: ""}")
            is Service -> println("  started ${c.javaClass.simpleName}" +
                (shadowOf(c).lastForegroundNotification?.extras?.getCharSequence("android.title")?.let { " (foreground: $it)" } ?: ""))
        }
    }

    companion object {
        val PLUGINS = listOf("AsterPower", "AsterLink", "AsterA11y", "AsterZk", "AsterSite", "AsterNet", "AsterVault", "AsterLock")
    }
}
