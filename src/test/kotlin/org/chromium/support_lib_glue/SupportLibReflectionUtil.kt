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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's WebView part that androidx.webkit reaches by reflection (the glue a current Android
 * System WebView ships). It offers what the site window needs (proxy override, document-start scripts, profiles) and
 * keeps it in memory: the process-wide proxy rules, the named profiles, each WebView's profile and scripts. [load]
 * plays a page load as the WebView's network stack does: the client's interceptor answers the request, or it goes out
 * through the proxy override. There is no renderer: a page's bytes are kept in [pages], its scripts do not run.
 */
object SupportLibReflectionUtil {
    @Volatile var proxy: String? = null
    val profiles: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("Default") }
    val profileOf: MutableMap<WebView, String> = java.util.Collections.synchronizedMap(WeakHashMap())
    val scriptsOf: MutableMap<WebView, MutableList<String>> = java.util.Collections.synchronizedMap(WeakHashMap())
    /** The last page each WebView received, as bytes its renderer would show. */
    val pages: MutableMap<WebView, String> = java.util.Collections.synchronizedMap(WeakHashMap())
    private val main = Handler(Looper.getMainLooper())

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
    fun destroyed(w: WebView) { profileOf.remove(w); scriptsOf.remove(w) }

    /** One main-frame GET of [url] in [w], off the main thread as the network stack runs; the client hears the
     *  outcome on the main thread. */
    fun load(w: WebView, url: String) {
        val client: WebViewClient = shadowOf(w).webViewClient ?: return
        val req = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Accept" to "text/html", "User-Agent" to w.settings.userAgentString)
        }
        Thread {
            val r = runCatching { client.shouldInterceptRequest(w, req) }.getOrNull()
            if (r != null) {
                pages[w] = r.data?.use { String(it.readBytes()) } ?: ""
                main.post {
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
