/*
 * Starts the app under Robolectric for each test and checks its start-up effects, the AsterPower
 * status keys, AsterLink's refusals of bad URLs and of a call made too soon after another,
 * AsterA11y's claim and font-size push, and which URLs WebUrlGate lets through.
 */
package chat.aster.app

import android.content.Intent
import androidx.core.content.pm.ShortcutManagerCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {
    @Test fun startLoadsThePageRegistersPluginsAndRunsStartUp() {
        val host = AppHost().start()
        val b = host.activity.bridge
        assertEquals("https://localhost", b.webView.url)
        for (p in listOf("AsterPower", "AsterLink", "AsterA11y", "AsterZk", "AsterSite", "AsterNet")) assertNotNull(p, b.getPlugin(p))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedService gives the earliest recorded service start, which must be
        // AsterNetService.
        assertEquals(AsterNetService::class.java.name, app.nextStartedService.component?.className)
        assertEquals(listOf("ygg"), ShortcutManagerCompat.getDynamicShortcuts(host.activity).map { it.id })
    }

    @Test fun powerStatusReportsThePlatformState() {
        val a = AppHost().start().call("AsterPower", "status")
        assertTrue(a.ok)
        assertEquals(setOf("charging", "level", "idle", "screenOn", "doze", "saver", "thermal", "inCall", "metered"), a.data.keys().asSequence().toSet())
        assertEquals(true, a.data.getBoolean("screenOn"))
    }

    @Test fun linkOpensABrowserAndRefusesBadOrHastyCalls() {
        val host = AppHost().start()
        // Refused as bad_url: plain http to a private IPv4 address.
        assertEquals("bad_url", host.call("AsterLink", "open", """{"url":"http://192.168.1.1/"}""").error)
        assertTrue(host.call("AsterLink", "open", """{"url":"https://example.org/a?b=1#c"}""").ok)
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://example.org/a?b=1#c", i.dataString)
        // An open right after a successful one is refused as busy.
        assertEquals("busy", host.call("AsterLink", "open", """{"url":"https://example.org/"}""").error)
    }

    @Test fun a11yReportsClaimsAndPushesChanges() {
        val host = AppHost().start()
        val got = host.call("AsterA11y", "get")
        assertFalse(got.data.getBoolean("pinned"))
        val claimed = host.call("AsterA11y", "claim")
        assertTrue(claimed.data.getBoolean("pinned"))
        // After claim, the WebView's text zoom is held at 100 percent.
        assertEquals(100, host.activity.bridge.webView.settings.textZoom)
        host.fontScale(1.5f)
        val pushed = AppHost.evaluated.last { it.startsWith("window.__asterOnOsText") }
        // The pushed script calls window.__asterOnOsText(json); the JSON between the first '(' and
        // the last ')' carries the new scale.
        assertEquals(1.5, JSONObject(pushed.substringAfter("(").substringBeforeLast(")")).getDouble("scale"), 0.001)
    }

    @Test fun urlGateKeepsLocalAndMalformedHostsOut() {
        // Accepted: https with a public name, a port, a query and escapes, or a public IPv6 or
        // IPv4 literal.
        for (u in listOf("https://example.org", "https://sub.example.org:8443/p?q=1&r=%20", "https://[2001:db8::1]/", "https://93.184.216.34/"))
            assertTrue(u, WebUrlGate.ok(u))
        // Refused: other schemes, local and single-label names, loopback and private addresses in
        // dotted, hex and single-integer forms, IPv6 loopback, link-local and mapped private
        // addresses, user info, a port past 65535, and a space in the host.
        for (u in listOf("ftp://example.org", "https://localhost/", "https://printer.lan/", "https://box.local.", "https://127.0.0.1/",
                "https://0x7f.1/", "https://2130706433/", "https://10.0.0.1/", "https://[::1]/", "https://[fe80::1]/", "https://[::ffff:192.168.0.1]/",
                "https://user@example.org/", "https://example.org:99999/", "https://exa mple.org/", "https://intranet/"))
            assertFalse(u, WebUrlGate.ok(u))
    }
}
