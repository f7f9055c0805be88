/*
 * Drives the AsterZk plugin the way the page does, sending a method name and JSON options through
 * host.call, which ZkBridge routes to the native library, then checks the returned data or error
 * code. The helpers build Base64 request bytes, decode proofs, set the memory figures that the
 * shadowed ActivityManager reports, and run one mining call with fixed parameters. The code helper
 * skips the host and calls ZkBridge.handle directly. It maps a thrown ZkError to its code and a
 * normal return to "ok", so argument checks and a null native can be tried without the page layer.
 */
package chat.aster.app

import android.app.ActivityManager
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AsterZk from the page, through ZkBridge and the native stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AsterZkTest {
    /**
     * Assigned by start before each test, so every test talks to a freshly started host.
     */
    private lateinit var host: AppHost

    @Before fun start() { host = AppHost().start() }

    /**
     * The options go as a raw JSON string, and "{}" is the default when a method takes none.
     */
    private fun zk(method: String, opts: String = "{}") = host.call("AsterZk", method, opts)
    /**
     * The bytes count up from zero, and toByte wraps them past 127. For example, req(3) encodes
     * the bytes 0, 1, 2 as "AAEC".
     */
    private fun req(n: Int) = Base64.getEncoder().encodeToString(ByteArray(n) { it.toByte() })
    private fun proof(a: AppHost.Answer) = Base64.getDecoder().decode(a.data.getString("proof"))
    /**
     * The value is in bytes, so 500L shl 20 is 500 MiB and 1L shl 30 is 1 GiB. The low flag sets
     * MemoryInfo.lowMemory, which the bench check uses independently of the byte count.
     */
    private fun memory(avail: Long, low: Boolean = false) =
        shadowOf(host.activity.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = avail; lowMemory = low })
    /**
     * The key and anchor are 32 bytes each in hex, start is a decimal string, preBits sets the
     * difficulty and ms bounds the search time.
     */
    private fun mine(preBits: Int, ms: Int) = zk("mine", """{"net":0,"key":"${"ab".repeat(32)}","week":2900,
        "anchor":"${"0c".repeat(32)}","m_kib":8,"t":1,"d":1000,"pre_bits":$preBits,"start":"5","ms":$ms}""").data
    private fun code(method: String, args: String, n: ZkNative? = ZkLib.get()) =
        try { ZkBridge.handle(n, method, args); "ok" } catch (e: ZkBridge.ZkError) { e.code }

    @Test fun abi() = assertEquals(ZkBridge.ABI_V, zk("abi").data.getInt("v"))

    @Test fun infoPerNet() {
        // Only nets 0 and 1 are shown as valid here, and each yields an info blob of exactly
        // INFO_LEN bytes.
        val i0 = Base64.getDecoder().decode(zk("info", """{"net":0}""").data.getString("info"))
        val i1 = Base64.getDecoder().decode(zk("info", """{"net":1}""").data.getString("info"))
        assertEquals(ZkBridge.INFO_LEN, i0.size)
        assertFalse(i0.contentEquals(i1))
    }

    @Test fun badNetRejects() = assertEquals("bad", zk("info", """{"net":2}""").code)

    /**
     * An exact PROVE_LEN request yields a non-empty proof no longer than MAX_PROOF. One byte short
     * is answered "unsupported", not "bad".
     */
    @Test fun proveTakesOnlyItsRequestLength() {
        val p = proof(zk("prove", """{"req":"${req(ZkBridge.PROVE_LEN)}"}"""))
        assertTrue(p.isNotEmpty() && p.size <= ZkBridge.MAX_PROOF)
        assertEquals("unsupported", zk("prove", """{"req":"${req(ZkBridge.PROVE_LEN - 1)}"}""").code)
    }

    /**
     * Asking for 50 reps is reported back as 20, so the bench clamps the count instead of
     * rejecting it.
     */
    @Test fun benchClampsReps() =
        assertEquals(20, JSONObject(zk("bench", """{"net":0,"reps":50}""").data.getString("json")).getInt("reps"))

    @Test fun payEngine() {
        assertEquals("{}", zk("payHold", """{"on":true}""").data.toString())
        assertEquals("{}", zk("payWarm", """{"net":0}""").data.toString())
        assertTrue(proof(zk("payProve", """{"net":0,"req":"${req(ZkBridge.PAY_REQ_LEN)}"}""")).isNotEmpty())
        // Two reps is under the cap, so payBench reports it unchanged.
        assertEquals(2, JSONObject(zk("payBench", """{"net":1,"reps":2}""").data.getString("json")).getInt("reps"))
    }

    @Test fun mineFindsLowDifficultyOnly() {
        // At 2 bits the 20 s budget finds a ticket. Its 24 characters start with the week as eight
        // hex digits, so week 2900 gives "00000b54".
        val low = mine(2, 20_000)
        val ticket = low.getString("ticket")
        assertEquals(24, ticket.length)
        assertTrue(ticket.startsWith("%08x".format(2900)))
        // At 64 bits the 300 ms budget ends without a ticket. next resumes the count: start 5
        // plus, say, 1000 attempts gives "1005".
        val high = mine(64, 300)
        assertTrue(high.isNull("ticket"))
        assertEquals(5 + high.getLong("attempts"), high.getString("next").toLong())
    }

    @Test fun powBench() =
        assertTrue(JSONObject(zk("powBench", """{"m_kib":8,"t":1,"pre_bits":4,"ms":100}""").data.getString("json")).getLong("hashes") > 0)

    @Test fun memoryFloors() {
        // 500 MiB is enough for prove, but payProve answers "oom" because the pay engine has not
        // been loaded.
        memory(500L shl 20)
        assertTrue(zk("prove", """{"req":"${req(ZkBridge.PROVE_LEN)}"}""").ok)
        val pay = """{"net":0,"req":"${req(ZkBridge.PAY_REQ_LEN)}"}"""
        assertEquals("oom", zk("payProve", pay).code)
        memory(1L shl 30)
        // With 1 GiB available, holding and warming load the pay engine, after which payProve
        // passes at the same 500 MiB that failed before.
        zk("payHold", """{"on":true}""")
        assertTrue(zk("payWarm", """{"net":0}""").ok)
        memory(500L shl 20)
        assertTrue(zk("payProve", pay).ok)
        // The lowMemory flag makes bench fail even with 8 GiB free. mine still succeeds because it
        // has no floor, as floorsPerMethod shows.
        memory(8L shl 30, low = true)
        assertEquals("oom", zk("bench", """{"net":0}""").code)
        assertTrue(mine(2, 20_000).has("ticket"))
    }

    @Test fun floorsPerMethod() {
        // null means no floor: payWarm once the pay engine is loaded, and mine at any time.
        assertNull(ZkBridge.minAvail("payWarm", payLoaded = true))
        assertNull(ZkBridge.minAvail("mine", payLoaded = false))
        // With the first argument false, exactly MIN_AVAIL passes and one byte less is too low.
        assertFalse(ZkBridge.tooLow(false, ZkBridge.MIN_AVAIL))
        assertTrue(ZkBridge.tooLow(false, ZkBridge.MIN_AVAIL - 1))
    }

    @Test fun argumentChecks() {
        val key = "ab".repeat(32)
        // These are the fields shared by the mine cases, and each entry adds its own key, d and
        // start.
        val mine = """"net":0,"anchor":"$key","m_kib":8,"t":1,"week":1"""
        // In order, each case must give "bad": malformed JSON, unknown method, missing net,
        // non-Base64 req, missing req, a 65-character key, a non-hex key, negative d, non-numeric
        // start, fractional m_kib, and m_kib of 2^32.
        for ((method, args) in listOf(
            "info" to "{", "nope" to "{}", "info" to "{}", "prove" to """{"req":"@@"}""", "prove" to "{}",
            "mine" to """{$mine,"key":"${key}0","d":1,"start":"0"}""", "mine" to """{$mine,"key":"${"zz".repeat(32)}","d":1,"start":"0"}""",
            "mine" to """{$mine,"key":"$key","d":-1,"start":"0"}""", "mine" to """{$mine,"key":"$key","d":1,"start":"x"}""",
            "powBench" to """{"m_kib":8.5,"t":1}""", "powBench" to """{"m_kib":4294967296,"t":1}""",
        )) assertEquals("$method $args", "bad", code(method, args))
        // With no native library passed in, even a valid call reports "unsupported".
        assertEquals("unsupported", code("info", """{"net":0}""", null))
    }
}
