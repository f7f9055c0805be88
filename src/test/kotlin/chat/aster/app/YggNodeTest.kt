/*
 * Runs the Ygg node, peer resolution and replacement, and relay-table parsing inside Robolectric.
 * The native library's fetch base is steered by an environment variable set through libc's setenv
 * over JNA. Also defines idleUntil, which the other Ygg tests use to wait on background work while
 * running the main looper. Node callbacks arrive through a main-looper Handler, so every wait must
 * idle that looper. Each test ends by stopping the global node and locking YggStore.
 */
package chat.aster.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import uniffi.aster_ygg.PeerInfo
import uniffi.aster_ygg.peerList

/** The stand-in's settings are read from the environment on every call. */
interface LibC : Library { fun setenv(k: String, v: String, overwrite: Int): Int }
/**
 * The C library is loaded once, on first use.
 */
val libc: LibC by lazy { Native.load("c", LibC::class.java) }

/** Runs the main looper until [cond] holds, letting background threads work meanwhile. */
fun idleUntil(ms: Long = 20_000, cond: () -> Boolean): Boolean {
    // The deadline is wall-clock time, 20 s by default.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        // Running posted main-looper tasks delivers callbacks. The 20 ms sleep gives background
        // threads time in between.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline counts a condition that came true during the final sleep.
    return cond()
}

// The shadows as the other Ygg tests have them, so all share one sandbox: the JVM loads libaster_ygg for one class loader only.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class YggNodeTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val main = Handler(Looper.getMainLooper())
    private val key = "0123456789abcdef".repeat(4)

    @After fun stop() { YggNode.stopGlobal(); YggStore.lock() }

    /**
     * Blocks until the start callback runs, and returns the identity it passed, which may be null.
     */
    private fun start(node: YggNode, peers: List<String>): YggNode.Identity? {
        var id: YggNode.Identity? = null
        var done = false
        node.start(peers, true, main) { id = it; done = true }
        assertTrue(idleUntil { done })
        return id
    }

    @Test fun nodeStartsWithStoredOrFreshKeyListsPeersAndPings() {
        // A fixed DEK unlocks YggStore, so the node's key pair can be stored and read back.
        YggStore.unlockWithDek(ByteArray(32) { 7 })
        // This socket accepts connections, so the tls peer comes up. The tcp peer on port 1 is
        // expected to stay down, giving up states true and false.
        val peer = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
        val uri = "tls://127.0.0.1:${peer.localPort}?key=$key"
        val node = YggNode(app)
        val fresh = start(node, listOf(uri, "tcp://127.0.0.1:1"))!!
        // A fresh key is kept, so the next start has the same identity.
        val stored = YggStore.getString(app, YggNode.PREF_KEYPAIR, "")!!
        // The stored pair is 128 hex characters, and its last 64 are the public key.
        assertEquals(128, stored.length)
        assertEquals(stored.substring(64), fresh.pubkeyHex)
        assertTrue(fresh.address.matches(Regex("^[23][0-9a-f]{2}:.*")))
        var peers: List<PeerInfo> = emptyList()
        var pong: Long? = null
        val nonce = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val l = object : YggNode.Listener {
            override fun onPeers(p: List<PeerInfo>) { peers = p }
            override fun onPong(n: ByteArray, rttMs: Long) { if (n.contentEquals(nonce)) pong = rttMs }
            // Any reported error fails the test.
            override fun onError(where: String, e: Exception) { throw AssertionError("$where: $e") }
        }
        node.refreshPeers(main, l)
        node.ping(YggNode.ASTER_ECHO_KEY, nonce, main, l)
        assertTrue(idleUntil { peers.isNotEmpty() && pong != null })
        assertEquals(listOf(true, false), peers.map { it.up })
        node.routerRefresh()
        YggNode.stopGlobal()
        // A second node, started with no peers, reads the stored key and gives an identity equal
        // to the first.
        assertEquals(fresh, start(YggNode(app), emptyList()))
        peer.close()
    }

    @Test fun fallbackPeersJoinWhenNoPeerComesUpOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Marking the active network as having internet makes the node count as online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        start(YggNode(app), listOf("tls://127.0.0.1:1?key=$key"))
        assertFalse(YggNode.fallbackEngaged)
        // Two 31 s advances of looper time, each followed by a real pause for background threads,
        // must engage the fallback, which then adds every FALLBACK_PEERS entry.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); Thread.sleep(1500) }
        assertTrue(idleUntil { YggNode.fallbackEngaged })
        assertTrue(peerList().map { it.uri }.containsAll(YggNode.FALLBACK_PEERS))
    }

    @Test fun peersComeFromTheLoopbackListCachedThenRefetchedOrFromTheSnapshot() {
        val hits = AtomicInteger()
        val served = "tls://peer.test:443?key=$key"
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Counts fetches. The list has an up tls peer, a down tls peer and a tcp peer with no
        // status, and only the up tls peer is expected in the result.
        http.createContext("/api/v1/peers") { ex ->
            hits.incrementAndGet()
            val body = """{"peers":[{"uri":"$served","protocol":"tls","status":"up"},
                {"uri":"tls://down.test:1?key=$key","protocol":"tls","status":"down"},
                {"uri":"tcp://plain.test:1","protocol":"tcp"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.start()
        // Points the fetch at the local server, overwriting any earlier value.
        libc.setenv("ASTER_YGG_FETCH_BASE", "http://127.0.0.1:${http.address.port}", 1)
        var ready = false
        // Peers are resolved only after NetEngine reports it is ready.
        NetEngine.ensureInit(app) { ready = it }
        assertTrue(idleUntil { ready })
        fun resolve(): List<String> {
            var out: List<String>? = null
            // Resolves on a worker thread joined for up to 20 s. out!! fails the test if the
            // thread has not finished.
            Thread { out = YggPeers.resolvePeers(app) }.apply { start(); join(20_000) }
            return out!!
        }
        assertEquals(YggNode.DEFAULT_PEERS + served, resolve())
        // The second resolve is served from the cache, so the server still counts one hit.
        assertEquals(YggNode.DEFAULT_PEERS + served, resolve())
        assertEquals(1, hits.get())
        // The cache's clock is the wall clock: its stored times are moved back instead.
        fun age(hours: Long) = app.getSharedPreferences("aster_ygg", 0).let { p ->
            p.edit().apply { for (k in listOf("ygg_peers_cache_ts", "ygg_peers_last_try")) putLong(k, p.getLong(k, 0) - hours * 3_600_000) }.commit()
        }
        // At 25 hours old the cache is refetched.
        age(25)
        resolve()
        assertEquals(2, hits.get())
        // Past the stale limit, with the list gone, the snapshot fills 12 dial slots.
        http.stop(0)
        // Eight days back, with the server stopped, nothing fresh is left, so the snapshot
        // supplies the dial list.
        age(8 * 24)
        val dial = resolve()
        assertEquals(YggNode.DEFAULT_PEERS, dial.take(YggNode.DEFAULT_PEERS.size))
        assertTrue(dial.drop(YggNode.DEFAULT_PEERS.size).all { it in YggNode.FSKY_SNAPSHOT })
        assertEquals(YggNode.DEFAULT_PEERS.size + 12, dial.size)
    }

    @Test fun peerPoolSamplesDedupesAndHandsOutSpares() {
        val live = (1..6).map { "tls://p$it.test:1?key=$key" }
        // Returns the dial list first and the spares second.
        val (dial, spares) = YggPeers.sample(live)
        // Four live picks are dialed after the defaults, the rest kept as spares.
        assertEquals(YggNode.DEFAULT_PEERS, dial.take(YggNode.DEFAULT_PEERS.size))
        assertEquals(YggNode.DEFAULT_PEERS.size + 4, dial.size)
        assertEquals(live.toSet(), (dial.drop(YggNode.DEFAULT_PEERS.size) + spares).toSet())
        // Defaults win on a shared endpoint.
        assertEquals(YggNode.DEFAULT_PEERS, YggPeers.sample(listOf(YggNode.DEFAULT_PEERS[0].substringBefore('?') + "?key=$key")).first)
        // The snapshot's reserved keys never reach the main node.
        assertTrue(YggPeers.sample(emptyList()).let { it.first + it.second }.none { p -> EphPeers.RESERVED_KEYS.any { p.endsWith(it) } })

        val a = "tls://a.test:1?key=$key"
        // Candidates are a, a plain tcp peer, b and c. c is already dialed, and cap is 2.
        val r = YggPeerReplace(listOf(a, "tcp://plain.test:1", "tls://b.test:1?key=$key", "tls://c.test:1?key=$key"),
            listOf("tls://c.test:1?key=$key"), cap = 2)
        // The last argument, 200.0 against 20.0, is what sets slow apart from fast.
        val slow = YggPeerReplace.Seen("tls://x.test:1?key=$key", true, 200.0)
        val fast = YggPeerReplace.Seen("tls://y.test:1?key=$key", true, 20.0)
        // The first sighting only records the peers, so nothing is replaced.
        assertEquals(emptyList<String>(), r.onPeers(listOf(slow, fast)))
        // Only the slow peer that dropped out is replaced; plain and already-dialed spares are skipped.
        assertEquals(listOf(a), r.onPeers(emptyList()))
        // The fast peer dropping out is not replaced.
        assertEquals(emptyList<String>(), r.onPeers(listOf(fast)))
        assertEquals(emptyList<String>(), r.onPeers(emptyList()))
        assertFalse(r.exhausted)
        // The slow peer drops out again, and b is handed out. After a and b, exhausted is true.
        r.onPeers(listOf(slow)); assertEquals(listOf("tls://b.test:1?key=$key"), r.onPeers(emptyList()))
        assertTrue(r.exhausted)
    }

    @Test fun relayTableParsesItsLinesAndRoundTrips() {
        val k2 = "ab".repeat(32)
        // The input also holds a comment, a blank line, a comma-joined pair, a line without a
        // port, port 70000 and a short key. Three entries survive.
        val t = YggRelays.parse(
            "relay.test:443?key=${key.uppercase()}&split=FIXED12\n# note\n\n[200::1]:9099?key=$k2&sni=r.test, " +
                "10.0.0.1:1?key=$k2&cert=c.test&sni=s.test\nnoport?key=$k2\nh.test:70000?key=$k2\nh.test:1?key=short")
        // Keys and split are lowercased, and the fourth field defaults to the host. When cert is
        // given it takes cert's value over sni. Local ports count up from 18099.
        assertEquals(listOf(
            YggRelays.Entry("relay.test", 443, key, "relay.test", 18099, "fixed12"),
            YggRelays.Entry("200::1", 9099, k2, "r.test", 18100),
            YggRelays.Entry("10.0.0.1", 1, k2, "c.test", 18101),
        ), t)
        assertEquals(t, YggRelays.parse(YggRelays.serialize(t)))
        // For an IP host with no sni or cert, sni is empty.
        assertNull(YggRelays.parseLine("10.0.0.1:1?key=$k2", 1)!!.sni.ifEmpty { null })
        // Forty valid lines are capped at MAX_ENTRIES.
        assertEquals(YggRelays.MAX_ENTRIES, YggRelays.parse((1..40).joinToString("\n") { "h$it.test:1?key=$k2" }).size)
    }
}
