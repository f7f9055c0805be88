package chat.aster.app

import android.app.Activity
import android.app.Service
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.time.Duration
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start: `./start 'Plugin.method {json}' ...` runs the app under Robolectric and plays the page's calls. */
fun main(args: Array<String>) {
    System.setProperty("aster.start", JSONArray(args.toList()).toString())
    val r = JUnitCore.runClasses(StartRun::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    System.exit(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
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
            if (screen(host, target, opts, line)) continue
            val (plugin, method) = target.split('.', limit = 2).let { it[0] to it[1] }
            val ans = host.call(plugin, method, opts)
            println("> $line")
            ans.events.forEach { println("  event ${it.optJSONObject("data") ?: it}") }
            println("  $ans")
            report(host)
        }
    }

    private var top: Activity? = null

    /** Lines for the screens: `intent ACTION` (to MainActivity, as a launcher shortcut sends it), `wait SECONDS`
     *  (the app runs on), `click BUTTON TEXT` (on the last opened activity), `relay` (a relay stand-in, saved as the
     *  relay table's one entry); each then prints the last opened activity's text, and what it put on the clipboard. */
    private fun screen(host: AppHost, target: String, opts: String, line: String): Boolean {
        val cm = host.activity.getSystemService(ClipboardManager::class.java)!!
        val clip = cm.primaryClip?.getItemAt(0)?.text
        when (target) {
            "intent" -> host.controller.newIntent(Intent(opts).setClass(host.activity, MainActivity::class.java))
            "wait" -> repeat(opts.toInt() * 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
            "click" -> findButton(top!!.window.decorView, opts)!!.performClick()
            "relay" -> YggRelays.save(host.activity, YggRelays.parse("[200::1]:${WsRelay.start()}?key=${"ab".repeat(32)}&sni=relay.test"))
            else -> return false
        }
        println("> $line")
        report(host)
        top?.let { println("  ${it.javaClass.simpleName} shows:\n" + AppHost.visibleText(it).prependIndent("    ")) }
        cm.primaryClip?.takeIf { it.getItemAt(0).text != clip }?.let {
            println("  clipboard (sensitive=${it.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE)}):\n" +
                it.getItemAt(0).text.toString().prependIndent("    "))
        }
        return true
    }

    private fun findButton(v: View, text: String): Button? =
        if (v is Button && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findButton(g.getChildAt(it), text) } }

    private fun report(host: AppHost) {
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
