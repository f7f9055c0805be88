package org.chromium.support_lib_glue

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.reflect.InvocationHandler
import java.net.InetSocketAddress
import java.net.Socket
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's WebView (Android System WebView): the part androidx.webkit reaches by reflection (the glue
 * a current WebView ships) and the pages' loads and scripts. It offers what the site window needs (proxy override,
 * document-start scripts, profiles) and keeps it in memory: the process-wide proxy rules, the named profiles, each
 * WebView's profile and scripts. [load] plays a page load as the WebView's network stack does: the client's
 * interceptor answers the request (the app's page comes from Capacitor's local server that way), or it goes out
 * through the proxy override. There is no renderer: a page's bytes are kept in [pages] and its inline scripts run in
 * [Page], a script engine (Rhino) with the few window and document members pages use (localStorage among them, per
 * origin, in memory), one global per frame; the app's scripts run there too ([evaluate]). Compiled with the host.
 */
object SupportLibReflectionUtil {
    @Volatile var proxy: String? = null
    val profiles: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("Default") }
    val profileOf: MutableMap<WebView, String> = java.util.Collections.synchronizedMap(WeakHashMap())
    val scriptsOf: MutableMap<WebView, MutableList<String>> = java.util.Collections.synchronizedMap(WeakHashMap())
    /** The last page each WebView received, as bytes its renderer would show. */
    val pages: MutableMap<WebView, String> = java.util.Collections.synchronizedMap(WeakHashMap())
    private val main = Handler(Looper.getMainLooper())
    private val tops: MutableMap<WebView, Page> = java.util.Collections.synchronizedMap(WeakHashMap())
    /** Scripts the app ran while a WebView's page was still loading: they run in the page once it is up. */
    private val waiting: MutableMap<WebView, MutableList<() -> Unit>> = java.util.Collections.synchronizedMap(WeakHashMap())
    private val storage = ConcurrentHashMap<String, MutableMap<String, String>>()

    private fun h(f: (String, Array<Any?>) -> Any?) = InvocationHandler { _, m, a -> f(m.name, a ?: arrayOf()) }

    @JvmStatic fun createWebViewProviderFactory(): InvocationHandler = h { m, a ->
        when (m) {
            "getSupportedFeatures" -> arrayOf("PROXY_OVERRIDE:3", "DOCUMENT_START_SCRIPT:1", "MULTI_PROFILE", "MULTI_PROCESS_QUERY")
            "getStatics" -> h { op, _ -> if (op == "isMultiProcessEnabled") true else null }
            "createWebView" -> webView(a[0] as WebView)
            "getProxyController" -> h { op, b ->
                @Suppress("UNCHECKED_CAST")
                proxy = if (op == "setProxyOverride") (b[0] as Array<Array<String>>).firstOrNull()?.getOrNull(1) else null
                (b.first { it is Executor } as Executor).execute(b.first { it is Runnable } as Runnable)
            }
            "getProfileStore" -> h { op, b ->
                val name = b.getOrNull(0) as String?
                when (op) {
                    "getOrCreateProfile" -> { profiles.add(name!!); profile(name) }
                    "getProfile" -> if (name in profiles) profile(name!!) else null
                    "getAllProfileNames" -> profiles.toList()
                    "deleteProfile" -> {
                        check(name != "Default" && name !in profileOf.values) { "profile in use" }
                        profiles.remove(name)
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun profile(name: String): InvocationHandler = h { m, _ ->
        when (m) {
            "getName" -> name
            "getCookieManager" -> CookieManager.getInstance()
            "getWebStorage" -> object : WebStorage() {}
            "getServiceWorkerController" -> Workers()
            else -> null
        }
    }

    private fun webView(w: WebView): InvocationHandler = h { m, b ->
        when (m) {
            "setProfile" -> { profiles.add(b[0] as String); profileOf[w] = b[0] as String }
            "getProfile" -> profile(profileOf[w] ?: "Default")
            "addDocumentStartJavaScript" -> {
                val list = scriptsOf.getOrPut(w) { mutableListOf() }.apply { add(b[0] as String) }
                h { _, _ -> list.remove(b[0]) }
            }
            "getWebViewClient" -> shadowOf(w).webViewClient
            "getWebChromeClient" -> shadowOf(w).webChromeClient
            else -> null
        }
    }

    /** A destroyed WebView lets go of its profile. */
    fun destroyed(w: WebView) { profileOf.remove(w); scriptsOf.remove(w); tops.remove(w); waiting.remove(w) }

    /** Runs [script] in [w]'s page, answering as WebView does (JSON, "null" for nothing); false without a page. */
    fun evaluate(w: WebView, script: String, cb: android.webkit.ValueCallback<String>?): Boolean {
        val page = tops[w]
        waiting[w]?.let { if (page == null) { it.add { evaluate(w, script, cb) }; return true } }
        if (page == null && w !in profileOf) return false
        // a script that throws answers null, as in the device's WebView
        val v = page?.let { runCatching { it.eval(script) }.getOrNull() } ?: "null"
        main.post { cb?.onReceiveValue(v) }
        return true
    }

    private fun request(url: String, main: Boolean, w: WebView) = object : WebResourceRequest {
        // the network stack asks for a canonical URL: "https://host" as "https://host/"
        override fun getUrl(): Uri = Uri.parse(url).let { if (it.path.isNullOrEmpty()) it.buildUpon().path("/").build() else it }
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html", "User-Agent" to w.settings.userAgentString)
    }

    /** One page's frames, each a script global with what the engine offers (the members below) and the
     *  document-start scripts run first; frames' pages come through the WebView's interceptor. */
    class Page(private val w: WebView, private val url: String, private val client: WebViewClient) {
        lateinit var top: Scriptable

        private fun <T> js(f: (Context) -> T): T {
            val c = Context.enter()
            try { c.optimizationLevel = -1; c.languageVersion = Context.VERSION_ES6; return f(c) } finally { Context.exit() }
        }

        fun window(parent: Scriptable?, at: String, html: String): Scriptable = js { c ->
            val g = c.initStandardObjects()
            ScriptableObject.putProperty(g, "__parent", parent)
            ScriptableObject.putProperty(g, "__path", Uri.parse(at).path ?: "/")
            ScriptableObject.putProperty(g, "__origin", if (parent != null && at == "about:srcdoc") ScriptableObject.getProperty(parent, "__origin")
                else Uri.parse(at).let { "${it.scheme}://${it.authority}" })
            ScriptableObject.putProperty(g, "__host", Context.javaToJS(this, g))
            c.evaluateString(g, BOOT, "boot", 1, null)
            scriptsOf[w]?.toList()?.forEach { runCatching { c.evaluateString(g, it, "start", 1, null) } }
            run(g, html)
            g
        }

        /** The origin's localStorage, empty at first. */
        fun storage(origin: String): MutableMap<String, String> = SupportLibReflectionUtil.storage.getOrPut(origin) { ConcurrentHashMap() }

        fun run(g: Scriptable, html: String) = js { c ->
            Regex("<script>([\\s\\S]*?)</script>").findAll(html).forEach { runCatching { c.evaluateString(g, it.groupValues[1], url, 1, null) } }
        }

        /** A child frame of [parent]: [srcdoc] inline, else [src] loaded through the interceptor. */
        fun frame(parent: Scriptable, src: String, srcdoc: String): Scriptable {
            if (src.isEmpty()) return window(parent, "about:srcdoc", srcdoc)
            val at = if (src.startsWith("/")) Uri.parse(url).let { "${it.scheme}://${it.authority}$src" } else src
            val r = runCatching { client.shouldInterceptRequest(w, request(at, false, w)) }.getOrNull()
            return window(parent, at, r?.data?.use { String(it.readBytes()) } ?: "")
        }

        fun drain() { js { c -> c.evaluateString(top, "while(__q.length)__q.shift()()", "queue", 1, null) } }

        fun eval(script: String): String = js { c ->
            ScriptableObject.putProperty(top, "__src", script)
            val v = c.evaluateString(top, "(function(){var r=eval(__src);return r===undefined?'null':JSON.stringify(r)})()", "eval", 1, null)
            drain(); Context.toString(v)
        }
    }

    private const val BOOT = """(function(w){
var p=w.__parent;w.window=w;w.self=w;w.parent=p||w;w.frames=[];w.location={pathname:w.__path};
var q=w.__q=p?p.__q:[];var ls=[];var st=w.__host.storage(w.__origin);
w.localStorage={getItem:function(k){var v=st.get(String(k));return v==null?null:String(v)},setItem:function(k,v){st.put(String(k),String(v))},
removeItem:function(k){st.remove(String(k))},clear:function(){st.clear()}};
['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel','RTCIceTransport','RTCRtpSender','WebTransport','WebSocket','SharedWorker'].forEach(function(k){w[k]=function(){}});
var np={};['mediaDevices','geolocation','usb','serial','credentials','sendBeacon','serviceWorker'].forEach(function(k){np[k]={}});w.navigator=Object.create(np);
w.addEventListener=function(t,f){if(t=='message')ls.push(f)};
w.postMessage=function(d){q.push(function(){ls.forEach(function(f){f({data:d})})})};
w.setTimeout=function(f){q.push(f)};
['HTMLIFrameElement','HTMLFrameElement','HTMLObjectElement'].forEach(function(c){var F=w[c]=function(){};
Object.defineProperty(F.prototype,'contentWindow',{get:function(){return this.__win||null},configurable:true,enumerable:true});
Object.defineProperty(F.prototype,'contentDocument',{get:function(){return this.__win?this.__win.document:null},configurable:true,enumerable:true});
F.prototype.setAttribute=function(k,v){this[k]=v}});
var d=w.document={defaultView:w,open:function(){},close:function(){},write:function(s){w.__host.run(w,s)},
createElement:function(t){var e=t.toLowerCase()=='iframe'?new w.HTMLIFrameElement():{};e.tagName=t.toUpperCase();return e}};
d.body={appendChild:function(e){if(e instanceof w.HTMLIFrameElement){e.__win=w.__host.frame(w,e.src||'',e.srcdoc||'');w.frames.push(e.__win)}return e}};
})(this)"""

    /** One main-frame GET of [url] in [w], off the main thread as the network stack runs; the client hears the
     *  outcome on the main thread. */
    fun load(w: WebView, url: String) {
        val client: WebViewClient = shadowOf(w).webViewClient ?: return
        val req = request(url, true, w)
        waiting.getOrPut(w) { mutableListOf() }
        Thread {
            val r = runCatching { client.shouldInterceptRequest(w, req) }.getOrNull()
            if (r != null) {
                val body = r.data?.use { String(it.readBytes()) } ?: ""
                pages[w] = body
                main.post {
                    tops[w] = Page(w, url, client).apply { top = window(null, url, body); drain() }
                    waiting.remove(w)?.forEach { it() }
                    if (r.statusCode >= 400) client.onReceivedHttpError(w, req, r)
                    client.onPageFinished(w, url)
                }
                return@Thread
            }
            // Not intercepted: out through the proxy override, the only route this WebView has.
            val via = proxy?.substringAfter("://")
            val reached = via != null && runCatching {
                Socket().use { it.connect(InetSocketAddress(via.substringBeforeLast(':'), via.substringAfterLast(':').toInt()), 2000) }
            }.isSuccess
            main.post {
                waiting.remove(w)?.forEach { it() }
                if (via != null && !reached) client.onReceivedError(w, req, object : WebResourceError() {
                    override fun getErrorCode() = WebViewClient.ERROR_PROXY_AUTHENTICATION
                    override fun getDescription() = "net::ERR_PROXY_CONNECTION_FAILED"
                })
                client.onPageFinished(w, url)
            }
        }.start()
    }

    class Workers : ServiceWorkerController() {
        private val settings = object : ServiceWorkerWebSettings() {
            var cache = 0; var content = true; var file = false; var block = false
            override fun setCacheMode(mode: Int) { cache = mode }
            override fun getCacheMode() = cache
            override fun setAllowContentAccess(allow: Boolean) { content = allow }
            override fun getAllowContentAccess() = content
            override fun setAllowFileAccess(allow: Boolean) { file = allow }
            override fun getAllowFileAccess() = file
            override fun setBlockNetworkLoads(flag: Boolean) { block = flag }
            override fun getBlockNetworkLoads() = block
        }
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = settings
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
}

/** The framework's ServiceWorkerController, which the WebView provider serves on a device. */
@Implements(ServiceWorkerController::class)
class DeviceServiceWorkers {
    companion object {
        private val instance by lazy { SupportLibReflectionUtil.Workers() }
        @JvmStatic @Implementation fun getInstance(): ServiceWorkerController = instance
    }
}
