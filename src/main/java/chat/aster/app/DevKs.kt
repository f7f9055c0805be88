package chat.aster.app

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * On-device (Keystore-backed) wrapping of a 32-byte secret. The wrapping key lives in the
 * platform keystore under an `aster_dev_ks_`-prefixed alias (StrongBox tried first where
 * available); the wrapped blob is stored in the `aster.devkey` sidecar of a box dir.
 *
 * `aster.devkey` v1 = `ASTERDEVKS1 <aliasid> <lvl> <udr> <wblob-hex>\n`, lvl ∈ strongbox|tee|sw,
 * udr ∈ 0|1, wblob = the 60-byte sealed blob. The AAD is `"aster-devks-v1:" ‖ <aliasid ascii>`.
 */
class DevKs(
    private val be: DevBackend,
    private val io: VaultStore.Io,
    private val nap: (Long) -> Unit = { Thread.sleep(it) },
    private val rnd: SecureRandom = SecureRandom(),
) {
    companion object {
        const val FILE = "aster.devkey"
        const val MAGIC = "ASTERDEVKS1"
        const val PRE = "aster_dev_ks_"
        val ID_RE = Regex("^aster_dev_ks_[0-9a-f]{16}$")
        private val LVL = setOf("strongbox", "tee", "sw")
        /**
         * Sealed blob length; seal() refuses any other size, so every written sidecar passes
         * parse()'s exact-length check.
         */
        const val BLOB = 60
        // pauses between the open attempts in op()
        private val RETRY_MS = longArrayOf(250, 750)
        /**
         * The alias id is bound into the sealed blob, so open must pass the same id that was used
         * at seal time.
         */
        fun aad(id: String): ByteArray = "aster-devks-v1:$id".toByteArray(Charsets.US_ASCII)
    }

    class Err(val code: String) : Exception("devks: $code")

    /** @param secret the opened 32-byte secret, only when it was asked for. */
    class Opened(val state: String, val key: Key?, val secret: ByteArray? = null)

    /** UDR minting needs API 28+ AND the lock screen set up. */
    fun canUdr(): Boolean = be.sdk() >= 28 && runCatching { be.deviceSecure() }.getOrDefault(false)

    /** StrongBox is only considered on API 28+. */
    fun hasSb(): Boolean = be.sdk() >= 28 && runCatching { be.hasStrongBox() }.getOrDefault(false)

    /** The sidecar under [dir], or null when absent. Throws Err("corrupt") on a malformed file. */
    @Throws(Err::class, IOException::class)
    fun read(dir: File): Key? {
        val b = io.read(File(dir, FILE)) ?: return null
        return parse(b) ?: throw Err("corrupt")
    }

    /** Open the wrapping secret. States: none|corrupt|locked|absent|mismatch|invalid|ok|busy. On
     *  "ok" when [wantSecret] the 32-byte secret rides in [Opened.secret]; otherwise it is zeroed. */
    fun open(dir: File, wantSecret: Boolean = true): Opened {
        // A malformed sidecar reports its Err code ("corrupt"); any other read failure reports
        // "busy".
        val k = try { read(dir) }
                catch (e: Err) { return Opened(e.code, null) }
                catch (e: Throwable) { return Opened("busy", null) }
        if (k == null) return Opened("none", null)
        return try {
            val s = op(k)
            // When the caller does not want the secret, it is zeroed before the reference is
            // dropped.
            Opened("ok", k, if (wantSecret) s else run { s.fill(0); null })
        } catch (e: Err) { Opened(e.code, k) }                 // mismatch|invalid|locked|busy|absent
    }

    /**
     * Mint a keystore key, seal [secret] under it, verify the round trip and write
     * `aster.devkey` (then sync the dir); returns the new key record. The current record's id must
     * equal [expectId] ("" = none), else Err("cas"). [requireUdr] refuses with "udr" when UDR
     * cannot be minted, [requireSb] refuses with "sb" without StrongBox or when the minted key
     * does not report strongbox. Attempts go StrongBox then non-StrongBox, UDR first when wanted.
     * On success a different previous alias is dropped; a failed attempt drops the new alias.
     */
    fun seal(
        dir: File, secret: ByteArray, expectId: String,
        udr: Boolean, requireUdr: Boolean = false, requireSb: Boolean = false,
    ): Key {
        if (secret.size != 32) throw Err("arg")
        // A corrupt sidecar counts as no record, so with expectId "" it can be overwritten.
        val cur = try { read(dir)?.id } catch (e: Err) { null }
        if (cur.orEmpty() != expectId) throw Err("cas")  // never replaces a record it hasn't seen
        val wantUdr = udr && canUdr()
        if (requireUdr && !wantUdr) throw Err("udr")
        if (requireSb && !hasSb()) throw Err("sb")
        // The lock check applies only to UDR keys.
        if (wantUdr && locked()) throw Err("locked")   // never mint into a locked screen
        // requireSb allows only StrongBox attempts; below API 28 only non-StrongBox attempts are
        // made.
        val sbs = if (requireSb) listOf(true) else if (be.sdk() >= 28) listOf(true, false) else listOf(false)
        val plan = ArrayList<Pair<Boolean, Boolean>>()
        if (wantUdr) for (sb in sbs) plan.add(sb to true)
        // Example: wantUdr, API 28+, no requirements gives (sb,udr), (tee,udr), (sb,no udr),
        // (tee,no udr). With requireUdr only the first two remain.
        if (!wantUdr || !requireUdr) for (sb in sbs) plan.add(sb to false)
        // 8 random bytes give 16 hex chars, matching ID_RE. The same id is reused by each attempt,
        // because a failed attempt drops it before the next generate.
        val nonce = ByteArray(8).also { rnd.nextBytes(it) }   // 16 hex chars of alias id
        val newId = PRE + VaultKs.hex(nonce)
        val ad = aad(newId)
        for ((sb, u) in plan) {
            var back: ByteArray? = null
            try {
                be.generate(newId, sb, u)
                val blob = be.seal(newId, secret, ad) ?: error("no key")
                back = be.open(newId, blob, ad)
                if (back == null || blob.size != BLOB || !MessageDigest.isEqual(back, secret)) error("round trip")
                back.fill(0)
                // An unknown or failing level falls back to "sw" so that parse() accepts the
                // record.
                val lvl = runCatching { be.level(newId, sb) }.getOrDefault("sw")
                    .let { if (it !in LVL) "sw" else it }
                // continue skips the drop at the loop end, since the alias is already dropped
                // here.
                if (requireSb && lvl != "strongbox") { drop(newId); continue }
                val key = Key(newId, lvl, u, blob)
                try {
                    io.write(File(dir, FILE), format(key), ByteArray(0))
                    io.syncDir(dir)
                } catch (e: Throwable) { drop(newId); throw Err("io") }
                // The old alias is dropped only after the new sidecar is written and the dir
                // synced. A failure before that leaves the old alias for gc().
                if (expectId.isNotEmpty() && expectId != newId) drop(expectId)
                return key
            } catch (e: Err) { throw e } catch (e: Throwable) { back?.fill(0) }
            drop(newId)
        }
        throw Err(if (requireSb) "sb" else if (requireUdr) "udr" else "fail")
    }

    /** Remove the `aster.devkey` files and every [PRE]-alias (failures ignored).
     *  Returns the count of dropped aliases. */
    fun wipe(dirs: List<File>): Int {
        // Every PRE alias is dropped, even ones no listed dir refers to.
        dirs.forEach { runCatching { io.delete(File(it, FILE)) } }
        return dropWhere { true }
    }

    /** Drop every [PRE]-prefixed alias that no sidecar in [dirs] refers to. Returns 0 without
     *  dropping anything when any sidecar cannot be read. Returns the count of dropped aliases. */
    fun gc(dirs: List<File>): Int {
        val kept = HashSet<String>()
        for (d in dirs) {
            // Any unreadable or corrupt sidecar aborts with 0, so no alias is dropped on
            // incomplete knowledge. A missing sidecar is skipped.
            val k = try { read(d) } catch (e: Throwable) { return 0 } ?: continue
            kept.add(k.id)
        }
        return dropWhere { it !in kept }
    }

    private fun dropWhere(p: (String) -> Boolean): Int {
        // A failed listing counts as no aliases, so 0 is returned.
        val aliases = runCatching { be.aliases() }.getOrDefault(emptyList())
        // Short-circuit: non-PRE aliases are never tested or deleted. Only successful deletes are
        // counted.
        return aliases.count { it.startsWith(PRE) && p(it) && drop(it) }
    }

    private fun drop(a: String): Boolean = runCatching { be.delete(a); true }.getOrDefault(false)

    private fun locked(): Boolean = runCatching { be.deviceLocked() }.getOrDefault(false)

    /** Up to three open attempts with pauses between them. A wrong-length result or BadTag is
     *  "mismatch", Invalid is "invalid", a failure while the device is locked is "locked". After
     *  the attempts: "absent" when every open returned null, else "locked" or "busy". */
    private fun op(k: Key): ByteArray {
        var absent = 0
        for (att in 0..2) {
            try {
                val s = be.open(k.id, k.w, aad(k.id))
                if (s != null) {
                    if (s.size != 32) { s.fill(0); throw Err("mismatch") }
                    return s
                }
                absent++
            } catch (e: Err) { throw e
            } catch (e: DevBackend.Invalid) { throw Err("invalid")
            } catch (e: DevBackend.BadTag) { throw Err("mismatch")
            } catch (e: Throwable) { if (locked()) throw Err("locked") }
            // Pauses of 250 ms, then 750 ms; there is no pause after the third attempt.
            if (att < 2) nap(RETRY_MS[att])
        }
        throw Err(if (absent == 3) "absent" else if (locked()) "locked" else "busy")
    }

    // ── the sidecar format ──
    private fun format(k: Key): ByteArray =
        "$MAGIC ${k.id} ${k.lvl} ${if (k.udr) 1 else 0} ${VaultKs.hex(k.w)}\n"
            .toByteArray(Charsets.US_ASCII)

    /** ASCII tokens only (id regex / lvl set / 0|1 / lowercase hex), single LF,
     *  trailing whitespace and CRLF REJECTED — one canonical encoding per key. Null = malformed. */
    private fun parse(b: ByteArray): Key? {
        // The longest valid line is 175 bytes (strongbox level), so 256 only cuts off oversized
        // input. The file must end in LF.
        if (b.size > 256 || b.isEmpty() || b.last() != 10.toByte()) return null
        // A doubled space yields an empty token and a wrong count. A CR before LF lands in the hex
        // token and fails the length check.
        val p = String(b, 0, b.size - 1, Charsets.US_ASCII).split(' ')
        if (p.size != 5 || p[0] != MAGIC || !ID_RE.matches(p[1]) || p[2] !in LVL
            || (p[3] != "0" && p[3] != "1")) return null
        val hx = p[4]
        if (hx.length != BLOB * 2) return null
        // Uppercase hex is rejected, keeping one encoding per key.
        for (c in hx) if (c !in '0'..'9' && c !in 'a'..'f') return null
        val w = ByteArray(BLOB) { (hx.substring(it * 2, it * 2 + 2).toInt(16)).toByte() }
        return Key(p[1], p[2], p[3] == "1", w)
    }

    class Key(val id: String, val lvl: String, val udr: Boolean, val w: ByteArray)
}
