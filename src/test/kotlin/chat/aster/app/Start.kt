package chat.aster.app

import android.app.Activity
import android.app.Service
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
            val ans = host.call(plugin, method, opts)
            println("> $line")
            ans.events.forEach { println("  event ${it.optJSONObject("data") ?: it}") }
            println("  $ans")
            report(host)
        }
    }

    private fun report(host: AppHost) {
        for (c in host.launchStarted()) when (c) {
            is Activity -> println("  opened ${c.javaClass.simpleName}:\n" + AppHost.visibleText(c).prependIndent("    "))
            is Service -> println("  started ${c.javaClass.simpleName}" +
                (shadowOf(c).lastForegroundNotification?.extras?.getCharSequence("android.title")?.let { " (foreground: $it)" } ?: ""))
        }
    }

    companion object {
        val PLUGINS = listOf("AsterPower", "AsterLink", "AsterA11y", "AsterZk", "AsterSite", "AsterNet", "AsterVault", "AsterLock")
    }
}
