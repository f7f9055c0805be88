package chat.aster.app

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import androidx.core.content.edit
import androidx.webkit.WebViewCompat
import java.io.ByteArrayInputStream
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ephemeral website window.
 *
 * All network goes through [EphSiteService] over Binder; this activity only decides what the page
 * may request and what it may show.
 *
 * Threading:
 *  - `ui`  main thread: UI, WebView setup and callbacks.
 *  - `io`  pool: the blocking Binder round-trips that open and close visits.
 *
 * Callbacks are generation-guarded so a reused task can never act on the previous visit.
 */
class EphSiteActivity : Activity() {

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Daemon threads do not keep the process alive on their own.
     */
    private val io = Executors.newCachedThreadPool { r -> Thread(r, "aster-site").apply { isDaemon = true } }

    /** Bumped on every onNewIntent; stale callbacks are dropped. */
    @Volatile private var gen = 0
    private var svc: IBinder? = null
    /**
     * The same Binder object is sent with every transaction 2 of this window.
     */
    private val life = Binder()

    /** 0 = no live visit; otherwise the visit id returned by the service. */
    @Volatile private var visit = 0L
    /** Host of the live visit — the navigation gate for [fetch]. */
    @Volatile private var host = ""
    /** Active WebView profile for this window; null = none loaded. */
    private var profile: String? = null
    /** Owner of the current visit + whether its origin is now remembered. */
    private var owner = ""
    private var meta: EphSitePolicy.Meta? = null
    private var remembered = false

    private var rootView: LinearLayout? = null
    private var status: TextView? = null
    private var title: TextView? = null
    private var caption: TextView? = null
    private var notice: TextView? = null
    private var rememberBtn: Button? = null
    private var web: WebView? = null

    /** Bounds the number of concurrent resource exchanges with the service; held for the whole exchange. */
    private val inflight = Semaphore(INFLIGHT_MAX)

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName, b: IBinder) {
            svc = b
            // gen and token are read here at connection time, so a later onNewIntent makes this
            // open stale.
            val g = gen; val t = token()
            io.execute { openVisit(t, g) }
        }
        override fun onServiceDisconnected(n: ComponentName) {
            svc = null
            // Losing the service fails the window and drops its WebView. There is no reconnect.
            ui.post { fail("engine") }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        EphProc.init(this)
        super.onCreate(savedInstanceState)
        // No saved state, ever: this window holds nothing worth restoring, so a restoration is
        // refused rather than rebuilding chrome around a stale ticket.
        if (savedInstanceState != null) {
            // finishAndRemoveTask also removes the task from recents.
            finishAndRemoveTask()
            return
        }
        // Keep the window out of screenshots and the recents thumbnail.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= 33) {
            // Any failure here is ignored. FLAG_SECURE still applies.
            try { setRecentsScreenshotEnabled(false) } catch (_: Throwable) {}
        }
        buildUi()
        // Back either pops this WebView's history or closes the window.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { back() }
        }
        // Checked before prepareProcess, so an unsupported WebView never reaches the service.
        if (!supported()) { fail("webview"); return }
        // Prepare the WebView process first, then sweep stale profiles and bind the service.
        EphSiteWeb.prepareProcess(ui::post) { sweepProfiles(null); bind() }
    }

    private fun bind() {
        if (!bindService(Intent(this, EphSiteService::class.java), conn, Context.BIND_AUTO_CREATE)) {
            fail("engine")
        }
    }

    // ====== Binder helpers ======

    private fun call(code: Int, w: (Parcel) -> Unit, r: (Parcel) -> Unit): Boolean {
        val b = svc ?: return false
        // Both parcels are recycled even when transact throws. Any failure returns false without
        // running the reader, so callers see their default values, such as an empty ctl or err
        // "engine".
        val d = Parcel.obtain(); val o = Parcel.obtain()
        return try {
            d.writeInterfaceToken(EphSiteService.DESCRIPTOR); w(d)
            if (b.transact(code, d, o, 0)) { r(o); true } else false
        } catch (_: Throwable) { false } finally { d.recycle(); o.recycle() }
    }

    private fun token(): String = intent.getStringExtra(EXTRA_TOKEN) ?: ""

    private fun post(g: Int, r: () -> Unit) {
        // Every result from the io thread comes back through here. If gen changed or the activity
        // is destroyed, the block is silently dropped.
        ui.post { if (g == gen && !isDestroyed) r() }
    }

    // ====== Visit lifecycle ======

    private fun openVisit(token: String, g: Int) {
        // Transaction 1 reads the ticket: manifest, owner and name host.
        var ctl = ""; var owner = ""; var nameHost = ""
        call(EphSiteService.TX_TICKET, { it.writeString(token) },
            { ctl = it.readString() ?: ""; owner = it.readString() ?: ""; nameHost = it.readString() ?: "" })
        // An empty manifest, including one from a failed call, closes the window without an error
        // screen.
        if (ctl.isEmpty()) { post(g) { finishAndRemoveTask() }; return }
        val m = EphSitePolicy.meta(ctl)
        if (m == null || !EphSitePolicy.ownerOk(owner) || !EphSitePolicy.nameHost(nameHost)) {
            post(g) { fail("ticket") }; return
        }
        // Remembered or transient is decided before any storage is touched. NEW_OWNER erases the
        // kept storage and tells the user why.
        val p = prefs()
        val set = p.getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet()
        val rem = EphSitePolicy.remembered(set, m.originId, owner)
        // Kept when already remembered, or when unknown and the manifest asks for it. NEW_OWNER is
        // never kept.
        val keep = rem == EphSitePolicy.Rem.YES ||
            (rem == EphSitePolicy.Rem.NO && m.remember)
        // Written only when the origin becomes newly remembered. An origin already remembered is
        // not rewritten.
        if (keep && rem == EphSitePolicy.Rem.NO) {
            p.edit { putStringSet(KEY_REMEMBERED,
                EphSitePolicy.remember(set, m.originId, owner, true)) }
        }
        post(g) {
            // Fields are assigned on the ui thread, since openVisit runs on io.
            meta = m; this@EphSiteActivity.owner = owner; remembered = keep
            if (rem == EphSitePolicy.Rem.NEW_OWNER) newOwner(m)
            showTitle()
        }
        // A page is never rendered until the sandbox self-check passes.
        if (!selfCheck(g, nameHost)) { post(g) { sandboxBroken() }; return }

        // Transaction 2 begins the visit: visit id, resolved target and error code.
        var vt = 0L; var target = ""; var err = "engine"
        call(EphSiteService.TX_OPEN, { it.writeString(token); it.writeStrongBinder(life) },
            { vt = it.readLong(); target = it.readString() ?: ""; err = it.readString() ?: "" })
        // Transaction 4 closes a visit.
        if (g != gen) { if (vt != 0L) call(EphSiteService.TX_CLOSE, { it.writeLong(vt) }, {}); return }
        // The resolved target must equal the name host from transaction 1. Any mismatch or error
        // closes the visit just opened before reporting.
        if (vt == 0L || err.isNotEmpty() || target != nameHost) {
            if (vt != 0L) call(EphSiteService.TX_CLOSE, { it.writeLong(vt) }, {})
            post(g) { fail(err.ifEmpty { "engine" }) }; return
        }
        ui.post {
            // Superseded between the io thread and this hop: the visit was already granted, so it
            // is closed on io, which keeps the blocking Binder call off the main thread.
            if (g != gen || isDestroyed) { io.execute { call(EphSiteService.TX_CLOSE, { it.writeLong(vt) }, {}) }; return@post }
            visit = vt; host = target; showTitle(); sweep()
            // A remembered origin reuses its kept profile; otherwise a fresh per-visit profile.
            load("https://$target${m.path}",
                if (keep) EphSitePolicy.keptProfile(m.originId) else EphSitePolicy.visitProfile(nonce()))
        }
    }

    /**
     * Sandbox self-check: an HTTP probe and then a JS probe, both on a fresh visit profile and both
     * carrying a random nonce. Each step is bounded; a timeout counts as a failure.
     */
    private fun selfCheck(g: Int, nameHost: String): Boolean {
        val nonce = nonce()
        // The probe uses its own fresh profile, named from the same nonce the probe URLs carry.
        val probe = EphSitePolicy.visitProfile(nonce)
        val ok = AtomicBoolean(false)
        val done = CountDownLatch(1)
        val live = { g == gen && !isDestroyed }
        ui.post {
            // Every exit path counts the latch down, so a superseded or failed probe frees the io
            // thread at once instead of holding it until the timeout.
            if (!live()) { done.countDown(); return@post }
            EphSiteWeb.probe(this, probe, EphSitePolicy.probeUrls(nameHost, nonce), PROBE_MS) { pass ->
                if (!pass || !live()) { done.countDown(); return@probe }
                // The JS probe runs only after the HTTP probe passed.
                ui.post {
                    if (!live()) { done.countDown(); return@post }
                    EphSiteWeb.jsProbe(this, probe, nameHost, nonce, JS_PROBE_MS) { jsPass ->
                        ok.set(jsPass); done.countDown()
                    }
                }
            }
        }
        // Waits at most PROBE_MS + JS_PROBE_MS + 2 s, which is 5 000 + 6 000 + 2 000 = 13 000 ms,
        // on the io thread. If the latch never opens, ok stays false and the check fails.
        done.await(PROBE_MS + JS_PROBE_MS + 2_000, TimeUnit.MILLISECONDS)
        // Checked again after the wait, because an onNewIntent during the probes makes a passed
        // check belong to a visit that is no longer current.
        return ok.get() && g == gen
    }

    /** Terminal state when the sandbox self-check fails. */
    private fun sandboxBroken() {
        if (isFinishing || isDestroyed) return
        val e = errText("sandbox")
        Toast.makeText(this, "${e.first}\n${e.second}", Toast.LENGTH_LONG).show()
        finishAndRemoveTask()
    }

    /** Fresh randomness: 8 bytes, hex. */
    private fun nonce(): String {
        // A new SecureRandom on every call. 8 bytes give 16 hex characters.
        val b = ByteArray(8); SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Same origin, different owner: the origin is forgotten, its kept storage is erased, and the
     * user is told why.
     */
    private fun newOwner(m: EphSitePolicy.Meta) {
        val p = prefs()
        val set = p.getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet()
        p.edit { putStringSet(KEY_REMEMBERED,
            EphSitePolicy.remember(set, m.originId, owner, false)) }
        EphSiteWeb.dropProfile(EphSitePolicy.keptProfile(m.originId))
        notice?.text = str("open.newOwner", R.string.site_new_owner)
        notice?.visibility = View.VISIBLE
    }

    // ====== Request chokepoint ======

    /**
     * The only path by which bytes enter the window: gated by [EphSitePolicy.siteTarget] and the
     * live visit, then exchanged through the service.
     */
    fun fetch(req: WebResourceRequest): WebResourceResponse {
        // The URL gate runs before the visit check, so off-target requests are blocked even while
        // no visit is live.
        val target = EphSitePolicy.siteTarget(req.url.toString(), host)
            ?: return EphSiteWeb.blocked()
        if (visit == 0L) return EphSiteWeb.blocked()
        // A seventh concurrent request waits for a permit, and interrupting the thread does not
        // end the wait. The finally block returns the permit even if exchange throws.
        inflight.acquireUninterruptibly()
        try { return exchange(req, target) } finally { inflight.release() }
    }

    private fun exchange(req: WebResourceRequest, target: String): WebResourceResponse {
        // Only the headers passed by EphSitePolicy.requestHeaders are forwarded, as name/value pairs.
        val fwd = EphSitePolicy.requestHeaders(req.requestHeaders)
            .flatMap { listOf(it.first, it.second) }.toTypedArray()
        var v: WebResourceResponse? = null
        var err = "engine"
        // Transaction 3 exchanges one request.
        call(EphSiteService.TX_FETCH,
            { it.writeLong(visit); it.writeString(req.method); it.writeString(target)
              it.writeStringArray(fwd); it.writeInt(if (req.isForMainFrame) 1 else 0) },
            { r ->
                err = r.readString() ?: ""
                // On an error string, nothing more is read, v stays null, and err picks the error
                // page.
                if (err.isNotEmpty()) return@call
                val code = r.readInt()
                // WebResourceResponse rejects an empty reason phrase, so a blank one becomes "OK".
                val reason = (r.readString() ?: "").ifBlank { "OK" }
                val mime = (r.readString() ?: "").ifEmpty { "application/octet-stream" }
                // May be null, which is passed through as is.
                val enc = r.readString()
                val hdrs = r.createStringArray() ?: emptyArray()
                // Insertion order keeps the service's header order.
                val headers = LinkedHashMap<String, String>()
                // Repeated header names are joined into one comma-separated value.
                var i = 0
                // Pairs are read as name, value. An odd trailing name is ignored. Example:
                // ["a","1","a","2","b"] gives a = "1, 2", and "b" is dropped.
                while (i + 1 < hdrs.size) {
                    headers.merge(hdrs[i], hdrs[i + 1]) { a, b -> "$a, $b" }
                    i += 2
                }
                // The policy headers override whatever the service answered.
                headers.putAll(EphSitePolicy.ANSWER_HEADERS)
                // 0 = inline bytes, otherwise a file descriptor.
                val body = if (r.readInt() == 0) ByteArrayInputStream(r.createByteArray() ?: ByteArray(0))
                           else ParcelFileDescriptor.AutoCloseInputStream(
                               ParcelFileDescriptor.CREATOR.createFromParcel(r))
                // Redirects and invalid status codes are never handed to the WebView.
                v = if (code in 300..399 || code !in 100..599) null.also { body.close() }
                    else WebResourceResponse(mime, enc, code, reason, headers, body)
            })
        // A main frame gets an error page, a subresource an empty 502.
        return v ?: if (req.isForMainFrame) errorResponse(err) else EphSiteWeb.empty(502)
    }

    /** Replace the WebView with a fresh one on profile [p] and load [url]. */
    private fun load(url: String, p: String) {
        // The old profile's forget decision is taken before profile is reassigned to p.
        dropWeb(EphSitePolicy.forgetOnEnd(profile, remembered))
        // The new profile p is spared by the sweep, along with the remembered ones.
        sweepProfiles(p)
        val w = WebView(this)
        EphSiteWeb.useProfile(w, p)
        profile = p
        web = w
        // Host is passed as a lambda, so the WebView always sees the current host, which is empty
        // after endVisit.
        EphSiteWeb.configure(w, { host }, ::fetch) { finish() }
        // Zero height with weight 1 fills the space left under the bar and notice.
        root().addView(w, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        status?.visibility = View.GONE
        w.loadUrl(url)
    }

    /** Sweep stored WebView profiles, keeping the remembered ones and [inUse]. */
    private fun sweepProfiles(inUse: String?) =
        EphSiteWeb.sweepProfiles(this,
            EphSitePolicy.rememberedIds(prefs().getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet()), inUse)

    /** Once per process: wipe the WebView storage left behind and clear the pending marker. */
    private fun sweep() {
        // swept lives in the companion, so this runs once per process, across all windows.
        if (swept) return
        swept = true
        WebStorage.getInstance().deleteAllData()
        if (prefs().contains(KEY_PENDING)) prefs().edit { remove(KEY_PENDING) }
    }

    // ====== UI ======

    private fun root(): LinearLayout = rootView!!

    /** A manifest string, or the compiled resource before any manifest has arrived. */
    private fun str(key: String, res: Int): String = meta?.strings?.get(key) ?: getString(res)

    private fun buildUi() {
        val dark = (resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        val ink = if (dark) Color.rgb(230, 230, 230) else Color.rgb(20, 20, 20)
        val paper = if (dark) Color.rgb(24, 24, 24) else Color.rgb(250, 250, 250)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(paper) }
        // Top bar: title + caption, remember and close buttons.
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(24, 12, 12, 12)
        }
        val titles = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        title = TextView(this).apply { setTextColor(ink); textSize = 16f; isSingleLine = true; text = "" }
        caption = TextView(this).apply {
            // Caption is the ink colour at alpha 160 of 255.
            setTextColor(Color.argb(160, Color.red(ink), Color.green(ink), Color.blue(ink)))
            textSize = 12f; isSingleLine = true; visibility = View.GONE
        }
        titles.addView(title); titles.addView(caption)
        bar.addView(titles, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        rememberBtn = Button(this).apply {
            isAllCaps = false; visibility = View.GONE; setOnClickListener { toggleRemember() }
        }
        bar.addView(rememberBtn)
        val close = Button(this).apply {
            isAllCaps = false; text = getString(R.string.site_close); setOnClickListener { finish() }
        }
        bar.addView(close)
        root.addView(bar)
        notice = TextView(this).apply { setTextColor(ink); textSize = 14f; setPadding(24, 0, 24, 12); visibility = View.GONE }
        root.addView(notice)
        status = TextView(this).apply { setTextColor(ink); textSize = 16f; setPadding(48, 48, 48, 48); text = getString(R.string.site_opening) }
        root.addView(status)
        // Autofill is excluded for the whole tree, the WebView included.
        if (Build.VERSION.SDK_INT >= 26) root.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        rootView = root
        setContentView(root)
    }

    /** Title, caption and remember button for the current visit. */
    private fun showTitle() {
        val m = meta ?: return
        val host = host
        val t = if (host.isEmpty()) "" else EphSitePolicy.title(host, m.net, str("site.testnet", R.string.site_testnet))
        title?.text = t
        val cap = if (host.isEmpty()) null else EphSitePolicy.caption(m.display, host)
        caption?.text = cap ?: ""; caption?.visibility = if (cap == null) View.GONE else View.VISIBLE
        status?.text = str("site.opening", R.string.site_opening)
        rememberBtn?.visibility = View.VISIBLE
        rememberBtn?.text = str(
            if (remembered) "site.forget" else "site.remember",
            if (remembered) R.string.site_forget else R.string.site_remember,
        )
        // Recents label only; FLAG_SECURE keeps the thumbnail out.
        if (Build.VERSION.SDK_INT >= 33) {
            setTaskDescription(
                ActivityManager.TaskDescription.Builder().setLabel(t).build(),
            )
        }
    }

    /** The explicit, reversible pin. Turning it off erases the kept storage. */
    private fun toggleRemember() {
        val m = meta ?: return
        // Without an owner the toggle does nothing, and remembered is left as it was.
        if (owner.isEmpty()) return      // no owner: no stable pin identity
        remembered = !remembered
        val p = prefs()
        val set = p.getStringSet(KEY_REMEMBERED, emptySet()) ?: emptySet()
        p.edit { putStringSet(KEY_REMEMBERED,
            EphSitePolicy.remember(set, m.originId, owner, remembered)) }
        if (!remembered) {
            EphProc.markVisits(this)
            // When the kept profile is the one open, erase through its handle; otherwise drop it.
            val kept = EphSitePolicy.keptProfile(m.originId)
            val w = web
            if (profile == kept && w != null) {
                // The open WebView still uses the kept profile, so its storage is erased through
                // that WebView rather than by dropping the profile.
                try { WebViewCompat.getProfile(w).webStorage.deleteAllData() } catch (_: Throwable) {}
            } else EphSiteWeb.dropProfile(kept)
        }
        showTitle()
    }

    private fun fail(code: String) {
        if (isFinishing || isDestroyed) return
        status?.visibility = View.VISIBLE
        val e = errText(code)
        status?.text = "${e.first}\n\n${e.second}"
        dropWeb(EphSitePolicy.forgetOnEnd(profile, remembered))
    }

    /**
     * "closed" and "target" reuse the engine and ticket texts, and any unknown code shows the
     * offline text. "sandbox" and "webview" use only compiled resources, never manifest strings.
     */
    private fun errText(code: String): Pair<String, String> = when (code) {
        "ticket" -> str("site.err.ticket.t", R.string.site_err_ticket_t) to str("site.err.ticket", R.string.site_err_ticket)
        "engine" -> str("site.err.engine.t", R.string.site_err_engine_t) to str("site.err.engine", R.string.site_err_engine)
        "sandbox" -> getString(R.string.site_err_sandbox_t) to getString(R.string.site_err_sandbox)
        "webview" -> getString(R.string.site_err_webview_t) to getString(R.string.site_err_webview)
        "closed" -> str("site.err.engine.t", R.string.site_err_engine_t) to str("site.err.engine", R.string.site_err_engine)
        "upstream" -> str("site.err.upstream.t", R.string.site_err_upstream_t) to str("site.err.upstream", R.string.site_err_upstream)
        "target" -> str("site.err.ticket.t", R.string.site_err_ticket_t) to str("site.err.ticket", R.string.site_err_ticket)
        "redirect" -> str("site.err.redirect.t", R.string.site_err_redirect_t) to str("site.err.redirect", R.string.site_err_redirect)
        "method" -> str("site.err.method.t", R.string.site_err_method_t) to str("site.err.method", R.string.site_err_method)
        else -> str("site.err.offline.t", R.string.site_err_offline_t) to str("site.err.offline", R.string.site_err_offline)
    }

    /** Synthetic error page for a failed main-frame request. */
    private fun errorResponse(code: String): WebResourceResponse =
        WebResourceResponse(
            "text/html",
            "utf-8",
            502,
            "Bad Gateway",
            // The same pinned headers as a real answer.
            mapOf("Cache-Control" to "no-store", "Content-Security-Policy" to "default-src 'none'; style-src 'unsafe-inline'") +
                EphSitePolicy.ANSWER_HEADERS,
            ByteArrayInputStream(
                errText(code).let { EphSitePolicy.errorPage(it.first, it.second, host) }.toByteArray(),
            ),
        )

    // ====== Lifecycle ======

    private fun prefs() = getSharedPreferences(PREFS, MODE_PRIVATE)

    private fun back() {
        // Back is consumed by WebView history first. Only when there is none does the window
        // close.
        web?.let { if (it.canGoBack()) { it.goBack(); return } }
        finish()
    }

    @Deprecated("system back before API 33")
    override fun onBackPressed() = back()

    /**
     * The WebView pauses before the activity and resumes after it.
     */
    override fun onPause() { web?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); web?.onResume() }

    /** A new ticket in the same task: end the current visit and open the new one. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Bumped before endVisit, so callbacks still queued for the old visit see a stale
        // generation and do nothing.
        gen++
        val g = gen
        endVisit()
        meta = null; owner = ""
        title?.text = ""; caption?.visibility = View.GONE; notice?.visibility = View.GONE
        status?.visibility = View.VISIBLE; status?.text = getString(R.string.site_opening)
        val t = token()
        // With no connection yet, onServiceConnected opens the visit later with the then-current
        // gen and token.
        svc?.let { io.execute { openVisit(t, g) } }
    }

    /** Tear the WebView down and, if [forget], every byte it held. */
    private fun dropWeb(forget: Boolean) {
        val w = web ?: return
        web = null
        w.stopLoading()
        if (forget) {
            w.clearCache(true)
            w.clearHistory(); w.clearFormData()
            try { WebViewCompat.getProfile(w).webStorage.deleteAllData() } catch (_: Throwable) {}
        }
        root().removeView(w)
        w.destroy()
        // Only a forgotten profile is dropped; a kept one belongs to its origin.
        profile?.let { if (forget) EphSiteWeb.dropProfile(it) }
        profile = null
    }

    private fun endVisit() {
        // Cleared before the close is queued, so fetch blocks new requests at once.
        val c = visit; visit = 0L
        // The close runs on io because the Binder call blocks.
        if (c != 0L) io.execute { call(EphSiteService.TX_CLOSE, { it.writeLong(c) }, {}) }
        dropWeb(EphSitePolicy.forgetOnEnd(profile, remembered))
        host = ""
    }

    override fun onDestroy() {
        endVisit()
        // svc is null after a disconnect, and then no unbind is attempted. Any throw is ignored.
        try { if (svc != null) unbindService(conn) } catch (_: Throwable) {}
        super.onDestroy()
        // A finishing window sweeps the profiles and then ends the process.
        if (isFinishing) {
            // Only a finishing destroy exits. Counting from here, the process is killed about 800
            // + 300 = 1 100 ms later.
            ui.postDelayed({ exitClean() }, EXIT_DELAY_MS)
        }
    }

    /**
     * Sweep the profiles before the process dies; if that did not settle, schedule a later sweep
     * through [EphProc].
     */
    private fun exitClean() {
        // A throwing sweep counts as not settled.
        val settled = try { sweepProfiles(null) } catch (_: Throwable) { false }
        if (!settled) EphProc.scheduleSweep(this, EXIT_SWEEP_MS)
        // The process is killed whether or not the sweep settled. An unsettled sweep is left to
        // EphProc.
        ui.postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, EXIT_SETTLE_MS)
    }

    companion object {
        const val EXTRA_TOKEN = "t"

        /** Delay between exitClean and killing the process. */
        private const val EXIT_SETTLE_MS = 300L

        /** Delay between a finishing destroy and exitClean. */
        private const val EXIT_DELAY_MS = 800L

        /** Delay of the sweep scheduled when exitClean did not settle. */
        private const val EXIT_SWEEP_MS = 1_500L

        private const val PREFS = "eph_site"
        /** String set of remembered origins. */
        const val KEY_REMEMBERED = "remembered"
        /** Marker cleared by the first sweep of a process. */
        private const val KEY_PENDING = "pending"
        private const val PROBE_MS = 5_000L
        private const val JS_PROBE_MS = 6_000L
        /** Per-window cap on concurrent exchanges. */
        private const val INFLIGHT_MAX = 6
        /** Once per process. */
        @Volatile private var swept = false

        fun supported(): Boolean = EphSiteWeb.supported()
    }
}
