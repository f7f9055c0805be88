/*
 * Checks the pure rules of EphSitePolicy and EphPolicy with small hand-built inputs: ticket
 * parsing, host and URL checks, captions and error pages, remembered owners and profiles, probe
 * verdicts and timing thresholds. ticket produces a minimal ticket JSON in which the origin, path
 * and lane context can be overridden one at a time to show which field causes a rejection. The
 * last test runs the live EphNode against a configured NetEngine. It checks start on demand,
 * rotation after the key ages and stop on a network change.
 */
package chat.aster.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.chromium.support_lib_glue.DeviceServiceWorkers
import uniffi.aster_ygg.ephStatus

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DeviceServiceWorkers::class])
class EphPolicyTest {
    /**
     * 32 lowercase hex characters, the form meta accepts. "XYZ" in its place makes meta return
     * null.
     */
    private val origin = "0123456789abcdef0123456789abcdef"
    private fun ticket(origin: String = this.origin, path: String = "/", ctx: String = "01") =
        """{"origin_id":"$origin","path":"$path","display":"D","lanes":[{"ctx":"$ctx"}]}"""

    @Test fun ticketRules() {
        // A well-formed ticket maps to the test net. A bad origin, a path starting with "//", lane
        // context "07" or text that is not JSON each give null.
        assertEquals(EphSitePolicy.NET_TEST, EphSitePolicy.meta(ticket())!!.net)
        assertNull(EphSitePolicy.meta(ticket(origin = "XYZ")))
        assertNull(EphSitePolicy.meta(ticket(path = "//evil")))
        assertNull(EphSitePolicy.meta(ticket(ctx = "07")))
        assertNull(EphSitePolicy.meta("not json"))
        assertTrue(EphSitePolicy.entryIsYgg("""{"entry":{"pin":"tls://[201:abcd::1]:443"}}"""))
        assertFalse(EphSitePolicy.entryIsYgg("""{"entry":{"pin":"tls://127.0.0.1:443"}}"""))
        val blob = EphSitePolicy.v2Blob(byteArrayOf(9), byteArrayOf(8))!!
        // Past the first six bytes, the blob holds 1, three zeros, 1, then the two input bytes. An
        // empty first argument returns null.
        assertEquals(listOf<Byte>(1, 0, 0, 0, 1, 9, 8), blob.drop(6))
        assertNull(EphSitePolicy.v2Blob(ByteArray(0), byteArrayOf(8)))
    }

    @Test fun hostRules() {
        // Lowercase two- and three-label names with single inner hyphens pass. Null, one label,
        // four labels, a digit in the last label, a leading or doubled hyphen, and uppercase all
        // fail.
        assertTrue(EphSitePolicy.nameHost("demo.example"))
        assertTrue(EphSitePolicy.nameHost("a-b.c.example"))
        for (bad in listOf(null, "example", "a.b.c.example", "demo.ex4mple", "-a.example", "a--b.example", "Demo.example"))
            assertFalse(bad, EphSitePolicy.nameHost(bad))
        // An explicit :443 is accepted and the fragment is dropped, so "/a?b#c" becomes "/a?b". A
        // host that only starts with the expected name, or a path beginning with "//", gives null.
        assertEquals("/a?b", EphSitePolicy.siteTarget("https://demo.example:443/a?b#c", "demo.example"))
        assertNull(EphSitePolicy.siteTarget("https://demo.example.evil/", "demo.example"))
        assertNull(EphSitePolicy.siteTarget("https://demo.example//x", "demo.example"))
        assertEquals("demo.example · testnet", EphSitePolicy.title("demo.example", EphSitePolicy.NET_TEST, "testnet"))
        assertNull(EphSitePolicy.caption("10.0.0.1", "demo.example"))
        assertNull(EphSitePolicy.caption("bank.example", "demo.example"))
        assertEquals("My shop", EphSitePolicy.caption("My\u202e shop", "demo.example"))
        // The error page HTML-escapes both the title and the message.
        assertTrue(EphSitePolicy.errorPage("<t>", "a&b", "d").contains("<h1>&lt;t&gt;</h1><p>a&amp;b</p>"))
    }

    @Test fun ownerAndProfileRules() {
        // An owner must be 64 lowercase hex characters, and an empty avoid list is refused.
        assertTrue(EphSitePolicy.ownerOk("b".repeat(64)))
        assertFalse(EphSitePolicy.ownerOk("B".repeat(64)))
        assertFalse(EphSitePolicy.avoidOk(emptyList()))
        // Remembering binds the origin to owner b…. Looking it up with owner c… yields NEW_OWNER,
        // not NO.
        val set = EphSitePolicy.remember(emptySet(), origin, "b".repeat(64), true)
        assertEquals(EphSitePolicy.Rem.YES, EphSitePolicy.remembered(set, origin, "b".repeat(64)))
        assertEquals(EphSitePolicy.Rem.NEW_OWNER, EphSitePolicy.remembered(set, origin, "c".repeat(64)))
        val visit = EphSitePolicy.visitProfile("0123456789abcdef"); val kept = EphSitePolicy.keptProfile(origin)
        // Of Default, a visit profile and the kept profile of a remembered origin, only the visit
        // profile is stale.
        assertEquals(listOf(visit), EphSitePolicy.staleProfiles(listOf("Default", visit, kept), setOf(origin), null))
        assertTrue(EphSitePolicy.forgetOnEnd(visit, true))
        assertFalse(EphSitePolicy.forgetOnEnd(kept, true))
        // The probe result is the quoted JSON string that evaluateJavascript returns.
        // RTCPeerConnection counts as a leak, and WebSocket only as a broken page.
        assertEquals(EphSitePolicy.Probe.OK, EphSitePolicy.probeVerdict("\"ok\""))
        assertEquals(EphSitePolicy.Probe.LEAK, EphSitePolicy.probeVerdict("\"bad:top:RTCPeerConnection\""))
        assertEquals(EphSitePolicy.Probe.BROKEN, EphSitePolicy.probeVerdict("\"bad:top:WebSocket\""))
    }

    @Test fun timingRules() {
        // A 1_000 wait doubles to 2_000. A negative value falls back to 3_000.
        assertEquals(2_000L, EphPolicy.settleWaitMs(1_000))
        assertEquals(3_000L, EphPolicy.settleWaitMs(-5))
        // The second argument must be 0 for an idle stop, and for a rotation at ROTATE_MS. At
        // ROTATE_HARD_MS the rotation is due even with 3.
        assertTrue(EphPolicy.idleStop(EphPolicy.IDLE_STOP_MS, 0))
        assertFalse(EphPolicy.idleStop(EphPolicy.IDLE_STOP_MS, 1))
        assertFalse(EphPolicy.rotateDue(EphPolicy.ROTATE_MS, 1))
        assertTrue(EphPolicy.rotateDue(EphPolicy.ROTATE_MS, 0))
        assertTrue(EphPolicy.rotateDue(EphPolicy.ROTATE_HARD_MS, 3))
        // Going from no network to "a" does not rotate, while a change from "a" to "b" does.
        assertFalse(EphPolicy.networkRotate(null, "a"))
        assertTrue(EphPolicy.networkRotate("a", "b"))
    }

    /** Start on demand, rotation once the key is a day old, stop on a network change. */
    @Test fun ephNodeStartsRotatesAndStops() {
        // Launching starts NetEngine, and the loop waits until configuration has finished.
        AppHost().start().launchStarted()
        while (!NetEngine.configured) Thread.sleep(20)
        // ensureReady blocks, so it runs on a separate thread through offMain while this thread
        // waits.
        fun ready() = offMain { EphNode.ensureReady(5_000) }
        EphNode.wipe()
        assertTrue(ready())
        val first = JSONObject(ephStatus())
        assertTrue(first.getBoolean("running"))
        // Moving the private static startedAt back by ROTATE_MS makes the next ensureReady rotate,
        // which raises the rotations count by one.
        EphNode::class.java.getDeclaredField("startedAt").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - EphPolicy.ROTATE_MS)
        assertTrue(ready())
        assertEquals(first.getInt("rotations") + 1, JSONObject(ephStatus()).getInt("rotations"))
        // The first network report, "wifi", keeps the node running. Switching to "cell" stops it
        // asynchronously, so status is polled for up to 3 s.
        EphNode.onNetwork("wifi"); assertTrue(ready())
        EphNode.onNetwork("cell")
        val end = System.currentTimeMillis() + 3_000
        while (JSONObject(ephStatus()).getBoolean("running") && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(JSONObject(ephStatus()).getBoolean("running"))
    }

    /**
     * Runs f on a new thread, joins it and returns its result, so the caller blocks while f's work
     * runs off the calling thread.
     */
    private fun <T> offMain(f: () -> T): T { var r: T? = null; Thread { r = f() }.apply { start(); join() }; return r!! }
}
