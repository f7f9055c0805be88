/*
 * Starts a loopback relay that echoes after a WebSocket upgrade, and checks two Ygg paths against
 * it. The first is the debug screen opened from the service's shortcut: it pings, runs checkups,
 * copies a report and reseeds. The second is YggProxy, which gates upgrades by token and pipes
 * them to the relay chosen from the table. Each test saves a relay table into YggRelays before
 * anything starts, and the node is stopped after every test. Progress is awaited with idleUntil,
 * polling the screen's text while the main looper runs.
 */
package chat.aster.app

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.test.platform.app.InstrumentationRegistry
import androidx.core.content.pm.ShortcutManagerCompat
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** A relay stand-in on loopback: answers a WebSocket upgrade with 101, then sends back what it gets. */
object WsRelay {
    /**
     * Port 0 takes a free port on loopback only. Accepting and serving run on daemon threads, one
     * per connection, so they never keep the JVM alive.
     */
    fun start(): Int {
        val ss = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (true) { val s = ss.accept(); thread(isDaemon = true) { serve(s) } } }
        return ss.localPort
    }

    private fun serve(s: Socket) {
        s.use {
            val ins = s.getInputStream()
            val head = StringBuilder()
            // Reads one byte at a time up to the blank line, and gives up silently if the peer
            // closes first.
            while (!head.endsWith("\r\n\r\n")) { val c = ins.read(); if (c < 0) return; head.append(c.toChar()) }
            // A request with no key is closed without any reply.
            val key = Regex("(?i)Sec-WebSocket-Key: *(\\S+)").find(head)?.groupValues?.get(1) ?: return
            // Computes Sec-WebSocket-Accept as the WebSocket handshake defines it: SHA-1 over the
            // key plus the fixed GUID, encoded as Base64.
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            // After the 101, raw bytes are echoed with no frame parsing until the client closes.
            ins.copyTo(s.getOutputStream())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class YggDebugTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val k1 = "ab".repeat(32)
    private val k2 = "cd".repeat(32)

    @After fun stop() = YggNode.stopGlobal()

    private fun text(a: Activity) = AppHost.visibleText(a)

    @Test fun serviceAndShortcutAtStartOpenTheDebugScreenWhichChecksUpCopiesAndReseeds() {
        val relay = WsRelay.start()
        // One relay entry, with key k1 and an sni, pointing at the echo server.
        YggRelays.save(app, YggRelays.parse("[200::1]:$relay?key=$k1&sni=relay.test"))
        // A peer whose loopback port accepts comes up, so the screen pings.
        app.getSharedPreferences("aster_ygg", 0).edit().putString("ygg_peers_cache", "tls://127.0.0.1:$relay?key=$k2")
            .putLong("ygg_peers_cache_ts", System.currentTimeMillis()).commit()
        val host = AppHost().start()
        // Exactly one YggService must have been started, and its last foreground notification must
        // carry the expected title.
        val fg = host.launchStarted().filterIsInstance<YggService>().single().let { shadowOf(it).lastForegroundNotification!! }
        assertEquals("Фоновая связь", fg.extras.getCharSequence("android.title").toString())
        val sc = ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == "ygg" }
        assertEquals(app.getString(R.string.ygg_shortcut_long), sc.longLabel.toString())
        // Delivering the shortcut intent opens YggDebugActivity and sets yggOpened. Delivering it
        // again while the screen is open starts nothing.
        host.controller.newIntent(sc.intent)
        val dbg = host.launchStarted().single() as YggDebugActivity
        assertTrue(MainActivity.yggOpened)
        host.controller.newIntent(sc.intent)
        assertTrue(host.launchStarted().isEmpty())

        // The screen's own ping burst first, then the checkup it runs after 3 s.
        assertTrue(idleUntil { text(dbg).split("PONG rtt=").size == 4 })
        // Each poll also advances the looper clock by 200 ms, so the delayed checkup fires. The
        // wait allows up to 60 s of wall time.
        val done = idleUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); text(dbg).contains("проверка готова")
        }
        val shown = text(dbg)
        assertTrue(shown, done)
        // The node must show a RUNNING address starting 2 or 3 followed by two hex digits,
        // together with its pubkey, peers and a pong.
        assertTrue(shown, Regex("RUNNING [23][0-9a-f]{2}:").containsMatchIn(shown) && shown.contains("pubkey=") &&
            shown.contains("peers n=") && shown.contains("PONG rtt="))

        // Flattens the view tree depth-first, with each group before its children.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // Fails unless exactly one Button carries the label.
        fun click(label: String) = (views(dbg.window.decorView).single { it is Button && it.text.toString() == label } as Button).performClick()
        click("СКОПИРОВАТЬ ОТЧЁТ")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        val report = clip.getItemAt(0).text.toString()
        // The copied report is flagged with EXTRA_IS_SENSITIVE in the clip description.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // The report must contain each of these pieces, including the relay reached directly and
        // through the proxy's first port, 18099, and its closing line.
        for (want in listOf("## NODE\naddr_fp=", "## PING\necho=8a2c8cc1... sent=3 ok=3", "## MESH\ntarget=[200::1]:$relay sni=relay.test\nstatus=HTTP/1.1 101",
            "## PROXY-SOCK\ntarget=127.0.0.1:18099 status=HTTP/1.1 101", "127.0.0.1:18099 -> [200::1]:$relay", "--- end (node: addr_fp=")) {
            assertTrue(want, report.contains(want))
        }
        // A second checkup copies as partial until it is done, not as the first one's report.
        click("ЗАПУСТИТЬ ПОЛНУЮ ПРОВЕРКУ"); click("СКОПИРОВАТЬ ОТЧЁТ")
        assertTrue(app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.contains("--- PARTIAL"))
        // Three parts means the completion text appears twice: once for each checkup.
        assertTrue(idleUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); text(dbg).split("проверка готова").size == 3
        })
        click("ПЕРЕСЕЯТЬ СТРОКИ + RELOAD")
        assertEquals("reseed", MainActivity.syncState)
        // Destroyed without finishing, as by a rotation: its peer refresh stops with its node.
        ShadowLog.clear()
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(dbg)
        assertFalse(MainActivity.yggOpened)
        // Seven seconds of looper time let any refresh still scheduled run. Android logs a
        // dead-thread warning when a message is sent to a Handler whose looper has quit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertTrue(ShadowLog.getLogs().none { it.msg.orEmpty().contains("dead thread") })
    }

    /** Sends an upgrade to the proxy's [port] and returns the status line; [then] runs on the open socket. */
    private fun upgrade(port: Int, query: String, then: (Socket) -> Unit = {}): String = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 10_000
        s.getOutputStream().write(("GET /?$query HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        val head = StringBuilder()
        // Stops at end of stream as well, so a closed connection still returns whatever head
        // arrived.
        while (!head.endsWith("\r\n\r\n")) { val c = s.getInputStream().read(); if (c < 0) break; head.append(c.toChar()) }
        then(s)
        head.lineSequence().first()
    }

    @Test fun proxyChecksItsTokenPicksTheRelayAndPipes() {
        val relay = WsRelay.start()
        // Two entries on the same relay: the first with sni a.test, the second with none.
        YggRelays.save(app, YggRelays.parse("[200::1]:$relay?key=$k1&sni=a.test\n[200::1]:$relay?key=$k2"))
        uniffi.aster_ygg.nodeStart("", emptyList())
        // Starting twice must not open more ports: status still lists two ports for two entries.
        YggProxy.start(app); YggProxy.start(app)
        val tok = YggProxy.proxyToken
        assertEquals(32, tok.length)
        assertTrue(YggProxy.status().startsWith("listening=18099,18100 entries=2"))
        // Each key is cut to its first 8 characters followed by an ellipsis, and an empty sni is
        // shown as blank.
        assertEquals("127.0.0.1:18099 -> [200::1]:$relay sni=a.test key=abababab...\n" +
            "127.0.0.1:18100 -> [200::1]:$relay sni= key=cdcdcdcd...", YggProxy.tableText())
        // No tok, or a tok with a character in front, gives 403. A valid tok with a key that is in
        // no entry gives 404.
        assertEquals("HTTP/1.1 403 Forbidden", upgrade(18099, "key=$k1"))
        assertEquals("HTTP/1.1 403 Forbidden", upgrade(18099, "key=$k1&tok=x$tok"))
        assertEquals("HTTP/1.1 404 Not Found", upgrade(18099, "key=${"ef".repeat(32)}&tok=$tok"))
        // The index picks by key, any other port serves its own entry; bytes go both ways.
        assertEquals("HTTP/1.1 101 Switching Protocols", upgrade(18099, "key=$k2&tok=$tok"))
        var echo = ""
        assertEquals("HTTP/1.1 101 Switching Protocols", upgrade(18100, "tok=$tok") { s ->
            s.getOutputStream().write("ping".toByteArray()); echo = String(s.getInputStream().readNBytes(4))
        })
        assertEquals("ping", echo)
        // tapText keeps a log line for each refusal and each pipe.
        assertTrue(YggProxy.tapText().contains("refuse 403 Forbidden: bad tok on 18099"))
        assertTrue(YggProxy.tapText().contains("pipe 18100 -> [200::1]:$relay sni="))
    }
}
