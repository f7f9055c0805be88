package chat.aster.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates in its page: the bridge's answers and events arrive that way. WebViews load
 *  their pages and run scripts through the device's WebView stand-in, [SupportLibReflectionUtil]. */
@Implements(WebView::class)
open class RecordingWebView : ShadowWebView() {
    @RealObject lateinit var real: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        if (real.context is MainActivity) synchronized(AppHost.evaluated) { AppHost.evaluated.add(script) }
        if (!SupportLibReflectionUtil.evaluate(real, script, callback)) super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        SupportLibReflectionUtil.load(real, url)
    }

    @Implementation
    override fun destroy() { SupportLibReflectionUtil.destroyed(real); super.destroy() }

    companion object {
        /** The device's WebView classes, where androidx.webkit looks for its glue. */
        @JvmStatic @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader
    }
}

/**
 * Runs the app as its host does: starts MainActivity under Robolectric and plays the page's part, posting each
 * plugin call through Capacitor's bridge as the page's JavaScript would, and reading the answers it sends back.
 */
class AppHost {
    var controller = Robolectric.buildActivity(MainActivity::class.java)
        private set
    val activity: MainActivity get() = controller.get()
    private var seq = 0

    fun start(): AppHost {
        // a fresh process: no page holds the network channel yet (Robolectric keeps statics between tests)
        AsterNetPlugin.active = false
        AndroidKeyStoreProvider.install()
        deviceMemory()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        // The OS creates a bound service on the first bindService and hands its binder to the caller.
        val site = Robolectric.buildService(EphSiteService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, EphSiteService::class.java),
            ComponentName(app, EphSiteService::class.java), site.onBind(null))
        online(ConnectivityManager.TYPE_WIFI)
        controller.setup()
        // the page's first call comes a moment after the start, as on a device that has been up a while
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        return this
    }

    /** The device's memory as ActivityManager reports it: this machine's, low under the kernel's min_free_kbytes. */
    private fun deviceMemory() {
        val kb = File("/proc/meminfo").readLines().associate { it.substringBefore(':') to it.split(Regex("\\s+"))[1].toLong() }
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = kb.getValue("MemTotal") shl 10
            availMem = kb.getValue("MemAvailable") shl 10
            threshold = File("/proc/sys/vm/min_free_kbytes").readText().trim().toLong() shl 10
            lowMemory = availMem < threshold
        })
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Posts `plugin.method(options)` and returns the answer, with the events sent to listeners meanwhile. */
    fun call(plugin: String, method: String, options: String = "{}", timeoutMs: Long = 30_000): Answer {
        val id = "c${++seq}"
        val msg = JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", JSONObject(options)).put("type", "message")
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
        val shown = ShadowBiometricPrompt.getCurrentPrompt()
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, msg.toString())
        return await(id, method == "addListener", shown, timeoutMs)
    }

    /** The answer to a call that was left [Answer.waiting] on the user, once the user has dealt with the prompt. */
    fun answer(waiting: Answer): Answer = await(waiting.waiting, false, ShadowBiometricPrompt.getCurrentPrompt(), 30_000)

    private fun await(id: String, listener: Boolean, shown: Any?, timeoutMs: Long): Answer {
        val events = mutableListOf<JSONObject>()
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            val batch = drain()
            for ((k, r) in batch.withIndex()) {
                // events that came with the answer are kept too
                if (r.optString("callbackId") == id) return Answer(r, events + batch.drop(k + 1) + drainEvents())
                events.add(r)
            }
            if (listener) return Answer(JSONObject().put("success", true).put("data", JSONObject()), events)
            // the app asks the user first: the call answers once the prompt is passed or cancelled
            if (ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it !== shown }) return Answer(JSONObject().put("waiting", id), events)
            Thread.sleep(10)
        }
        return Answer(JSONObject().put("success", false).put("error", JSONObject().put("message", "no answer in time")), events)
    }

    fun drainEvents(): List<JSONObject> { idle(); return drain() }

    private fun drain(): List<JSONObject> {
        val scripts = synchronized(evaluated) { evaluated.toList().also { evaluated.clear() } }
        synchronized(page) { page += scripts.filterNot { it.startsWith(PREFIX) } }
        return scripts.filter { it.startsWith(PREFIX) }.map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }
    }

    /** The user passes ([ok]) or cancels the biometric prompt that is showing; false when none is. */
    fun auth(ok: Boolean): Boolean {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) return false
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle()
        return true
    }

    /** The user leaves with Back and opens the app again from the launcher; the process lives on. */
    fun relaunch() {
        activity.finish(); controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    /** The device's part: the activity stops (the app goes to the background) or starts again, the screen goes off. */
    fun background() { controller.pause().stop(); idle() }
    fun foreground() { power().setIsInteractive(true); controller.restart().resume(); idle() }
    fun screenOff() { power().setIsInteractive(false); activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle() }
    private fun power() = shadowOf(activity.getSystemService(PowerManager::class.java))

    /** The device enters or leaves Doze. */
    fun doze(on: Boolean) { power().setIsDeviceIdleMode(on); activity.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)); idle() }

    /** The user sets the system font size: a configuration change the activity handles itself. */
    fun fontScale(scale: Float) {
        RuntimeEnvironment.setFontScale(scale)
        controller.configurationChange(Configuration(activity.resources.configuration).apply { fontScale = scale }); idle()
    }

    /** The device is on a network of [type] (Wi-Fi or mobile data), its default, with INTERNET and VALIDATED. */
    private fun online(type: Int): Network {
        val cm = cm()
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { c ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(c).addCapability(it) }
        })
        return cm.activeNetwork!!
    }

    private fun cm() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

    /** The device moves to its other network: the default one is lost and the new one comes up. */
    fun switchNetwork() {
        val cm = cm()
        val old = cm.activeNetwork!!
        val now = online(if (cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(old); it.onAvailable(now); it.onCapabilitiesChanged(now, cm.getNetworkCapabilities(now)!!) }
        idle()
    }

    class Answer(val result: JSONObject, val events: List<JSONObject>) {
        val ok get() = result.optBoolean("success")
        val data: JSONObject get() = result.optJSONObject("data") ?: JSONObject()
        val error: String get() = result.optJSONObject("error")?.optString("message") ?: ""
        val code: String get() = result.optJSONObject("error")?.optString("code") ?: ""
        val waiting: String get() = result.optString("waiting")
        override fun toString() = if (waiting.isNotEmpty()) "waiting for the user: the app shows a prompt" else if (ok) "resolve ${data}" else "reject ${error}" + if (code.isEmpty()) "" else " (code $code)"
    }

    /** Launches the activities and services the app asked to start since the last look, each as the OS would. */
    fun launchStarted(): List<Any> {
        val out = mutableListOf<Any>()
        val pm = RuntimeEnvironment.getApplication().packageManager
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedActivity ?: break
            val cls = i.component?.className?.let { Class.forName(it) } ?: run { out.add(i); null } ?: continue
            @Suppress("UNCHECKED_CAST")
            out.add(inProcess(pm.getActivityInfo(i.component!!, 0).processName) {
                Robolectric.buildActivity(cls as Class<Activity>, i).setup().also { controllers[it.get()] = it }.get()
            })
        }
        while (true) {
            val i = app.nextStartedService ?: break
            val cls = i.component?.className?.let { Class.forName(it) } ?: continue
            @Suppress("UNCHECKED_CAST")
            out.add(inProcess(pm.getServiceInfo(i.component!!, 0).processName) { Robolectric.buildService(cls as Class<Service>, i).create().startCommand(0, 1).get() })
        }
        idle()
        settle(out.filterIsInstance<Activity>())
        return out
    }

    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<Activity>>()

    /** Runs the main looper, its clock kept with the wall clock, until what [shown] show has stayed the same for
     *  three seconds (at most [maxMs]): work on other threads hands its results back through the looper. */
    fun settle(shown: List<Activity>, maxMs: Long = 20_000) {
        if (shown.isEmpty()) return
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMs
        var text = ""; var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < 3000) {
            Thread.sleep(20); looper.idleFor(java.time.Duration.ofMillis(20))
            // The OS ends a finishing window.
            for (a in shown) if (a.isFinishing && !a.isDestroyed) controllers.remove(a)?.pause()?.stop()?.destroy()
            val now = shown.joinToString("\n") { visibleText(it) }
            if (now != text) { text = now; since = System.currentTimeMillis() }
        }
    }

    companion object {
        const val PREFIX = "window.Capacitor.fromNative("
        /** The scripts the app ran in its page other than the bridge's answers, since the last look. */
        val page = mutableListOf<String>()

        /** Runs [f] as the OS runs a component in its own process [name]: that process name, looked up afresh. */
        fun <T> inProcess(name: String, f: () -> T): T {
            fun be(n: String) {
                ShadowApplication.setProcessName(n)
                EphProc::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
            }
            be(name)
            try { return f() } finally { be(RuntimeEnvironment.getApplication().packageName) }
        }
        val evaluated = mutableListOf<String>()

        /** The text a person sees in an activity's window. */
        fun visibleText(a: Activity): String {
            val sb = StringBuilder()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotEmpty()) sb.append(v.text).append('\n')
                (v as? WebView)?.let { SupportLibReflectionUtil.pages[it] }?.let { sb.append(it.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()).append('\n') }
                if (v is ViewGroup) for (k in 0 until v.childCount) walk(v.getChildAt(k))
            }
            walk(a.window.decorView)
            return sb.toString().trim()
        }
    }
}
