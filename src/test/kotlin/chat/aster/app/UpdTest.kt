/*
 * Tests the self-update path with a random 10,000-byte apk in three 4096-byte chunks, with
 * manifests signed by a fresh Ed25519 key that a one-key table trusts at epoch 1, and with a fixed
 * UpdDevice that reports version code 122. Some tests drive UpdEngine and UpdStore directly under
 * filesDir/upd. Others go through AsterUpdater.submit, whose static fields are put back to a fresh
 * process's values before each test and sometimes swapped for a test engine. The last two tests
 * check NativeRelease's signature and manifest rules on their own.
 */
package chat.aster.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.google.crypto.tink.subtle.Ed25519Sign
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
import java.io.File
import java.math.BigInteger
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** The self-update lane: AsterUpdater.submit, UpdEngine/UpdStore behind a test key table, NativeRelease's rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdTest {
    private val kp = Ed25519Sign.KeyPair.newKeyPair()
    /**
     * One key at epoch 1, with 1 as the second argument; KeyTable.of answers null for a table it
     * refuses, hence the !!.
     */
    private val keys = NativeRelease.KeyTable.of(listOf(NativeRelease.NativeKey(1, kp.publicKey)), 1)!!
    private val signer = "ab".repeat(32)
    private val apk = Random(7).nextBytes(10_000)
    /**
     * Seeded bytes split into chunks at bytes 0-4095, 4096-8191 and 8192-9999; minOf keeps the
     * last chunk at 1808 bytes.
     */
    private val chunks = (0 until 3).map { apk.copyOfRange(it * 4096, minOf(apk.size, it * 4096 + 4096)) }
    /**
     * The chunk table is the three SHA-256 digests back to back, 96 bytes in all; the manifest
     * carries the digest of this table, not the table itself.
     */
    private val table = chunks.fold(ByteArray(0)) { t, c -> t + NativeRelease.sha256(c) }
    private val sha = NativeRelease.hex(NativeRelease.sha256(apk))
    private lateinit var ctx: Context

    /**
     * Installed code 122 is below the manifest's code 200, so offers are newer, and with
     * archiveCheck answering null, finish reaches ready in offerTableChunksFinishGiveReady.
     */
    private val device = object : UpdDevice {
        override val appId = "chat.aster.app"
        override val sdkInt = 35
        override val abis = listOf("arm64-v8a")
        override fun installedCode() = 122L
        override fun installedSigner() = signer
        override fun archiveCheck(apk: File, a: NativeRelease.Artifact): String? = null
        override fun freeBytes() = Long.MAX_VALUE
        override fun nowUnix() = 1000L
    }

    /**
     * extra goes into the top-level object after expires, and art goes into the single artifact;
     * size, chunk, nchunks, sha256 and table match the apk above.
     */
    private fun manifest(seq: Int, extra: String = "", art: String = "") = ("""{"v":1,"kind":"aster-native-release","channel":"stable",""" +
        """"seq":$seq,"created":1,"expires":4102444800$extra,"artifacts":[{"platform":"android","app_id":"chat.aster.app",""" +
        """"version":"0.3.0","code":200,"signer":"$signer","size":10000,"sha256":"$sha","chunk":4096,"nchunks":3,""" +
        """"table":"${NativeRelease.hex(NativeRelease.sha256(table))}"$art}]}""").toByteArray()

    /**
     * The signature covers NativeRelease.signedMessage(json), not the raw bytes; the line reads
     * "ed25519 <epoch> <base64>" and ends in a newline, which lets signatureRules join two lines.
     */
    private fun sigLine(json: ByteArray, key: Ed25519Sign.KeyPair = kp, epoch: Int = 1) =
        "ed25519 $epoch " + Base64.getEncoder().encodeToString(Ed25519Sign(key.privateKey).sign(NativeRelease.signedMessage(json))) + "\n"

    private fun offer(seq: Int) = manifest(seq).let { NetFrames.offerBody(it, sigLine(it).toByteArray()) }

    /**
     * load() reads what an earlier engine saved in the same directory, which is how floorRules and
     * packageReplacedEndsTheReachedJob see a previous engine's floor and job.
     */
    private fun engine() = UpdEngine(UpdStore(File(ctx.filesDir, "upd"), 1, syncDir = {}), device, keys).apply { load() }

    /** AsterUpdater keeps one process's state; each test starts it as a fresh process would. */
    @Before fun fresh() {
        ctx = RuntimeEnvironment.getApplication()
        // Set on the class (receiver null) by name through reflection, so renaming these statics
        // breaks the tests at run time.
        for (f in listOf("app", "engine")) field(f).set(null, null)
        field("callbacksOn").setBoolean(null, false)
        field("installState").set(null, "idle")
    }

    private fun field(name: String) = AsterUpdater::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * t picks the request; as used here, 12 answers status, 13 an offer, 14 the table, 15 a chunk,
     * 16 finish, 17 install and 18 clear. The callback may run on another thread, so the latch
     * makes out visible here, and a reply not given within 20 s fails the test.
     */
    private fun submit(t: Int, body: ByteArray = ByteArray(0)): Pair<Boolean, JSONObject> {
        val done = CountDownLatch(1)
        var out: Pair<Boolean, JSONObject>? = null
        assertTrue(AsterUpdater.submit(ctx, t, body) { ok, b -> out = ok to JSONObject(String(b)); done.countDown() })
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return out!!
    }

    @Test fun statusReportsTheDeviceFacts() {
        val (ok, s) = submit(12)
        assertTrue(ok)
        assertEquals(122, s.getInt("code"))
        assertEquals(35, s.getInt("sdk"))
        assertEquals("0.2.127", s.getString("name"))
        assertEquals("idle", s.getJSONObject("install").getString("state"))
        assertEquals(1, s.getJSONObject("floor").getInt("epoch"))
        assertTrue(s.isNull("job"))
    }

    @Test fun statusThroughThePagesFrames() {
        val host = AppHost().start()
        host.call("AsterNet", "addListener", """{"eventName":"frame"}""")
        fun send(t: Int, p: ByteArray) = host.call("AsterNet", "send", JSONObject().put("b64", NetFrames.b64enc(NetFrames.frame(t, 0, p))).toString())
            .events.mapNotNull { e -> e.optJSONObject("data")?.optString("b64")?.let { NetFrames.parse(NetFrames.b64dec(it)) } }
        send(NetFrames.HELLO, ByteArray(0))
        val r = send(NetFrames.UPD_STATUS, NetFrames.u32le(7)).single { it.t == NetFrames.RESULT }.payload
        // The result payload is the 4-byte little-endian echo of the request's 7, then one byte (1
        // here), then the status JSON from offset 5.
        assertEquals(7L to 1, NetFrames.readU32le(r) to r[4].toInt())
        assertEquals(122, JSONObject(String(r, 5, r.size - 5)).getInt("code"))
    }

    @Test fun theInstalledAppRefusesEveryOfferAsSig() {
        assertFalse(AsterUpdater.supported(ctx))
        // AsterUpdater's own engine is used here rather than the test key table, and it refuses
        // the offer signed by kp with sig.
        assertEquals(false to "sig", submit(13, offer(1)).let { it.first to it.second.getString("error") })
    }

    /** ... and a lost apk takes its chunks with it, at this load and the next. */
    @Test fun offerTableChunksFinishGiveReady() {
        val e = engine()
        assertEquals("table", JSONObject(e.offer(offer(1)).json).getString("state"))
        assertTrue(e.table(table).ok)
        chunks.forEachIndexed { i, c -> assertTrue(e.put(NetFrames.putBody(i.toLong(), c)).ok) }
        val r = JSONObject(e.finish().json)
        assertTrue(r.getBoolean("ready"))
        assertEquals(sha, r.getString("file"))
        // installPlan hands back a Plan whose file hashes to the manifest's sha256.
        assertEquals(sha, NativeRelease.hex(NativeRelease.sha256(e.installPlan().let { (it as UpdEngine.Plan).file.readBytes() })))
        fun store() = UpdStore(File(ctx.filesDir, "upd"), 1, syncDir = {}).apply { load() }
        assertTrue(store().apk(sha).delete())
        // With the apk deleted, a fresh store reports 0 chunks, and it still does on a second
        // load.
        repeat(2) { assertEquals(0, store().got()) }
    }

    @Test fun aWrongChunkIsRefused() {
        val e = engine()
        assertTrue(e.offer(offer(1)).ok)
        // After an offer but before a table, a chunk is answered no-job; a 64-byte table, which
        // lacks the third digest, is bad-table.
        assertEquals("no-job", JSONObject(e.put(NetFrames.putBody(0, chunks[0])).json).getString("error"))
        assertEquals("bad-table", JSONObject(e.table(table.copyOf(64)).json).getString("error"))
        assertTrue(e.table(table).ok)
        val bad = chunks[1].copyOf().also { it[5] = (it[5] + 1).toByte() }
        // Each is refused as bad-chunk: chunk 1 with one byte changed, index 3 past the last index
        // 2, and chunk 1's bytes sent as chunk 2.
        for (body in listOf(NetFrames.putBody(1, bad), NetFrames.putBody(3, chunks[2]), NetFrames.putBody(2, chunks[1])))
            assertEquals("bad-chunk", JSONObject(e.put(body).json).getString("error"))
        assertEquals("incomplete", JSONObject(e.finish().json).getString("error"))
    }

    @Test fun floorRules() {
        val e = engine()
        assertTrue(e.offer(offer(2)).ok)
        assertEquals("older", JSONObject(e.offer(offer(1)).json).getString("error"))
        val other = manifest(2, ""","urgency":1""")
        // The same seq 2 with different content (an added urgency) is a conflict, and status
        // counts it.
        assertEquals("conflict", JSONObject(e.offer(NetFrames.offerBody(other, sigLine(other).toByteArray())).json).getString("error"))
        assertEquals(1L, JSONObject(e.status(emptyMap()).json).getLong("conflicts"))
        // The floor is durable: a reloaded engine keeps seq 2 and its job.
        engine().let { assertEquals(2L, it.floor.seq); assertEquals("table", it.job?.state) }
        val v = NativeRelease.verify(manifest(2), sigLine(manifest(2)).toByteArray(), keys, 1)
        // Floor.of takes the floor of a verified manifest, so that same manifest orders as O_SAME
        // against it, while Floor.initial(1) sees it as newer.
        val f = NativeRelease.Floor.of(v)
        assertEquals(NativeRelease.O_SAME, f.order(v))
        assertEquals(NativeRelease.O_NEWER, NativeRelease.Floor.initial(1).order(v))
        assertEquals(NativeRelease.O_OLDER, NativeRelease.Floor(2, 0, ByteArray(64)).order(v))
        assertEquals(NativeRelease.O_CONFLICT, NativeRelease.Floor(1, 2, ByteArray(64)).order(v))
    }

    @Test fun installStartsASessionAndTheStatusBroadcastRecordsIt() {
        val host = AppHost().start()
        ctx = host.activity.applicationContext
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        field("engine").set(null, engine())
        assertTrue(submit(13, offer(1)).first)
        assertTrue(submit(14, table).first)
        chunks.forEachIndexed { i, c -> assertTrue(submit(15, NetFrames.putBody(i.toLong(), c)).first) }
        assertTrue(submit(16).second.getBoolean("ready"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11)) // installs keep a ten-second gap
        val (ok, r) = submit(17)
        assertTrue(r.toString(), ok)
        assertEquals("session", r.getString("via"))
        host.idle()
        // activeSession is read from AsterUpdater's static field to address the status broadcast
        // below.
        val sid = field("activeSession").getInt(null)
        assertTrue(sid > 0)
        // Sent as the installer would report a session; the receiver must turn STATUS_SUCCESS for
        // this id into install state ok.
        ctx.sendBroadcast(Intent(ctx, UpdStatusReceiver::class.java).setAction(AsterUpdater.ACTION_STATUS)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sid).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        host.idle()
        assertEquals("ok", submit(12).second.getJSONObject("install").getString("state"))
    }

    @Test fun clearResets() {
        field("engine").set(null, engine())
        assertTrue(submit(13, offer(1)).first)
        field("installState").set(null, "failed")
        assertTrue(submit(18).first)
        val s = submit(12).second
        assertTrue(s.isNull("job"))
        assertEquals("idle", s.getJSONObject("install").getString("state"))
    }

    @Test fun packageReplacedEndsTheReachedJob() {
        assertTrue(engine().offer(offer(1)).ok)
        // A second engine on the same directory, whose device reports code 200, the artifact's
        // code, so the saved job counts as reached when the package-replaced broadcast arrives.
        field("engine").set(null, UpdEngine(UpdStore(File(ctx.filesDir, "upd"), 1, syncDir = {}),
            object : UpdDevice by device { override fun installedCode() = 200L }, keys).apply { load() })
        field("installState").set(null, "pending")
        ctx.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.packageName))
        // The broadcast is handled on the main looper, so the looper must be idled before status
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val s = submit(12).second
        assertTrue(s.isNull("job"))
        assertEquals("idle", s.getJSONObject("install").getString("state"))
    }

    @Test fun signatureRules() {
        val json = manifest(1)
        assertEquals(NativeRelease.SIGNED_MSG_LEN, NativeRelease.signedMessage(json).size)
        assertEquals(1, NativeRelease.verify(json, sigLine(json).toByteArray(), keys, 1).epoch)
        fun refused(sig: String, table: NativeRelease.KeyTable = keys) =
            try { NativeRelease.verify(json, sig.toByteArray(), table, 1); "" } catch (x: NativeRelease.Refused) { x.code }
        assertEquals("sig", refused(sigLine(json, Ed25519Sign.KeyPair.newKeyPair())))
        assertEquals("sig", refused(sigLine(json).replace("ed25519", "rsa")))
        assertEquals("sig", refused(sigLine(json, epoch = 2)))
        // Of several lines the highest trusted epoch wins.
        val kp2 = Ed25519Sign.KeyPair.newKeyPair()
        val two = NativeRelease.KeyTable.of(listOf(NativeRelease.NativeKey(1, kp.publicKey), NativeRelease.NativeKey(2, kp2.publicKey)), 1)!!
        assertEquals(2, NativeRelease.verify(json, (sigLine(json) + sigLine(json, kp2, 2)).toByteArray(), two, 1).epoch)
        // A non-canonical S (S + L) and small-order keys or R are refused before Ed25519 itself.
        val msg = NativeRelease.signedMessage(json)
        val sig = Ed25519Sign(kp.privateKey).sign(msg)
        // L is the Ed25519 group order. S is stored little-endian, so it is reversed to big-endian
        // for BigInteger, L is added, and the result is reversed back; copyOf(32) drops a trailing
        // sign byte or pads, and since S + L stays below 2^253 nothing is lost.
        val l = BigInteger.ONE.shiftLeft(252) + BigInteger("27742317777372353535851937790883648493")
        val s2 = (BigInteger(1, sig.copyOfRange(32, 64).reversedArray()) + l).toByteArray().reversedArray().copyOf(32)
        assertTrue(NativeRelease.verifyStrict(kp.publicKey, msg, sig))
        assertFalse(NativeRelease.verifyStrict(kp.publicKey, msg, sig.copyOf(32) + s2))
        assertTrue(NativeRelease.isSmallOrder(NativeRelease.unhex("c7176a703d4dd84fba3c0b760d10670f2a2053fa2c39ccc64ec7fd7792ac03fa")!!))
        assertFalse(NativeRelease.verifyStrict(ByteArray(32).also { it[0] = 1 }, msg, sig))
        // The baked table is the publisher's and empty: nothing is trusted.
        assertNull(NativeRelease.BAKED_TABLE)
        // Listing epoch 2 before epoch 1 makes KeyTable.of answer null.
        assertNull(NativeRelease.KeyTable.of(listOf(NativeRelease.NativeKey(2, kp.publicKey), NativeRelease.NativeKey(1, kp2.publicKey)), 1))
    }

    @Test fun manifestRules() {
        val t = NativeRelease.Target("chat.aster.app", listOf("arm64-v8a"), 122)
        val m = NativeRelease.parseManifest(manifest(1, ""","notes":{"en":"fixes"}"""))
        assertEquals("fixes", m.notesEn)
        assertEquals(NativeRelease.ABI_UNIVERSAL, NativeRelease.select(m, t).artifact?.abi)
        // An x86 device at code 200 gets V_NOTNEWER, because the artifact's code 200 is not above
        // it.
        assertEquals(NativeRelease.V_NOTNEWER, NativeRelease.select(m, NativeRelease.Target("chat.aster.app", listOf("x86"), 200)).verdict)
        assertEquals(NativeRelease.V_HELD, NativeRelease.select(NativeRelease.parseManifest(manifest(1, ""","hold":["android"]""")), t).verdict)
        assertEquals("arm64-v8a", NativeRelease.parseManifest(manifest(1, art = ""","abi":"arm64-v8a"""")).artifacts[0].abi)
        val good = String(manifest(1))
        // Schema 2, an unknown ABI, a wrong chunk count, an Android artifact without its code, seq 0.
        for (bad in listOf(good.replace("\"v\":1", "\"v\":2"), String(manifest(1, art = ""","abi":"mips"""")),
                good.replace("\"nchunks\":3", "\"nchunks\":4"), good.replace(",\"code\":200", ""), String(manifest(0)))) {
            val raw = bad.toByteArray()
            // Each bad manifest is freshly signed with the trusted key, so the schema refusal
            // comes from its content, not from the signature.
            val code = try { NativeRelease.verify(raw, sigLine(raw).toByteArray(), keys, 1); "" } catch (x: NativeRelease.Refused) { x.code }
            assertEquals(String(raw), "schema", code)
        }
    }
}
