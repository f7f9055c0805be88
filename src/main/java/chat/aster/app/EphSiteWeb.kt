package chat.aster.app

import android.content.Context
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerClient
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ProfileStore
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.ServiceWorkerClientCompat
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

object EphSiteWeb {

    private const val POLL_MS = 100L

    // Names of the profiles loaded in this process; sweeps skip them.
    private val loaded = ConcurrentHashMap.newKeySet<String>()

    // Needs API 28+ plus proxy override, document-start scripts and
    // multiple profiles.
    fun supported() =
        Build.VERSION.SDK_INT >= 28 &&
            WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    // The proxy override is process-wide, Default included.
    fun prepareProcess(executor: Executor, ready: Runnable) {
        // Without proxy override this returns before anything is set, so cookies and service
        // workers are left as they are and ready never runs.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().apply {
            setAcceptCookie(false)
            removeAllCookies(null)
        }
        blockServiceWorkers()
        val proxy = ProxyConfig.Builder()
            .addProxyRule(EphSitePolicy.DEAD_PROXY) // a dead local port, so no request
                                         // that isn't intercepted gets out
            .removeImplicitRules()       // no implicit bypass for localhost
            .build()
        // ready runs on executor once the override is in place; pages loaded before then are not
        // routed through the dead port.
        ProxyController.getInstance().setProxyOverride(proxy, executor, ready)
    }

    // Binds the WebView to the named profile with cookies refused and
    // cleared and its service workers cut off from the network.
    fun useProfile(w: WebView, name: String) {
        // Marked before the profile is created or loaded.
        EphProc.markVisits(w.context)
        val p = ProfileStore.getInstance().getOrCreateProfile(name)
        loaded.add(name)
        p.cookieManager.apply {
            setAcceptCookie(false)
            removeAllCookies(null)
        }
        // Each profile has its own service worker controller, which the
        // app-wide settings in blockServiceWorkers do not reach.
        p.serviceWorkerController.also { sw ->
            sw.serviceWorkerWebSettings.apply {
                blockNetworkLoads = true
                allowFileAccess = false
                allowContentAccess = false
            }
            sw.setServiceWorkerClient(object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(request: WebResourceRequest) = blocked()
            })
        }
        WebViewCompat.setProfile(w, name)
    }

    // A snapshot of the profiles loaded in this process.
    fun loadedHere(): Set<String> = loaded.toSet()

    // Deletes every stale profile that this process has not loaded. Returns
    // whether no stale profile is left; only then are the visits unmarked.
    fun sweepProfiles(ctx: Context, rememberedIds: Set<String>, inUse: String?): Boolean {
        if (!supported()) return true
        val store = ProfileStore.getInstance()
        for (name in EphSitePolicy.staleProfiles(store.allProfileNames, rememberedIds, inUse)) {
            if (name !in loaded) dropProfile(name)
        }
        // Asked again with inUse as null, so the profile in use and any loaded stale profile the
        // loop skipped still count; one left means false.
        val complete = EphSitePolicy
            .staleProfiles(store.allProfileNames, rememberedIds, null).isEmpty()
        // Visits stay marked until a sweep finds no stale profile at all.
        if (complete) EphProc.unmarkVisits(ctx)
        return complete
    }

    // Returns whether the profile was deleted.
    fun dropProfile(name: String): Boolean = try {
        val store = ProfileStore.getInstance()
        // A loaded profile is only wiped, so this returns false and a sweep keeps reporting it as
        // left.
        if (name in loaded) {
            // A profile loaded in this process is not deleted; only its
            // storage and cookies are erased.
            store.getProfile(name)?.let { p ->
                p.webStorage.deleteAllData()
                p.cookieManager.removeAllCookies(null)
            }
            false
        } else {
            store.deleteProfile(name)
        }
    } catch (_: Throwable) {
        // Any failure reports the profile as not deleted.
        false
    }

    // The WebView's profile jar; the app-wide jar if that can't be read.
    private fun cookies(w: WebView): CookieManager = try {
        WebViewCompat.getProfile(w).cookieManager
    } catch (_: Throwable) {
        CookieManager.getInstance()
    }

    fun probe(
        ctx: Context,
        profile: String,
        urls: List<String>,
        timeoutMs: Long,
        done: (Boolean) -> Unit,
    ) {
        Probe(ctx, profile, urls, done).start(timeoutMs)
    }

    fun jsProbe(
        ctx: Context,
        profile: String,
        host: String,
        nonce: String,
        timeoutMs: Long,
        done: (Boolean) -> Unit,
    ) {
        JsProbe(ctx, profile, host, nonce, done).start(timeoutMs)
    }

    // App-wide service worker settings: no network, no file or content
    // access, and every worker request answered as blocked.
    private fun blockServiceWorkers() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) {
            val sw = ServiceWorkerControllerCompat.getInstance()
            val settings = sw.serviceWorkerWebSettings
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BLOCK_NETWORK_LOADS)) {
                settings.blockNetworkLoads = true
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_FILE_ACCESS)) {
                settings.allowFileAccess = false
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_CONTENT_ACCESS)) {
                settings.allowContentAccess = false
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)) {
                sw.setServiceWorkerClient(object : ServiceWorkerClientCompat() {
                    override fun shouldInterceptRequest(request: WebResourceRequest) = blocked()
                })
            }
        }
    }

    // Loads the probe page through the same configure() as real sites and
    // polls the page's verdict.
    private class JsProbe(
        ctx: Context,
        profile: String,
        private val host: String,
        nonce: String,
        private val done: (Boolean) -> Unit,
    ) {
        private val ui = Handler(Looper.getMainLooper())
        /**
         * WebView is built here, so probe and jsProbe must be called on the main thread.
         */
        private val w = WebView(ctx).also { useProfile(it, profile) }
        private val path = EphSitePolicy.probePath(nonce)
        private var over = false
        private val timeout = Runnable { end(false) }

        /**
         * end may be reached from the timeout, the poll and a gone render process; only the first
         * call counts.
         */
        private fun end(ok: Boolean) {
            if (over) return
            over = true
            ui.removeCallbacks(timeout)
            ui.removeCallbacks(poll)
            // Destroying is posted so it runs after the callback that called end has returned;
            // done is called before that.
            ui.post {
                try {
                    w.stopLoading(); w.destroy()
                } catch (_: Throwable) {
                }
            }
            done(ok)
        }

        // Asks again until the page has a verdict; only OK passes.
        private val poll: Runnable = object : Runnable {
            override fun run() {
                if (over) return
                w.evaluateJavascript("window.__asterProbe") { raw ->
                    val verdict = EphSitePolicy.probeVerdict(raw)
                    if (verdict == EphSitePolicy.Probe.LEAK ||
                        verdict == EphSitePolicy.Probe.BROKEN) {
                        Log.w("AsterSite", "js self-check $verdict: $raw")
                    }
                    if (verdict == null) {
                        // end may have run while the script was evaluated.
                        if (!over) ui.postDelayed(this, POLL_MS)
                    } else {
                        // LEAK and BROKEN are logged and fail; a null verdict means the page has
                        // not answered yet.
                        end(verdict == EphSitePolicy.Probe.OK)
                    }
                }
            }
        }

        // Serves the probe page and its frame; everything else is blocked.
        private fun answer(r: WebResourceRequest): WebResourceResponse {
            // Requests for any other host get 403.
            val target = EphSitePolicy.siteTarget(r.url.toString(), host) ?: return blocked()
            val page = when (target) {
                path -> EphSitePolicy.probePage()
                "$path?frame" -> EphSitePolicy.probeFramePage()
                else -> return blocked()
            }
            // no-store, so the probe page is never served from a cache.
            return WebResourceResponse(
                "text/html", "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(page.toByteArray())
            )
        }

        fun start(timeoutMs: Long) {
            // The same lockdown as a real site, with this probe's host fixed and answer as the
            // only source of responses.
            configure(w, { host }, ::answer) { end(false) }
            ui.postDelayed(timeout, timeoutMs)
            w.loadUrl("https://$host$path")
            // The first poll runs one interval after the load starts and repeats until a verdict
            // or the timeout.
            ui.postDelayed(poll, POLL_MS)
        }
    }

    // Loads each URL in turn with JS off; passes only if every main-frame
    // load fails with an error that probeHeld accepts.
    private class Probe(
        ctx: Context,
        profile: String,
        private val urls: List<String>,
        private val done: (Boolean) -> Unit,
    ) {
        private val ui = Handler(Looper.getMainLooper())
        private val w = WebView(ctx).also { useProfile(it, profile) }
        private var i = 0
        private var over = false
        private val timeout = Runnable { end(false) }

        // Only the main-frame load of the current URL counts.
        private fun current(r: WebResourceRequest): Boolean =
            r.isForMainFrame && r.url.toString() == urls.getOrNull(i)

        private fun end(ok: Boolean) {
            if (over) return
            over = true
            ui.removeCallbacks(timeout)
            ui.post {
                try {
                    w.stopLoading(); w.destroy()
                } catch (_: Throwable) {
                }
            }
            done(ok)
        }

        private inner class ProbeClient : WebViewClient() {
            // Only the current navigation goes to the network.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) =
                if (!over && current(r)) null else blocked()

            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                if (over || !current(r)) return
                val held = EphSitePolicy.probeHeld(e.description?.toString())
                // A held load moves on to the next URL; all held passes.
                if (held) {
                    // i is raised before the compare: with three URLs the third held load makes i
                    // 3 and passes. The next load is posted, not started inside this callback, and
                    // is skipped if the probe ended meanwhile.
                    if (++i == urls.size) end(true) else ui.post { if (!over) w.loadUrl(urls[i]) }
                } else {
                    end(false)
                }
            }

            // An HTTP response to the current load means it was not held.
            override fun onReceivedHttpError(
                v: WebView,
                r: WebResourceRequest,
                resp: WebResourceResponse,
            ) {
                // The server answered, so the load got out.
                if (current(r)) end(false)
            }

            override fun onReceivedSslError(
                v: WebView,
                h: SslErrorHandler,
                e: SslError,
            ) {
                // Any certificate error is refused and fails the probe.
                h.cancel(); end(false)
            }

            // A finished page for the current URL means it loaded.
            override fun onPageFinished(
                v: WebView,
                u: String,
            ) {
                // An exact string match with the current URL, so a later URL's page counts only
                // once i has reached it.
                if (u == urls.getOrNull(i)) end(false)
            }

            override fun onRenderProcessGone(
                v: WebView,
                d: RenderProcessGoneDetail,
            ) = true.also { end(false) }

            // Nothing the probed page points at may navigate the app.
            override fun shouldOverrideUrlLoading(
                v: WebView,
                r: WebResourceRequest,
            ) = true
        }

        fun start(timeoutMs: Long) {
            w.settings.apply {
                javaScriptEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                // The setting exists only from API 26.
                if (Build.VERSION.SDK_INT >= 26) safeBrowsingEnabled = false
            }
            w.webViewClient = ProbeClient()
            ui.postDelayed(timeout, timeoutMs)
            // urls must not be empty; urls[0] throws on an empty list.
            w.loadUrl(urls[0])
        }
    }

    // Locks down a WebView that shows site pages; requests go through fetch.
    fun configure(
        w: WebView,
        host: () -> String?,
        fetch: (WebResourceRequest) -> WebResourceResponse?,
        gone: () -> Unit,
    ) {
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Replaces the stock user agent with the reduced form EphSitePolicy builds from it.
            userAgentString = EphSitePolicy.reducedUa(userAgentString)
            if (Build.VERSION.SDK_INT >= 26) safeBrowsingEnabled = false
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ATTRIBUTION_REGISTRATION_BEHAVIOR)) {
                WebSettingsCompat.setAttributionRegistrationBehavior(
                    this, WebSettingsCompat.ATTRIBUTION_BEHAVIOR_DISABLED
                )
            }
        }
        // Must be the WebView's own profile jar, not the app-wide one.
        cookies(w).setAcceptThirdPartyCookies(w, false)
        // Autofill is excluded for the WebView and all it contains; the call exists only from API
        // 26.
        if (Build.VERSION.SDK_INT >= 26) {
            w.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
        }
        // Without document-start scripts JS stays off.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // KILL_JS runs in every frame of every origin before the page's own scripts.
            WebViewCompat.addDocumentStartJavaScript(w, EphSitePolicy.KILL_JS, setOf("*"))
        } else {
            w.settings.javaScriptEnabled = false
        }
        // Downloads are ignored.
        w.setDownloadListener { _, _, _, _, _ -> }
        w.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                v: WebView,
                r: WebResourceRequest,
            ): WebResourceResponse? = fetch(r)

            // Only navigations within the current host stay in the WebView.
            override fun shouldOverrideUrlLoading(
                v: WebView,
                r: WebResourceRequest,
            ) = r.url.host != host()

            override fun onReceivedHttpAuthRequest(
                v: WebView?,
                h: HttpAuthHandler?,
                s: String?,
                r: String?,
            ) {
                // Credential prompts are refused without a dialog.
                h?.cancel()
            }

            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                gone()
                return true
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            // Returning true means handled, so no dialog shows; cancel tells the page it was
            // dismissed.
            override fun onJsAlert(
                v: WebView?,
                u: String?,
                m: String?,
                r: JsResult?,
            ) = true.also { r?.cancel() }

            override fun onJsBeforeUnload(
                v: WebView?,
                u: String?,
                m: String?,
                r: JsResult?,
            ) = true.also { r?.cancel() }

            // Left unanswered, so nothing is granted.
            override fun onPermissionRequest(r: PermissionRequest?) = Unit

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?,
            ) = Unit
        }
    }

    /**
     * Any code but 403 gets the reason "Bad Gateway". WebResourceResponse requires a code from 100
     * to 599 and a non-empty reason.
     */
    fun empty(code: Int) = WebResourceResponse(
        "text/plain", "utf-8", code, if (code == 403) "Forbidden" else "Bad Gateway",
        mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0))
    )

    fun blocked() = empty(403)
}
