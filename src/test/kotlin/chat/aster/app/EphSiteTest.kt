/*
 * Opens ephemeral site visits through the AsterSite plugin against a loopback HttpServer that
 * echoes the Host header it receives. It checks the window's visible text, the binder protocol
 * EphSiteService speaks, the sandbox probe, input checks, remembered-origin preferences, profile
 * cleanup and the split between processes. ticket pins the visit's entry to the loopback server's
 * port. open sends that ticket with host demo.example, a pin, one avoid key and an owner. window
 * asserts that open succeeded and returns the last EphSiteActivity launched. Remembered origins
 * are stored in EphProc.PREFS under KEY_REMEMBERED as "origin:owner" strings.
 */
package chat.aster.app

import android.os.Binder
import android.os.Parcel
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import androidx.webkit.ProfileStore
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.chromium.support_lib_glue.DeviceServiceWorkers
import uniffi.aster_ygg.siteLive

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DeviceServiceWorkers::class])
class EphSiteTest {
    /** The site, on loopback: it names the host it was asked for. */
    private val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val b = "<html><body><h1>Hello ${ex.requestHeaders.getFirst("Host")}</h1></body></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // The declared length matches the body exactly, so the response is not chunked.
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        start()
    }
    /**
     * JUnit builds a new instance for each test, so every test gets its own started host and its
     * own server.
     */
    private val host = AppHost().start()
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(EphProc.PREFS, 0)

    @After fun stop() = site.stop(0)

    private fun ticket() = JSONObject().put("origin_id", ORIGIN).put("path", "/").put("display", "Demo")
        .put("lanes", JSONArray().put(JSONObject().put("ctx", "01")))
        .put("entry", JSONObject().put("pin", "tls://127.0.0.1:${site.address.port}")).toString()

    private fun open(ticket: String? = ticket(), pin: String = "cGlu", owner: String = OWNER) = host.call("AsterSite", "open",
        JSONObject().put("ticket", ticket).put("host", "demo.example").put("pin", pin)
            .put("avoid", JSONArray().put("a".repeat(64))).put("owner", owner).toString())

    /**
     * Fails with the whole answer as the message if open was refused.
     */
    private fun window(): EphSiteActivity {
        val a = open()
        assertTrue(a.toString(), a.ok)
        return host.launchStarted().filterIsInstance<EphSiteActivity>().last()
    }

    /**
     * Searches the view tree depth-first from the decor view for a Button whose text matches
     * exactly. It fails if none matches, then settles the host so that the click's effects
     * complete.
     */
    private fun button(w: EphSiteActivity, text: String) {
        fun find(v: android.view.View): Button? = (v as? Button)?.takeIf { it.text == text }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(w.window.decorView)!!.performClick()
        host.settle(listOf(w))
    }

    @Test fun opensTheSiteWindowWithThePageServedOnLoopback() {
        val shown = AppHost.visibleText(window())
        // Title, display name and the two buttons come first, and the served page's heading comes
        // last.
        assertTrue(shown, shown.startsWith("demo.example · testnet\nDemo\nRemember\nClose"))
        assertTrue(shown, shown.endsWith("Hello demo.example"))
    }

    /** The window's side of the wire, as EphSiteActivity speaks it: open, fetch and close one visit. */
    @Test fun theServiceServesTheSiteFromLoopbackOverBinder() {
        host.launchStarted()
        // The service needs a configured engine before TX_OPEN can succeed.
        while (!NetEngine.configured) Thread.sleep(20)
        // stash returns a token that stands for these open arguments across the binder call.
        val token = EphSiteService.stash(ticket(), "demo.example", byteArrayOf(1), listOf("a".repeat(64)), OWNER)
        val b = EphSiteService().onBind(null)
        // Each transaction writes the interface token before its arguments. transact must return
        // true before the reply is read.
        fun tx(code: Int, w: (Parcel) -> Unit, r: (Parcel) -> Unit = {}) {
            val d = Parcel.obtain(); val o = Parcel.obtain()
            d.writeInterfaceToken(EphSiteService.DESCRIPTOR); w(d)
            assertTrue(b.transact(code, d, o, 0)); r(o)
        }
        var id = 0L
        val live = siteLive()
        // The open reply gives the visit id, the host and an empty error string.
        tx(EphSiteService.TX_OPEN, { it.writeString(token); it.writeStrongBinder(Binder()) }) {
            id = it.readLong(); assertEquals("demo.example", it.readString()); assertEquals("", it.readString())
        }
        // The fetch sends the id, method, path, an empty header array and 1. The reply gives an
        // empty error, status 200, type text/html, a 0, and the served page bytes.
        tx(EphSiteService.TX_FETCH, { it.writeLong(id); it.writeString("GET"); it.writeString("/"); it.writeStringArray(arrayOf()); it.writeInt(1) }) {
            assertEquals("", it.readString()); assertEquals(200, it.readInt())
            it.readString(); assertEquals("text/html", it.readString()); it.readString(); it.createStringArray()
            assertEquals(0, it.readInt()); assertEquals("<html><body><h1>Hello demo.example</h1></body></html>", String(it.createByteArray()!!))
        }
        // After close, the live-site count is back to its value from before the open.
        tx(EphSiteService.TX_CLOSE, { it.writeLong(id) })
        assertEquals(live, siteLive())
        // Opening with the same token a second time gives id 0 and the error "ticket".
        tx(EphSiteService.TX_OPEN, { it.writeString(token); it.writeStrongBinder(Binder()) }) { assertEquals(0L, it.readLong()); it.readString(); assertEquals("ticket", it.readString()) }
    }

    /** A device whose WebView leaves WebRTC in sandboxed frames: the probe page reports the leak. */
    @Implements(WebView::class)
    class LeakyWebView : RecordingWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) = super.evaluateJavascript(
            if (script == "window.__asterProbe") "'bad:sandbox:RTCPeerConnection'" else script, callback)
    }

    @Test @Config(shadows = [LeakyWebView::class]) fun aLeakingSandboxEndsTheVisit() {
        val w = window()
        // The leak report makes the window finish at once, and the toast shows the sandbox title
        // and message joined by a newline.
        assertTrue(w.isFinishing)
        assertEquals(w.getString(R.string.site_err_sandbox_t) + "\n" + w.getString(R.string.site_err_sandbox), ShadowToast.getTextOfLatestToast())
    }

    @Test fun rejectsAMissingTicketAndAnEmptyPin() {
        assertEquals("ticket", open(ticket = null).error)
        assertEquals("pin", open(pin = "").error)
        // An owner that is not 64 lowercase hex characters is reported as a "ticket" error, not an
        // owner error.
        assertEquals("ticket", open(owner = "xyz").error)
    }

    @Test fun rememberStoresTheOriginAndForgetDropsIt() {
        val w = window()
        // Remember stores exactly one "origin:owner" entry. Forget leaves an empty set stored
        // instead of removing the key.
        button(w, "Remember")
        assertEquals(setOf("$ORIGIN:$OWNER"), prefs.getStringSet(EphSiteActivity.KEY_REMEMBERED, null))
        button(w, "Forget")
        assertEquals(emptySet<String>(), prefs.getStringSet(EphSiteActivity.KEY_REMEMBERED, null))
    }

    @Test fun closeEndsTheVisitAndTheWindow() {
        val w = window()
        val live = siteLive()
        button(w, "Close")
        assertTrue(w.isFinishing)
        // The visit ends asynchronously after the window finishes, so the test sleeps before it
        // expects the live count to drop by one.
        Thread.sleep(500)
        assertEquals(live - 1u, siteLive())
    }

    @Test fun aNewOwnerDropsTheKeptProfile() {
        // The stored owner c… differs from the b… that open sends, so the policy sees a new owner.
        prefs.edit().putStringSet(EphSiteActivity.KEY_REMEMBERED, setOf("$ORIGIN:${"c".repeat(64)}")).commit()
        ProfileStore.getInstance().getOrCreateProfile("k$ORIGIN")
        val w = window()
        // The window says so, the kept profile "k"+origin is deleted, and the remembered set is
        // emptied.
        assertTrue(AppHost.visibleText(w).contains("new owner"))
        assertFalse("k$ORIGIN" in SupportLibReflectionUtil.profiles)
        assertEquals(emptySet<String>(), prefs.getStringSet(EphSiteActivity.KEY_REMEMBERED, null))
    }

    @Test fun theSweepJobDropsTheProfilesOfForgottenOrigins() {
        prefs.edit().putStringSet(EphSiteActivity.KEY_REMEMBERED, setOf("$ORIGIN:$OWNER")).commit()
        // Profile names are "k" plus a 32-character origin for kept origins and "v" plus 16
        // characters for visits.
        val kept = "k$ORIGIN"; val forgotten = "k" + "f".repeat(32); val visit = "v" + "1".repeat(16)
        for (p in listOf(kept, forgotten, visit)) SupportLibReflectionUtil.profiles.add(p)
        // The sweep runs as if in the eph process. Only the profile of the still-remembered origin
        // survives, and the forgotten and visit profiles are dropped.
        AppHost.inProcess("chat.aster.app:eph") {
            org.robolectric.Robolectric.buildService(EphSweepService::class.java).create().get().onStartJob(null)
        }
        assertEquals(listOf(kept), listOf(kept, forgotten, visit).filter { it in SupportLibReflectionUtil.profiles })
    }

    @Test fun theMainEngineStaysOutOfTheEphProcess() {
        val ctx = RuntimeEnvironment.getApplication()
        // In the main process the main engine is allowed and EphProc.init fails. Inside the eph
        // process the engine is refused and ensureInit calls back with false.
        assertTrue(EphProc.mainAllowed(ctx))
        assertTrue(runCatching { EphProc.init(ctx) }.isFailure)
        AppHost.inProcess("chat.aster.app:eph") {
            assertFalse(EphProc.mainAllowed(ctx))
            var ran: Boolean? = null
            NetEngine.ensureInit(ctx) { ran = it }
            assertEquals(false, ran)
        }
    }

    companion object {
        /**
         * These match the formats the policy accepts: 32 hex characters for the origin and 64
         * lowercase hex characters for the owner.
         */
        const val ORIGIN = "0123456789abcdef0123456789abcdef"
        val OWNER = "b".repeat(64)
    }
}
