/*
 * Turns a method name plus JSON arguments into a call on a ZkNative binding and returns the result
 * as JSON text. handle parses the argument text, and each branch checks its fields (network, hex
 * keys, u32 values, fixed-length base64 requests) before making the native call. The native side
 * writes into preallocated output buffers, and a negative return becomes a ZkError carrying a
 * short code. minAvail and tooLow form a separate memory gate for callers to consult; handle
 * itself never calls them.
 */
package chat.aster.app

import java.nio.ByteBuffer
import java.util.Base64
import org.json.JSONObject

/**
 * Dispatcher from JSON method calls to the native zk engine.
 */
object ZkBridge {

    /** ABI version the native library must report. */
    const val ABI_V = 2

    /**
     * Methods that minAvail gates at MIN_AVAIL.
     */
    val HEAVY = setOf("prove", "bench")

    /**
     * Pay-engine methods that minAvail gates at PAY_MIN_AVAIL unless a loaded-engine case matches
     * first.
     */
    val PAY_HEAVY = setOf("payProve", "payWarm", "payBench")

    /** Available-memory floor for the [HEAVY] methods. */
    const val MIN_AVAIL = 400L shl 20
    /** Available-memory floor for the [PAY_HEAVY] methods. */
    const val PAY_MIN_AVAIL = 720L shl 20
    /** Available-memory floor for payProve when the pay engine is already loaded. */
    const val PAY_MIN_AVAIL_HELD = 320L shl 20

    /** Per-method memory precondition; null = never gated on memory. */
    fun minAvail(method: String, payLoaded: Boolean): Long? = when {
        method in HEAVY -> MIN_AVAIL
        // Order matters: these payLoaded cases must come before the PAY_HEAVY test, or that test
        // would catch them. Example: payProve needs 320 MiB (320 shl 20) when loaded and 720 MiB
        // when not; payWarm when loaded is not gated.
        method == "payProve" && payLoaded -> PAY_MIN_AVAIL_HELD
        method == "payWarm" && payLoaded -> null
        method in PAY_HEAVY -> PAY_MIN_AVAIL
        else -> null
    }

    /** The pure gate decision: true ⟹ the call MUST be shed without running the prover. */
    fun tooLow(lowMemory: Boolean, availMem: Long, need: Long = MIN_AVAIL): Boolean =
        lowMemory || availMem < need

    /** Fixed request and output buffer sizes shared with the native library. */
    const val PROVE_LEN = 1253
    const val INFO_LEN = 45
    const val BENCH_CAP = 1024
    const val MAX_PROOF = 142296
    const val PAY_REQ_LEN = 2658
    /**
     * 168 * 1024 = 172032 bytes.
     */
    const val MAX_PAY_PROOF = 168 * 1024
    const val POW_OUT_LEN = 28
    const val POW_THREADS = 3

    /**
     * status falls back to "prover" for any negative code not listed here.
     */
    private val CODES = mapOf(-1 to "bad", -2 to "not_loaded", -3 to "circuit", -4 to "witness", -5 to "prover", -6 to "oom")

    /**
     * info, bench and prove use a non-negative return as the byte count written into the output
     * buffer, so 300 means the first 300 bytes are the result; mine treats it as a found flag.
     */
    private fun status(n: Int): Int {
        if (n < 0) throw ZkError(CODES[n] ?: "prover")
        return n
    }

    // the binding is usable only if present and reporting the expected ABI
    private fun native(n: ZkNative?): ZkNative = n?.takeIf { it.abi() == ABI_V } ?: throw ZkError("unsupported")

    /**
     * A missing "net" defaults to -1 and is rejected like any value other than 0 or 1.
     */
    private fun net(a: JSONObject): Int = a.optInt("net", -1).also { if (it != 0 && it != 1) throw ZkError("bad") }

    /**
     * copyOf(n) keeps only the first n bytes, trimming the fixed-size buffer to what the native
     * call reported.
     */
    private fun b64(b: ByteArray, n: Int): String = Base64.getEncoder().encodeToString(b.copyOf(n))

    /**
     * Anything other than exactly 64 hex digits, or a non-hex character, is "bad"; pairs are read
     * most significant digit first.
     */
    private fun hex32(s: String): ByteArray {
        if (s.length != 64) throw ZkError("bad")
        val out = ByteArray(32)
        for (i in 0 until 32) {
            val hi = Character.digit(s[i * 2], 16)
            val lo = Character.digit(s[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) throw ZkError("bad")
            // For "a7", hi=10 and lo=7 give 167, which is stored as the signed byte -89.
            out[i] = (hi shl 4 or lo).toByte()
        }
        return out
    }

    private fun hex(b: ByteArray, n: Int): String {
        val sb = StringBuilder(2 * n)
        for (i in 0 until n) {
            // ushr 4 and 0xF takes the high nibble of the sign-extended int, so byte -89 gives 'a'
            // and then '7', in lowercase.
            sb.append(Character.forDigit(b[i].toInt() ushr 4 and 0xF, 16))
            sb.append(Character.forDigit(b[i].toInt() and 0xF, 16))
        }
        return sb.toString()
    }

    /** Strict u32: a missing, negative, fractional or out-of-range value is an error. */
    private fun u32(a: JSONObject, k: String, max: Long = 0xFFFF_FFFFL): Int {
        // A missing key becomes -1.0 and fails; the negated test also rejects NaN.
        // toLong().toInt() keeps the low 32 bits, so 4294967295 becomes Int -1 with the same bits.
        val d = a.optDouble(k, -1.0)
        if (!(d >= 0 && d <= max) || d != Math.floor(d)) throw ZkError("bad")
        return d.toLong().toInt()
    }

    /** Entry from the transport: malformed JSON is a ZkError("bad"). */
    fun handle(n: ZkNative?, method: String, args: String): String {
        // Any parse failure, including text that is not a JSON object, is "bad" before a binding
        // is touched.
        val a = try { JSONObject(args) } catch (e: Exception) { throw ZkError("bad") }
        return handle(n, method, a)
    }

    /**
     * remove takes "req" out of the argument object. A missing or non-string value, or invalid
     * base64, is "bad".
     */
    private fun takeReq(a: JSONObject): ByteArray = (a.remove("req") as? String ?: throw ZkError("bad"))
        .let { try { Base64.getDecoder().decode(it) } catch (e: IllegalArgumentException) { throw ZkError("bad") } }

    /** Rejects a request of the wrong size as "unsupported". */
    private fun sized(req: ByteArray, len: Int) { if (req.size != len) throw ZkError("unsupported") }

    fun handle(n: ZkNative?, method: String, a: JSONObject): String {
        val out = JSONObject()
        when (method) {
            "abi" -> { out.put("v", (n ?: throw ZkError("unsupported")).abi()) }
            "info" -> {
                val b = ByteArray(INFO_LEN)
                out.put("info", b64(b, status(native(n).info(net(a), b))))
            }
            "bench" -> {
                val b = ByteArray(BENCH_CAP)
                // reps defaults to 5 and is clamped to 1..20, so 50 becomes 20; the first r bytes
                // are decoded as UTF-8.
                val r = status(native(n).bench(net(a), a.optInt("reps", 5).coerceIn(1, 20), b))
                out.put("json", String(b, 0, r, Charsets.UTF_8))
            }
            "powBench" -> {
                val b = ByteArray(BENCH_CAP)
                // pre_bits is capped at 255, while ms defaults to 1000 and is clamped to
                // 100..5000.
                val r = status(native(n).powBench(u32(a, "m_kib"), u32(a, "t"), u32(a, "pre_bits", 255),
                    a.optInt("ms", 1000).coerceIn(100, 5000), b))
                out.put("json", String(b, 0, r, Charsets.UTF_8))
            }
            "prove" -> {
                val req = takeReq(a)
                // The finally zeroes the decoded request even when the size check or native call
                // throws.
                try {
                    sized(req, PROVE_LEN)
                    val b = ByteArray(MAX_PROOF)
                    out.put("proof", b64(b, status(native(n).prove(req, b))))
                } finally { req.fill(0) }
            }
            "mine" -> {
                // all argument parsing happens before the native call
                val d = a.optDouble("d", -1.0)
                // The negated test rejects NaN and negatives; the bound is 2^53, and d.toLong()
                // truncates fractions, so 2.9 becomes 2.
                if (!(d >= 0 && d < 9.007199254740992E15)) throw ZkError("bad")
                // A missing start reads as an empty string and fails; "18446744073709551615"
                // becomes Long -1.
                val start = try { java.lang.Long.parseUnsignedLong(a.optString("start")) }
                    catch (e: NumberFormatException) { throw ZkError("bad") }
                val b = ByteArray(POW_OUT_LEN)
                // native(n) is resolved before the arguments are evaluated left to right, so an
                // unsupported binding is reported ahead of bad arguments.
                val r = status(native(n).powMine(net(a), hex32(a.optString("key")), u32(a, "week"),
                    hex32(a.optString("anchor")), u32(a, "m_kib"), u32(a, "t"),
                    d.toLong(), u32(a, "pre_bits", 255), start, u32(a, "ms", 60000), b))
                // As read here, bytes 0..11 hold the ticket, 12..19 a big-endian next value
                // (ByteBuffer default), and 20..27 the attempt count.
                val bb = ByteBuffer.wrap(b)
                out.put("ticket", if (r == 1) hex(b, 12) else JSONObject.NULL)
                // Printed unsigned, matching the decimal format that start accepts.
                out.put("next", java.lang.Long.toUnsignedString(bb.getLong(12)))
                out.put("attempts", bb.getLong(20))
            }
            "payHold" -> status(native(n).payHold(a.optBoolean("on", false)))

            "payWarm" -> status(native(n).payWarm(net(a)))
            "payProve" -> {
                val req = takeReq(a)
                try {
                    // The size check runs before net is read, so a wrong-sized request reports
                    // "unsupported" even when net is also bad.
                    sized(req, PAY_REQ_LEN)
                    val b = ByteArray(MAX_PAY_PROOF)
                    out.put("proof", b64(b, status(native(n).payProve(net(a), req, b))))
                } finally { req.fill(0) }
            }
            "payBench" -> {
                val b = ByteArray(BENCH_CAP)
                // reps defaults to 3 here, unlike bench, with the same 1..20 clamp.
                val r = status(native(n).payBench(net(a), a.optInt("reps", 3).coerceIn(1, 20), b))
                out.put("json", String(b, 0, r, Charsets.UTF_8))
            }
            else -> throw ZkError("bad")
        }
        // payHold and payWarm put nothing, so they return "{}".
        return out.toString()
    }

    /**
     * The code doubles as the exception message.
     */
    @Suppress("CanBeParameter")
    class ZkError(val code: String) : Exception(code)
}
