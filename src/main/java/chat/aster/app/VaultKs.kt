package chat.aster.app

import android.os.Build
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/**
 * Device-bound keystore slots: creates MAC keys under random aliases, proves them
 * with a key check value (KCV) and evaluates the MAC, retrying null results.
 */
class VaultKs(
    private val be: KsBackend,
    /** Injectable sleep used between retries. */
    private val nap: (Long) -> Unit = { Thread.sleep(it) },
    private val rnd: SecureRandom = SecureRandom(),
) {
    class Err(val code: String) : Exception("ks: $code")
    data class Created(val id: String, val kcv: String, val lvl: String)
    data class Probe(val state: String, val lvl: String?)

    fun create(kind: String): Created {
        /**
         * singleOrNull rejects "all" (three prefixes) and unknown kinds (none), so only vault or
         * panic slots are created.
         */
        val prefix = prefixes(kind).singleOrNull() ?: throw Err("arg")
        val suffix = ByteArray(8).also { rnd.nextBytes(it) }
        /**
         * 8 random bytes give 16 hex characters, matching ID_RE.
         */
        val id = prefix + hex(suffix) // lifecycle prefix + 16 hex
        // Try StrongBox first, then without it.
        for (sb in booleanArrayOf(true, false)) {
            val kcvBytes = try {
                be.generate(id, sb)
                op(id, KCV_IN)
            } catch (_: Throwable) {
                // Deletes the half-made alias before the next attempt; if the non-StrongBox
                // attempt also fails, create throws "fail".
                runCatching { be.delete(id) }; continue
            }
            // The KCV is the first 16 bytes of the MAC over KCV_IN, as 32 hex characters, matching
            // KCV_RE.
            val kcv = hex(kcvBytes.copyOf(16))
            kcvBytes.fill(0)
            return Created(id, kcv, be.level(id, sb))
        }
        throw Err("fail")
    }

    /**
     * Evaluates the slot's MAC over [input] after checking [kcv] against [id].
     * [Err] carries the reason ("invalid", "absent", "busy", "mismatch", "arg").
     */
    fun mix(id: String, kcv: String, input: ByteArray): ByteArray {
        if (input.isEmpty() || input.size > MAX_IN) throw Err("arg")
        check(id, kcv)
        return op(id, input)
    }

    fun probe(id: String, kcv: String): Probe = try {
        check(id, kcv) // absent/invalid/mismatch throw
        // A null StrongBox request means ksLevel reports hardware keys as "tee" before API 31.
        Probe("ok", be.level(id, null))
    } catch (e: Err) {
        // A malformed id or kcv is reported as "absent" here, not "arg".
        Probe(if (e.code == "arg") "absent" else e.code, null)
    }

    /** Deletes every alias with one of [kind]'s prefixes that is not in [keep]
     *  (keep=∅ = all); returns how many were deleted. */
    fun drop(kind: String, keep: Set<String>): Int {
        val prefixes = prefixes(kind)
        if (prefixes.isEmpty()) throw Err("arg")
        var removed = 0
        for (alias in be.aliases()) {
            // "all" also matches the aster_dev_ks_ prefix, which create never produces.
            if (prefixes.none { alias.startsWith(it) }) continue
            if (alias in keep) continue
            // Failed deletions are skipped and not counted, so the result can be below the number
            // of matching aliases.
            try { be.delete(alias); removed++ } catch (_: Throwable) { /* skip */ }
        }
        return removed
    }

    private fun check(id: String, kcv: String) {
        if (!ID_RE.matches(id) || !KCV_RE.matches(kcv)) throw Err("arg")
        // The KCV is recomputed with the key under id, so a mismatch means that key does not
        // reproduce kcv.
        val d = op(id, KCV_IN)
        try {
            // Constant-time KCV compare.
            if (!MessageDigest.isEqual(kcv.unhex(), d.copyOf(16))) throw Err("mismatch")
        } finally {
            d.fill(0)
        }
    }

    /** MAC with bounded retry/backoff on a null result or failure. An
     *  invalidation ([KsBackend.Invalid]) fails fast — never retried. */
    private fun op(id: String, b: ByteArray): ByteArray {
        var absent = 0
        for (i in 0 until 3) {
            try {
                val d = be.mac(id, b)
                if (d != null) return d
                absent++
            } catch (e: KsBackend.Invalid) {
                throw Err("invalid")
            } catch (_: Throwable) { /* retry */ }
            // Sleeps 250 ms after the first attempt and 750 ms after the second, and not after the
            // third.
            if (i < 2) nap(RETRY_MS[i])
        }
        // "absent" only when all three attempts returned null; any thrown failure among them makes
        // it "busy".
        throw Err(if (absent == 3) "absent" else "busy")
    }

    private fun String.unhex(): ByteArray =
        ByteArray(length / 2) { ((Character.digit(this[2 * it], 16) shl 4) or Character.digit(this[2 * it + 1], 16)).toByte() }

    companion object {
        // Keystore alias prefixes.
        const val VAULT = "aster_vault_ks_"
        const val PANIC = "aster_panic_ks_"

        val ID_RE = Regex("^aster_(vault|panic)_ks_[0-9a-f]{16}$")
        val KCV_RE = Regex("^[0-9a-f]{32}$")

        /** Maximum input length for [mix]. */
        const val MAX_IN = 128

        /** Fixed input whose MAC, truncated to 16 bytes, is the key check value. */
        val KCV_IN = "aster-ks-kcv-v1".toByteArray(Charsets.US_ASCII)
        private val RETRY_MS = longArrayOf(250, 750)

        fun prefixes(kind: String): List<String> = when (kind) {
            "vault" -> listOf(VAULT)
            "panic" -> listOf(PANIC)
            "all" -> listOf(VAULT, PANIC, "aster_dev_ks_")
            else -> emptyList()
        }

        fun hex(b: ByteArray): String =
            b.joinToString("") { "%02x".format(it) }
    }
}

/** Security level of [alias]: "strongbox", "tee" or "sw". Before API 31 the level is
 *  inferred from hardware backing and the StrongBox request [sb]. Any failure yields "sw". */
fun ksLevel(ks: KeyStore, alias: String, sb: Boolean?): String = try {
    val key = ks.getKey(alias, null) as SecretKey
    val f = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
    val info = f.getKeySpec(key, KeyInfo::class.java) as KeyInfo
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) when (info.securityLevel) {
        KeyProperties.SECURITY_LEVEL_SOFTWARE -> "sw"
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
        else -> if (info.isInsideSecureHardware) "tee" else "sw"
    } else if (info.isInsideSecureHardware) {
        if (sb == true) "strongbox" else "tee"
    } else {
        "sw"
    }
} catch (_: Throwable) {
    "sw"
}
