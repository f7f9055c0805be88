/*
 * Exposes the vault blob store, the keystore slots, the device-key seal and the local store's
 * unlock to the page. Plugin calls queue on one worker thread, so store, keystore and device calls
 * never overlap; only the two hardware-prompt calls run on the main thread instead. The stores are
 * built lazily on first use. run turns each job's JSObject into a resolve and maps the known
 * exception types to reject codes, and key material from the page or the store is zeroed in
 * finally blocks once used.
 */
package chat.aster.app

import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The page's vault: the blob in `files/vault` ([VaultStore]), the keystore slots ([VaultKs]) and the device key
 * sealing a 32-byte secret in that dir ([DevKs]), and the local store's unlock ([YggStore]: its hardware wrap made
 * and opened through [YggAuth]'s prompt, on the main thread with the activity, its password wrap under the page's
 * 32-byte key, lock and wipe). Blobs travel as base64; every other call runs on one worker thread.
 * A refusal rejects with its code (the Err code, or too_big/cas/corrupt/io for the store, or locked/no_wrap/bad_key
 * for the local store's password wrap).
 */
@CapacitorPlugin(name = "AsterVault")
class AsterVaultPlugin : Plugin() {
    /**
     * A single thread is what keeps the blob store's reads and writes in call order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "aster-vault") }
    /**
     * Lazy, so context is read only when the first job needs the directory.
     */
    private val dir by lazy { File(context.filesDir, VaultStore.DIR) }
    private val store by lazy { VaultStore(dir, VaultStore.AndroidIo()) }
    private val ks by lazy { VaultKs(AndroidKsBackend()) }
    private val dev by lazy { DevKs(AndroidDevBackend(context), VaultStore.AndroidIo()) }

    @PluginMethod fun read(call: PluginCall) = run(call) {
        val r = store.read()
        // A missing blob answers only with exists false.
        JSObject().put("exists", r != null).apply {
            if (r != null) put("ver", r.meta.ver).put("mtimeMs", r.meta.mtimeMs).put("size", r.meta.size).put("data", b64(r.bytes()))
        }
    }

    @PluginMethod fun write(call: PluginCall) = run(call) {
        val v = call.data
        // isNull is true for an absent key as well as for JSON null, so either one passes a null
        // expectVer; dropPrev defaults to false.
        JSObject().put("ver", store.write(unb64(call.getString("data")),
            if (v.isNull("expectVer")) null else v.getLong("expectVer"), v.optBoolean("dropPrev")))
    }

    @PluginMethod fun stat(call: PluginCall) = run(call) {
        val s = store.stat()
        JSObject().put("exists", s.exists).put("ver", s.ver).put("size", s.size).put("prevSize", s.prevSize)
            .put("writes", s.writes).put("lastWriteMs", s.lastWriteMs).put("lastWriteBytes", s.lastWriteBytes)
    }

    @PluginMethod fun clear(call: PluginCall) = run(call) { store.clear(); JSObject() }

    @PluginMethod fun create(call: PluginCall) = run(call) {
        val c = ks.create(call.getString("kind", "")!!)
        JSObject().put("id", c.id).put("kcv", c.kcv).put("lvl", c.lvl)
    }

    @PluginMethod fun mix(call: PluginCall) = run(call) {
        JSObject().put("out", b64(ks.mix(call.getString("id", "")!!, call.getString("kcv", "")!!, unb64(call.getString("input")))))
    }

    @PluginMethod fun probe(call: PluginCall) = run(call) {
        val p = ks.probe(call.getString("id", "")!!, call.getString("kcv", "")!!)
        JSObject().put("state", p.state).put("lvl", p.lvl)
    }

    @PluginMethod fun drop(call: PluginCall) = run(call) {
        // Without keep, the set is empty.
        val keep = call.getArray("keep", JSArray())!!.toList<String>().toSet()
        JSObject().put("removed", ks.drop(call.getString("kind", "")!!, keep))
    }

    @PluginMethod fun canUdr(call: PluginCall) = run(call) { JSObject().put("value", dev.canUdr()) }

    @PluginMethod fun hasSb(call: PluginCall) = run(call) { JSObject().put("value", dev.hasSb()) }

    @PluginMethod fun open(call: PluginCall) = run(call) {
        // wantSecret defaults to true.
        val o = dev.open(dir, call.getBoolean("wantSecret", true)!!)
        // The secret's bytes are zeroed once encoded, leaving only the base64 string in the
        // answer.
        JSObject().put("state", o.state).put("id", o.key?.id).put("lvl", o.key?.lvl).put("udr", o.key?.udr)
            .put("secret", o.secret?.let { s -> b64(s).also { s.fill(0) } })
    }

    @PluginMethod fun seal(call: PluginCall) = run(call) {
        val secret = unb64(call.getString("secret"))
        // The page's secret is zeroed whether seal succeeds or throws.
        val k = try {
            dev.seal(dir, secret, call.getString("expectId", "")!!, call.getBoolean("udr", false)!!,
                call.getBoolean("requireUdr", false)!!, call.getBoolean("requireSb", false)!!)
        } finally { secret.fill(0) }
        JSObject().put("id", k.id).put("lvl", k.lvl).put("udr", k.udr)
    }

    @PluginMethod fun wipe(call: PluginCall) = run(call) { JSObject().put("dropped", dev.wipe(listOf(dir))) }

    @PluginMethod fun storeState(call: PluginCall) = run(call) {
        // hw and pw report only whether each wrap blob exists.
        JSObject().put("unlocked", YggStore.isUnlocked()).put("hw", YggStore.readHwBlob(context) != null)
            .put("pw", YggStore.readPwDoc(context) != null)
    }

    /**
     * Runs through prompt, on the main thread with the activity, not on the worker.
     */
    @PluginMethod fun storeWrapHw(call: PluginCall) = prompt(call) { done -> YggAuth.ensureHwWrap(activity, done) }

    @PluginMethod fun storeUnlockHw(call: PluginCall) = prompt(call) { done -> YggAuth.promptUnwrap(activity, done) }

    @PluginMethod fun storeWrapPw(call: PluginCall) = run(call) {
        val key = unb64(call.getString("key"))
        val dek = YggStore.exportDek()
        // A null data key means the store is locked; the key and the data key are zeroed either
        // way.
        try { YggStore.writePwDoc(context, YggCrypto.wrapDekPw(dek ?: throw Refused("locked"), key)) }
        finally { key.fill(0); dek?.fill(0) }
        JSObject()
    }

    @PluginMethod fun storeUnlockPw(call: PluginCall) = run(call) {
        val key = unb64(call.getString("key"))
        val dek = try {
            val doc = YggStore.readPwDoc(context) ?: throw Refused("no_wrap")
            // Any unwrap failure is reported as bad_key, without its cause.
            try { YggCrypto.unwrapDekPw(doc, key) } catch (_: Exception) { throw Refused("bad_key") }
        } finally { key.fill(0) }
        // The data key is zeroed even if the unlock throws.
        try { YggStore.unlockWithDek(dek) } finally { dek.fill(0) }
        // A node that fails to start does not fail the unlock; the answer reports the store's
        // state.
        try { YggNode.startIfReady(context) } catch (_: Exception) {}
        JSObject().put("unlocked", YggStore.isUnlocked())
    }

    @PluginMethod fun storeLock(call: PluginCall) = run(call) { YggStore.lock(); JSObject() }

    @PluginMethod fun storeWipe(call: PluginCall) = run(call) { YggStore.wipeNative(context); JSObject() }

    /** A local-store refusal, rejected with its code. */
    private class Refused(val code: String) : Exception(code)

    /** Runs [job] with YggAuth's prompt on the main thread; its onDone resolves `{unlocked}`. */
    private fun prompt(call: PluginCall, job: ((Boolean) -> Unit) -> Unit) =
        activity.runOnUiThread { job { ok -> call.resolve(JSObject().put("unlocked", ok)) } }

    /**
     * Refused has to be caught before Exception; missing or malformed base64 from unb64 throws
     * IllegalArgumentException and rejects as arg.
     */
    private fun run(call: PluginCall, job: () -> JSObject) = worker.execute {
        try { call.resolve(job()) }
        catch (e: Refused) { call.reject(e.code, e.code) }
        catch (e: VaultKs.Err) { call.reject(e.code, e.code) }
        catch (e: DevKs.Err) { call.reject(e.code, e.code) }
        catch (e: VaultStore.TooBig) { call.reject(e.message, "too_big") }
        catch (e: VaultStore.Cas) { call.reject(e.message, "cas") }
        catch (e: VaultStore.Corrupt) { call.reject(e.message, "corrupt") }
        catch (e: IllegalArgumentException) { call.reject("arg", "arg") }
        catch (e: Exception) { call.reject("io: ${e.javaClass.simpleName}", "io") }
    }

    /**
     * NO_WRAP keeps line breaks out of the base64 sent to the page.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    /**
     * A null string throws IllegalArgumentException, which run rejects as arg.
     */
    private fun unb64(s: String?): ByteArray = Base64.decode(s ?: throw IllegalArgumentException(), Base64.NO_WRAP)
}
