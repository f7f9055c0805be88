/*
 * Drives the vault bridge through a Robolectric AppHost by calling AsterVault methods with JSON
 * arguments, and checks each reply's data or error code. It also exercises VaultStore, DevKs and
 * VaultFormat directly, without the bridge. Byte payloads cross the bridge as Base64 strings. The
 * @After hook locks YggStore and stops the global node, so neither an unlocked store nor a running
 * node carries into the next test.
 */
package chat.aster.app

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class VaultTest {
    /**
     * Started on first use, so formatVerifyRules, which never touches the host, runs without one.
     */
    private val host by lazy { AppHost().start() }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /**
     * Puts the pairs into one JSON object in order and sends its string form to the AsterVault
     * interface. JSONObject.put keeps the last value for a repeated key. The reply carries either
     * data or an error code.
     */
    private fun vault(method: String, vararg kv: Pair<String, Any?>) =
        host.call("AsterVault", method, JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }.toString())

    @After fun lock() { YggStore.lock(); YggNode.stopGlobal() }

    @Test fun writeThenRead() {
        // On an empty vault a write without expectVer makes version 1. The next write passes
        // expectVer 1 and gets 2.
        assertEquals(1, vault("write", "data" to b64("first".toByteArray())).data.getInt("ver"))
        assertEquals(2, vault("write", "data" to b64("second".toByteArray()), "expectVer" to 1).data.getInt("ver"))
        val r = vault("read").data
        assertEquals(2, r.getInt("ver"))
        assertEquals("second", String(Base64.getDecoder().decode(r.getString("data"))))
        val s = vault("stat").data
        // After two writes, stat shows the vault exists, has a nonzero prevSize and has counted
        // both writes.
        assertTrue(s.getBoolean("exists") && s.getLong("prevSize") > 0 && s.getInt("writes") == 2)
        vault("clear")
        assertEquals(false, vault("read").data.getBoolean("exists"))
    }

    @Test fun staleVersionRefused() {
        // expectVer 0 matches an empty vault, so this write makes version 1. The next write still
        // expects 0, is stale and is refused with code cas.
        vault("write", "data" to b64(byteArrayOf(1)), "expectVer" to 0)
        assertEquals("cas", vault("write", "data" to b64(byteArrayOf(2)), "expectVer" to 0).code)
    }

    @Test fun oversizedRefused() =
        assertEquals("too_big", vault("write", "data" to b64(ByteArray(VaultStore.MAX_BYTES + 1))).code)

    @Test fun slotCreateMixProbeDrop() {
        // create returns both an id and a kcv, and mix and probe take the pair together.
        val c = vault("create", "kind" to "vault").data
        val id = c.getString("id"); val kcv = c.getString("kcv")
        val out = vault("mix", "id" to id, "kcv" to kcv, "input" to b64("salt".toByteArray())).data.getString("out")
        // The output is 32 bytes and depends only on slot and input: the same id and salt give the
        // same out again.
        assertEquals(32, Base64.getDecoder().decode(out).size)
        assertEquals(out, vault("mix", "id" to id, "kcv" to kcv, "input" to b64("salt".toByteArray())).data.getString("out"))
        // A kcv that does not match the slot gives the mismatch code, not an output.
        assertEquals("mismatch", vault("mix", "id" to id, "kcv" to "0".repeat(32), "input" to b64(byteArrayOf(1))).code)
        assertEquals("ok", vault("probe", "id" to id, "kcv" to kcv).data.getString("state"))
        // An empty keep list lets drop remove every vault slot, here the one just made, so probe
        // then reports absent.
        assertEquals(1, vault("drop", "kind" to "vault", "keep" to org.json.JSONArray()).data.getInt("removed"))
        assertEquals("absent", vault("probe", "id" to id, "kcv" to kcv).data.getString("state"))
    }

    @Test fun sealThenOpenAndAWrongIdRefused() {
        val secret = ByteArray(32) { it.toByte() }
        // An empty expectId is taken as nothing sealed yet. The returned id is what open must
        // report.
        val id = vault("seal", "secret" to b64(secret), "expectId" to "").data.getString("id")
        val o = vault("open").data
        assertEquals("ok", o.getString("state")); assertEquals(id, o.getString("id"))
        assertArrayEquals(secret, Base64.getDecoder().decode(o.getString("secret")))
        // Resealing while expectId names a different id than the live one is refused as cas.
        assertEquals("cas", vault("seal", "secret" to b64(secret), "expectId" to DevKs.PRE + "0".repeat(16)).code)
        // The sidecar names another live key: the id is bound into the sealed blob, so it does not open.
        val ctx = host.activity
        // A second DevKs seals into a scratch file under cacheDir, only to get another live key id
        // for the sidecar.
        val other = DevKs(AndroidDevBackend(ctx), VaultStore.AndroidIo()).seal(File(ctx.cacheDir, "b"), secret, "", false).id
        val side = File(File(ctx.filesDir, VaultStore.DIR), DevKs.FILE)
        side.writeText(side.readText().replace(id, other))
        assertEquals("mismatch", vault("open").data.getString("state"))
        // After wipe, open finds nothing sealed and reports none rather than mismatch.
        assertEquals(2, vault("wipe").data.getInt("dropped"))
        assertEquals("none", vault("open").data.getString("state"))
    }

    /** The page's local store: a hardware wrap made through the prompt (a cancelled one leaves the store locked), a
     *  password wrap opened only by its key, lock and wipe. */
    @Test fun storeUnlockedByPromptOrPasswordKeyThenWiped() {
        // Lists the true flags among unlocked, hw and pw, always in that fixed order, so each
        // expected list compares exactly.
        fun state() = vault("storeState").data.let { s -> listOf("unlocked", "hw", "pw").filter { s.getBoolean(it) } }
        assertEquals(listOf<String>(), state())
        // The first pass cancels the prompt and the store must stay locked with no wrap recorded.
        // The second pass approves it.
        for (ok in listOf(false, true)) {
            val w = vault("storeWrapHw")
            assertTrue(host.auth(ok))
            // The reply to storeWrapHw arrives only after the prompt is answered, so host.answer
            // collects it then.
            assertEquals(ok, host.answer(w).data.getBoolean("unlocked"))
            if (!ok) assertEquals(listOf<String>(), state())
        }
        assertEquals(listOf("unlocked", "hw"), state())
        val a = b64(ByteArray(32) { 1 })
        // A wrap that cannot be written is refused, not taken as kept.
        val busy = File(host.activity.filesDir, "aster_dek_pw.json.new").apply { mkdirs() }
        assertEquals("io", vault("storeWrapPw", "key" to a).code)
        assertEquals(listOf("unlocked", "hw"), state())
        busy.delete()
        // After storeLock, only the two wraps remain flagged; unlocked is cleared.
        vault("storeWrapPw", "key" to a); vault("storeLock")
        // A wrong key is refused as bad_key and the store stays locked.
        assertEquals("bad_key", vault("storeUnlockPw", "key" to b64(ByteArray(32) { 2 })).code)
        assertEquals(listOf("hw", "pw"), state())
        assertEquals(true, vault("storeUnlockPw", "key" to a).data.getBoolean("unlocked"))
        vault("storeWipe")
        assertEquals(listOf<String>(), state())
    }

    /** A stale or absent expected version is refused with what is stored; null skips the check; a torn live file
     *  falls back to the kept generation, and with none verifying the store is corrupt. */
    @Test fun casPath() {
        // VaultStore is used directly on a cacheDir subdirectory, bypassing the bridge.
        val dir = File(host.activity.cacheDir, "v")
        val s = VaultStore(dir, VaultStore.AndroidIo())
        assertEquals(1, s.write(byteArrayOf(1), 0))
        // The Cas exception carries the expected version (0) and the stored one (1).
        try { s.write(byteArrayOf(2), 0); fail() } catch (e: VaultStore.Cas) { assertEquals(0L to 1L, e.expected to e.stored) }
        assertEquals(2, s.write(byteArrayOf(3), null))
        // One appended byte tears the live file. A fresh store instance reading from disk falls
        // back to the kept generation at version 1, and its next write, expecting 1, makes 2.
        File(dir, VaultStore.FILE).appendBytes(byteArrayOf(0))
        val t = VaultStore(dir, VaultStore.AndroidIo())
        assertEquals(1L, t.read()!!.meta.ver)
        assertEquals(2, t.write(byteArrayOf(4), 1))
        // Both generations are overwritten with a single byte, so neither verifies. The first
        // instance, reading from disk again, throws Corrupt, and stat reports no version.
        File(dir, VaultStore.PREV).writeBytes(byteArrayOf(9))
        File(dir, VaultStore.FILE).writeBytes(byteArrayOf(9))
        try { s.read(); fail() } catch (_: VaultStore.Corrupt) {}
        assertNull(s.stat().ver)
    }

    /** Magic, field count, version ≥ 1, lowercase digest and its value, exact length, a header line within HEADER_MAX. */
    @Test fun formatVerifyRules() {
        val good = VaultFormat.encode(7, 1000, "payload".toByteArray())
        assertEquals("payload", VaultFormat.verify(good)!!.text())
        // The header is everything before the first newline, and each bad case below edits it or
        // the body.
        val head = String(good).substringBefore('\n')
        // The cases are, in order: wrong magic, version 0, an extra field, an uppercased header, a
        // body one byte long, a body one byte short, a changed body, a header with no newline or
        // body, and a version padded with HEADER_MAX zeros so that the header line is too long.
        // The bad text is the assertion message, so a failure names its case.
        for (bad in listOf(
            head.replace("ASTERVAULT1", "ASTERVAULT2") + "\npayload",
            head.replace(" 7 ", " 0 ") + "\npayload",
            "$head 1\npayload",
            head.uppercase() + "\npayload", "$head\npayload!", "$head\npayloa", "$head\nPayload", head,
            head.replace(" 7 ", " ${"0".repeat(VaultFormat.HEADER_MAX)}7 ") + "\npayload",
        )) assertNull(bad, VaultFormat.verify(bad.toByteArray()))
    }
}
