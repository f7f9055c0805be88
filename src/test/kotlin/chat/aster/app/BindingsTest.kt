/*
 * Reaches the generated aster_ygg bindings through YggNode and NetEngine. It checks that records,
 * lists, optionals, byte arrays and strings cross the native boundary intact, and that native
 * failures arrive as YggException subclasses. Results are delivered through a Handler on the main
 * looper into listener, which appends them to got. until keeps idling that looper while it polls,
 * so the posted callbacks actually run. The global node is stopped before and after each test so
 * that no node carries over between tests.
 */
package chat.aster.app

import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import uniffi.aster_ygg.PeerInfo
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.netStatus

/** The UniFFI bindings over the native stand-in, reached through the app's own calls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BindingsTest {
    /**
     * Under Robolectric, posts to the main looper run only when it is idled, which is why until
     * idles it on each round.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A first-in, first-out queue of callback results: peer lists, pong nonces or exceptions.
     */
    private val got = mutableListOf<Any>()
    private val listener = object : YggNode.Listener {
        override fun onPeers(peers: List<PeerInfo>) { got.add(peers) }
        override fun onPong(nonce: ByteArray, rttMs: Long) { got.add(nonce) }
        override fun onError(where: String, e: Exception) { got.add(e) }
    }

    @Before fun setUp() { AndroidKeyStoreProvider.install(); YggNode.stopGlobal() }
    @After fun tearDown() = YggNode.stopGlobal()

    /**
     * Polls for up to 20 s, idling the main looper every 10 ms. It fails with "timed out" if the
     * condition never holds.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Blocks until a callback has arrived, then returns the oldest result.
     */
    private fun next(): Any { until { got.isNotEmpty() }; return got.removeAt(0) }

    @Test fun startUpConfiguresTheEngine() {
        val host = AppHost().start()
        assertTrue(host.launchStarted().any { it is AsterNetService })
        // Configuration finishes in the background, so the test waits for either success or a
        // non-empty error before asserting that no error occurred.
        until { NetEngine.configured || NetEngine.configErr.isNotEmpty() }
        assertEquals("", NetEngine.configErr)
        val st = JSONObject(netStatus())
        assertTrue(st.getBoolean("configured"))
        assertFalse(st.getBoolean("diag"))
        // The status JSON reports the same policy that NetConfigStore builds from the engine's cfg
        // and facts.
        assertEquals(NetConfigStore.policyJson(NetEngine.cfg, NetEngine.facts), st.getJSONObject("policy").toString())
    }

    @Test fun recordsSequencesOptionalsBytesAndStringsRoundTrip() {
        // The first peer listens, so dialling it succeeds. The second port is opened and closed at
        // once, so nothing answers there and its dial fails.
        val up = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val downPort = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).run { close(); localPort }
        val peers = listOf("tcp://127.0.0.1:${up.localPort}", "tls://127.0.0.1:$downPort")
        val node = YggNode(RuntimeEnvironment.getApplication())
        var id: YggNode.Identity? = null
        node.start(peers, false, main) { id = it }
        until { id != null }
        // The address is the stand-in's, derived from the key: 200::/7.
        assertEquals(2, InetAddress.getByName(id!!.address).address[0].toInt() and 0xfe)
        // The public key comes back as 64 hex characters, that is 32 bytes.
        assertEquals(64, id!!.pubkeyHex.length)

        node.refreshPeers(main, listener)
        @Suppress("UNCHECKED_CAST") val list = next() as List<PeerInfo>
        // Peers return in the order given. Only the reachable one is up with a null lastError, and
        // the closed one carries an error starting with "dial".
        assertEquals(peers, list.map { it.uri })
        assertEquals(listOf(true, false), list.map { it.up })
        assertNull(list[0].lastError)
        assertTrue(list[1].lastError!!.startsWith("dial"))

        // The nonce includes 0 and -1, so bytes at both ends of the signed range must survive the
        // round trip.
        val nonce = byteArrayOf(0, 7, -1, 42)
        node.ping(YggNode.ASTER_ECHO_KEY, nonce, main, listener)
        assertArrayEquals(nonce, next() as ByteArray)
        up.close()
    }

    @Test fun nativeErrorsComeBackAsTheirVariant() {
        val node = YggNode(RuntimeEnvironment.getApplication())
        node.refreshPeers(main, listener)
        // Asking for peers before start yields the NoNode variant.
        assertTrue(next() is YggException.NoNode)
        var id: YggNode.Identity? = null
        node.start(emptyList(), false, main) { id = it }
        until { id != null }
        // After start, a key that is not hex yields BadKey instead of a generic error.
        node.ping("not-a-key", byteArrayOf(1), main, listener)
        assertTrue(next() is YggException.BadKey)
    }
}
