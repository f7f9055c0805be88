/*
 * Drives the AsterNet plugin through AppHost as the page would. Each test sends a NetFrames frame,
 * base64 in a "send" call, and reads frames back from the events that arrive with the answer or
 * later. Setup registers a frame listener and sends HELLO, keeping the reply frames. Request
 * frames carry a 4-byte id and get back a RESULT frame that echoes it, with an ok byte and a text
 * body. The second group of tests calls NetFrames' parsers, policy check and stream state machine
 * directly, with no bridge.
 */
package chat.aster.app

import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import chat.aster.app.NetFrames as F

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AsterNetTest {
    private lateinit var host: AppHost
    /**
     * Frames received and not yet taken: send adds to it, await removes from it.
     */
    private val seen = mutableListOf<F.Frame>()
    private lateinit var hello: List<F.Frame>

    @Before fun up() {
        host = AppHost().start()
        host.call("AsterNet", "addListener", """{"eventName":"frame"}""")
        // Cleared so later awaits cannot pick up HELLO's replies.
        hello = send(F.HELLO, 0).also { seen.clear() }
    }

    /**
     * Events with no data.b64 field are skipped.
     */
    private fun frames(events: List<JSONObject>) =
        events.mapNotNull { e -> e.optJSONObject("data")?.optString("b64")?.let { F.parse(F.b64dec(it)) } }

    private fun send(t: Int, sid: Long, p: ByteArray = ByteArray(0)): List<F.Frame> {
        // Fails the test unless the call resolved; returns only the frames that came with the
        // answer.
        val a = host.call("AsterNet", "send", JSONObject().put("b64", F.b64enc(F.frame(t, sid, p))).toString())
        assertTrue(a.toString(), a.ok)
        return frames(a.events).also { seen += it }
    }

    private fun request(t: Int, body: String = ""): Pair<Boolean, String> {
        // The payload is the id 7 as a little-endian u32, then the body. The RESULT payload is
        // that id, an ok byte (1 means ok) and the body text. Example: [7,0,0,0,1,'{',…] gives
        // true to "{…". single fails unless exactly one RESULT came.
        val r = send(t, 0, F.u32le(7) + body.toByteArray()).single { it.t == F.RESULT }
        assertEquals(7L, F.readU32le(r.payload))
        return (r.payload[4].toInt() == 1) to String(r.payload, 5, r.payload.size - 5)
    }

    /** The next frame of type [t] on stream [sid], waiting for frames that come after the call's answer. */
    private fun await(t: Int, sid: Long): F.Frame {
        // Polls for up to 20 s, failing the test when time runs out.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            seen.firstOrNull { it.t == t && it.sid == sid }?.let { seen.remove(it); return it }
            assertTrue("no frame $t on $sid in ${seen.map { it.t }}", System.currentTimeMillis() < end)
            host.idle()
            // Takes the bridge answers straight from AppHost.evaluated, as AppHost.drain does, but
            // without recording page scripts.
            val s = synchronized(AppHost.evaluated) { AppHost.evaluated.toList().also { AppHost.evaluated.clear() } }
            seen += frames(s.filter { it.startsWith(AppHost.PREFIX) }.map { JSONObject(it.removePrefix(AppHost.PREFIX).removeSuffix(")")) })
            Thread.sleep(20)
        }
    }

    private fun status() = JSONObject(request(F.STATUS).second)

    // ── jobs through the bridge ──────────────────────────────────────────────
    @Test fun helloGivesReadyAndPolicy() {
        // READY: byte 0 is the protocol version, and byte 1 holds capability flags, with CAP_YGG
        // expected set.
        val ready = hello.single { it.t == F.READY }.payload
        assertEquals(F.VER, ready[0].toInt())
        assertTrue(ready[1].toInt() and F.CAP_YGG != 0)
        val policy = hello.single { it.t == F.POLICY }.payload
        // POLICY mirrors NetEngine.cfg: byte 0 is the mode code and byte 1 holds flags, including
        // PF_YGG.
        assertEquals(NetEngine.cfg.modeCode, policy[0].toInt())
        assertEquals(NetEngine.cfg.yggEnabled, policy[1].toInt() and F.PF_YGG != 0)
        assertTrue(AsterNetPlugin.active)
    }

    @Test fun getcfgReturnsStoredPolicy() {
        val ctx = RuntimeEnvironment.getApplication()
        // The stored config is saved first, so GETCFG must report it rather than the engine's
        // current one.
        assertTrue(NetConfigStore.save(ctx, NetConfigStore.Config(NetConfigStore.MODE_ANY, false)))
        val (ok, body) = request(F.GETCFG)
        assertTrue(body, ok)
        assertEquals("any", JSONObject(body).getString("mode"))
        assertFalse(JSONObject(body).getBoolean("yggEnabled"))
    }

    @Test fun setcfgSavesAndReconfiguresOrRefusesWithReason() {
        // An unknown mode is refused with ok 0 and a JSON error reason.
        val (bad, why) = request(F.SETCFG, """{"mode":"loud"}""")
        assertFalse(bad)
        assertEquals("bad mode", JSONObject(why).getString("error"))
        val (ok, body) = request(F.SETCFG, """{"mode":"strict","yggEnabled":true,"yggOnly":false}""")
        assertTrue(body, ok)
        assertTrue(JSONObject(body).getBoolean("persisted"))
        assertEquals("strict", NetEngine.cfg.mode)
        assertEquals("strict", status().getJSONObject("policy").getString("mode"))
        assertEquals("strict", NetConfigStore.load(RuntimeEnvironment.getApplication()).mode)
        // The POLICY push comes after the RESULT, so it is awaited. The test expects 2 as the mode
        // code for strict.
        assertEquals(2, await(F.POLICY, 0).payload[0].toInt())
    }

    @Test fun configSecretSetsTheSecret() {
        val (ok, body) = request(F.CONFIG_SECRET, "hunter2")
        assertTrue(body, ok)
        assertTrue(JSONObject(body).getBoolean("secretSet"))
        // status reports only that a secret is set.
        assertTrue(status().getBoolean("secret"))
    }

    @Test fun fetchReturnsTheBody() {
        // Port 0 lets the system pick a free port. FETCH's body is the URL, and its answer body is
        // the fetched content.
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        srv.createContext("/peers.txt") { ex -> val b = "tls://peer.example:1".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        srv.start()
        try {
            assertEquals(true to "tls://peer.example:1", request(F.FETCH, "http://127.0.0.1:${srv.address.port}/peers.txt"))
        } finally { srv.stop(0) }
    }

    @Test fun openSendMessageClose() {
        val ss = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { ss.accept().use { c -> echo(DataInputStream(c.getInputStream()), c.getOutputStream()) } }
        // Mesh (200::/7) targets go to the node's mesh host, loopback here.
        send(F.OPEN, 3, """{"host":"[200::1]","port":${ss.localPort},"sni":"echo.ygg"}""".toByteArray())
        // OPENED's payload names the transport used.
        assertEquals("ygg", String(await(F.OPENED, 3).payload))
        send(F.SEND, 3, "ping".toByteArray())
        assertEquals("ping", String(await(F.MSG, 3).payload))
        // CLOSE carries a u16 close code; CLOSED must echo 1000 back from the server's close
        // frame.
        send(F.CLOSE, 3, F.u16le(1000))
        assertEquals(1000, F.readU16le(await(F.CLOSED, 3).payload))
        ss.close()
    }

    /**
     * Reads header lines up to the blank one and answers the upgrade. The accept value is Base64
     * of SHA-1 over the client key plus the protocol's fixed GUID.
     */
    private fun echo(inp: DataInputStream, out: java.io.OutputStream) {
        @Suppress("DEPRECATION")
        val key = generateSequence { inp.readLine() }.takeWhile { it.isNotEmpty() }.toList()
            .first { it.startsWith("Sec-WebSocket-Key", true) }.substringAfter(':').trim()
        val acc = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $acc\r\n\r\n".toByteArray())
        while (true) {
            val b0 = inp.read(); if (b0 < 0) return
            // Takes the 7-bit length as the payload size and drops the mask bit. This holds for
            // frames under 126 bytes, as the test sends.
            val n = inp.readUnsignedByte() and 127
            val m = ByteArray(4).also { inp.readFully(it) }
            val p = ByteArray(n).also { inp.readFully(it) }.mapIndexed { i, x -> (x.toInt() xor m[i % 4].toInt()).toByte() }
            // Echoes each frame unmasked, with its first byte unchanged. It stops after echoing a
            // close frame (opcode 8) or at EOF.
            out.write(byteArrayOf(b0.toByte(), n.toByte()) + p)
            if (b0 and 15 == 8) return
        }
    }

    @Test fun openRefusedByPolicyGetsTheReason() {
        // yggOnly on: a clear-net open must draw an ERR frame on its stream, E_VALIDATE then the
        // reason text.
        assertTrue(request(F.SETCFG, """{"yggOnly":true}""").first)
        val err = send(F.OPEN, 5, """{"host":"example.org","port":443}""".toByteArray()).single { it.sid == 5L }
        assertEquals(F.ERR, err.t)
        assertEquals(F.E_VALIDATE, err.payload[0].toInt())
        assertEquals("ygg only", String(err.payload, 1, err.payload.size - 1))
    }

    @Test fun statusReportsTheEngine() {
        val s = status()
        assertTrue(s.getBoolean("configured"))
        assertEquals(NetEngine.cfg.mode, s.getJSONObject("policy").getString("mode"))
    }

    @Test fun serviceFollowsNetworkAndDoze() {
        // The plugin started the service; launchStarted creates it as the OS would.
        val svc = host.launchStarted().single { it is AsterNetService } as AsterNetService
        fun changes() = status().getInt("netChanges")
        // The counter moves on other threads, so bumped polls for up to 10 s until it changes.
        fun bumped(n: Int) { val end = System.currentTimeMillis() + 10_000; while (changes() == n && System.currentTimeMillis() < end) Thread.sleep(50) }
        val n0 = changes()
        val cm = svc.getSystemService(android.net.ConnectivityManager::class.java)!!
        // One network callback must count exactly one change.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        host.idle(); bumped(n0)
        val n1 = changes()
        assertEquals(n0 + 1, n1)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2_100)) // past both debounce windows
        // The Doze broadcast must count one more.
        svc.sendBroadcast(android.content.Intent(android.os.PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        host.idle(); bumped(n1)
        assertEquals(n1 + 1, changes())
    }

    // ── rules the frame channel rests on ─────────────────────────────────────
    @Test fun hostnameRules() {
        assertTrue(F.isHostname("relay-1.example.org"))
        // Rejects a leading or trailing hyphen, an empty or trailing label, an underscore, and
        // numeric forms of an address. It also rejects a label longer than 63 chars.
        for (h in listOf("-a.org", "a-.org", "a..org", "a.org.", "a_b.org", "0x7f.0.0.1", "10.0.0.1", "x".repeat(64) + ".org"))
            assertFalse(h, F.isHostname(h))
    }

    @Test fun ipRules() {
        assertTrue(F.isIpv4("192.0.2.255"))
        // Rejects an octet over 255, a leading zero, and three or five parts.
        for (h in listOf("256.0.0.1", "01.2.3.4", "1.2.3", "1.2.3.4.5")) assertFalse(h, F.isIpv4(h))
        // parseIpv6 gives 16 bytes: "::1" ends in 1, and "200:1::2" starts with 0x02. Too few or
        // too many groups, a doubled "::", a 5-digit group or a non-hex digit gives null.
        assertEquals(1, F.parseIpv6("::1")!![15].toInt())
        assertEquals(0x02, F.parseIpv6("200:1::2")!![0].toInt())
        for (h in listOf("1:2:3:4:5:6:7", "1::2::3", ":::1", "12345::", "1:2:3:4:5:6:7:8:9", "g::1")) assertNull(h, F.parseIpv6(h))
    }

    @Test fun deniedRangesAndKinds() {
        for (a in listOf("0.1.2.3", "10.0.0.1", "127.0.0.1", "100.64.0.1", "169.254.1.1", "172.16.0.1", "192.168.1.1", "224.0.0.1"))
            assertTrue(a, F.isDeniedV4(a))
        assertFalse(F.isDeniedV4("100.128.0.1"))
        for (a in listOf("::", "::1", "fe80::1", "fd00::1", "::ffff:7f00:1", "ff02::1", "201::1")) assertTrue(a, F.isDeniedV6(F.parseIpv6(a)!!))
        assertFalse(F.isDeniedV6(F.parseIpv6("2001:db8::1")!!))
        fun reject(json: String, diag: Boolean = false) =
            try { F.parseOpen(json.toByteArray(), diag); null } catch (e: F.Reject) { e.message }
        assertEquals("open: address denied", reject("""{"host":"127.0.0.1","port":443}"""))
        assertEquals("open: address denied", reject("""{"host":"[fe80::1]","port":443}"""))
        // A 200::/7 host implies the ygg kind, which needs an sni.
        assertEquals("open: ygg needs sni", reject("""{"host":"[200::1]","port":443}"""))
        assertEquals("open: ygg host must be 200::/7", reject("""{"kind":"ygg","host":"example.org","port":443,"sni":"a.b"}"""))
        // Plain ws needs the diag flag, and even then only private addresses are allowed.
        assertEquals("open: plain ws needs diag build", reject("""{"kind":"ws","host":"10.0.0.2","port":80}"""))
        assertEquals("open: plain ws only to private addresses", reject("""{"kind":"ws","host":"8.8.8.8","port":80}""", true))
        assertEquals("open: bad port", reject("""{"host":"example.org","port":70000}"""))
        assertEquals("open: eph has no bypass", reject("""{"host":"example.org","port":443,"bypass":"sos","ident":"eph"}"""))
    }

    @Test fun pathRulesAndJsonRoundTrip() {
        fun path(p: String) = try { F.parseOpen("""{"host":"example.org","port":443,"path":"$p"}""".toByteArray(), false).path } catch (e: F.Reject) { e.message }
        // An empty path becomes "/". A path not starting with '/', one with a space or quote, and
        // a 1025-char path are all refused.
        assertEquals("/", path(""))
        assertEquals("/ws?key=ab%20c", path("/ws?key=ab%20c"))
        for (p in listOf("ws", "/a b", "/a\\\"b", "/" + "a".repeat(1024))) assertEquals(p, "open: bad path", path(p))
        // Round-trips through toJson, with the sni lowercased. With no sni given, it defaults to
        // the lowercased host.
        val r = F.parseOpen("""{"host":"[200::1]","port":9,"sni":"Relay.Example","route":"proxy","split":"fixed8","ident":"eph"}""".toByteArray(), false)
        val back = F.parseOpen(r.toJson().toByteArray(), false)
        assertEquals(listOf("ygg", "200::1", "relay.example", "proxy", "fixed8", "eph"), listOf(back.kind, back.host, back.sni, back.route, back.split, back.ident))
        assertEquals("example.org", F.parseOpen("""{"host":"Example.org","port":443}""".toByteArray(), false).sni)
    }

    @Test fun policyRefusalRules() {
        fun open(json: String) = F.parseOpen(json.toByteArray(), false)
        val ygg = open("""{"host":"[200::1]","port":1,"sni":"a.b"}""")
        val clear = open("""{"host":"example.org","port":443}""")
        val sos = open("""{"host":"example.org","port":443,"bypass":"SOS"}""")
        // ygg is refused with both flags false and passes with both true. With both true a clear
        // open is refused, but an SOS bypass passes.
        assertEquals("ygg disabled", F.policyRefusal(ygg, false, false))
        assertNull(F.policyRefusal(ygg, true, true))
        assertEquals("ygg only", F.policyRefusal(clear, true, true))
        assertNull(F.policyRefusal(sos, true, true))
    }

    @Test fun streamStateMachineErrorPaths() {
        // A close before opening gives CANCEL, and later closes give NONE. A late onOpened is
        // refused, and the first close code is kept. The stream counts toward the limit until
        // terminate, which succeeds only once.
        val cancelled = F.StreamFsm()
        assertEquals(F.CloseAction.CANCEL, cancelled.onClose(4000))
        assertEquals(F.CloseAction.NONE, cancelled.onClose(1000))
        assertFalse(cancelled.onOpened())
        assertEquals(4000, cancelled.closeCode)
        assertTrue(cancelled.countsForLimit)
        assertTrue(cancelled.terminate())
        assertFalse(cancelled.terminate())
        assertFalse(cancelled.countsForLimit)
        val open = F.StreamFsm()
        // onOpened succeeds once. A close after opening acts at once, a second close is ignored
        // and keeps the first code, and a close after terminate does nothing.
        assertTrue(open.onOpened())
        assertFalse(open.onOpened())
        assertEquals(F.CloseAction.CLOSE_NOW, open.onClose(1000))
        assertEquals(F.CloseAction.NONE, open.onClose(1001))
        assertEquals(1000, open.closeCode)
        assertFalse(open.countsForLimit)
        open.terminate()
        assertEquals(F.CloseAction.NONE, open.onClose(1000))
    }
}
