package chat.aster.app

import kotlin.text.Charsets

/** Push watch wire codec: frame padding, error replies and mail-activity hit decoding, plus the
 *  ring/queue decision over decoded hits. */
object WatchCodec {
    /** Frame id of a push. */
    const val ID_PUSH = 0

    /** Length of a hit tail. */
    const val TAIL = 16

    // Pad buckets: a frame is zero-padded to the smallest bucket that holds it.
    private val BUCKETS = intArrayOf(512, 2048, 8192, 16384, 65519)

    /** `le32(id) ++ body` in the smallest bucket ≥ its length; frames past the top bucket keep
     *  their natural (unpadded) length. */
    fun frame(id: Int, body: ByteArray): ByteArray {
        val p = 4 + body.size
        // Example: a 600-byte body gives p = 604, which pads to 2048. A 70_000-byte body gives
        // 70_004 bytes, unpadded.
        val total = BUCKETS.firstOrNull { p <= it } ?: p
        val out = ByteArray(total)
        // The id is written little-endian, low byte first.
        for (i in 0 until 4) out[i] = (id ushr (8 * i)).toByte()
        body.copyInto(out, 4)
        return out
    }

    /** le u32 id, body = the rest. null unless at least one body byte follows the 4-byte header. */
    fun unframe(pt: ByteArray): Pair<Int, ByteArray>? {
        if (pt.size < 5) return null
        // An id whose top byte is ≥ 0x80 decodes as a negative Int.
        val id = (pt[0].toInt() and 0xff) or
            ((pt[1].toInt() and 0xff) shl 8) or
            ((pt[2].toInt() and 0xff) shl 16) or
            ((pt[3].toInt() and 0xff) shl 24)
        return id to pt.copyOfRange(4, pt.size)
    }

    private const val RESP_ERROR = 5
    private const val RESP_MAIL_ACTIVITY = 14

    /** Response tag 0x05 ⇒ the operator refused. */
    fun isError(body: ByteArray): Boolean = body.isNotEmpty() && body[0].toInt() == RESP_ERROR

    /** Text of an Error body. null when not an Error; "" when the text is unreadable or longer
     *  than 512 bytes. */
    fun errorText(body: ByteArray): String? {
        if (!isError(body)) return null
        val p = intArrayOf(1)
        // The length varint starts right after the one-byte tag.
        val n = varint(body, p) ?: return ""
        // `n` is still a Long here. Because it is bounded by 512 first, the `toInt` below cannot
        // truncate.
        if (n > 512 || p[0] + n > body.size) return ""
        return String(body, p[0], n.toInt(), Charsets.UTF_8)
    }

    /** Error texts (including an empty one) that mark a relay without watch support. */
    fun isOldRelay(err: String): Boolean = err == "bad request" || err == "watch: ws only" || err.isEmpty()

    /** The relay's full-set error text. */
    fun isFull(err: String): Boolean = err == "watch: capacity"

    /** Decodes a mail-activity body into `(idx, tail)` hits, each tail 16 bytes. null when the body
     *  is not mail activity or is unreadable. */
    fun hits(body: ByteArray): List<Pair<Int, ByteArray>>? {
        if (body.isEmpty() || body[0].toInt() != RESP_MAIL_ACTIVITY) return null
        val p = intArrayOf(1)
        val count = varint(body, p) ?: return null
        // Refuse absurd counts instead of allocating for them.
        if (count > 4096) return null
        val n = count.toInt()
        val out = ArrayList<Pair<Int, ByteArray>>(n)
        for (i in 0 until n) {
            val ri = varint(body, p) ?: return null
            // The varint allows up to 32 bits. Values above Int.MAX_VALUE are rejected so that
            // `idx` stays a non-negative Int.
            if (p[0] + TAIL > body.size || ri > Int.MAX_VALUE) return null
            val tail = body.copyOfRange(p[0], p[0] + TAIL)
            p[0] += TAIL
            out.add(ri.toInt() to tail)
        }
        return out
    }

    /** Unsigned LEB128 of at most five bytes, advancing `p[0]`; null when truncated, too long, or
     *  above 32 bits. */
    private fun varint(b: ByteArray, p: IntArray): Long? {
        var r = 0L
        var s = 0
        // Shifts 0, 7, 14, 21, 28 allow five bytes at most. Example: 0x96 0x01 decodes to 150.
        while (s <= 28) {
            if (p[0] >= b.size) return null
            val by = b[p[0]++].toInt() and 0xff
            r = r or ((by and 0x7f).toLong() shl s)
            // A fifth byte can carry bits past bit 31. Such values are rejected rather than
            // masked.
            if (by and 0x80 == 0) return if (r <= 0xFFFF_FFFFL) r else null
            s += 7
        }
        return null
    }

    /** Classifies new hits: each matching hit not yet in [rung] is recorded there. A hit on a
     *  non-queue slot rings; the first hit on a queue slot, when [queueAllowed], both rings and
     *  queues. */
    fun decide(
        expect: ByteArray, hits: List<Pair<Int, ByteArray>>, rung: MutableSet<Long>, queueAllowed: Boolean
    ): Decision {
        var ring = false; var queue = false
        for ((idx, tail) in hits) {
            if (!rings(expect, idx, tail)) continue
            // The key is recorded before the queue check, so a queue-slot hit not acted on here is
            // never reconsidered on a later call with the same set.
            if (!rung.add(rungKey(idx, tail))) continue
            // Only the first queue hit in one call rings and queues. Later queue hits in that call
            // add nothing.
            if (isQueueSlot(expect, idx)) { if (queueAllowed && !queue) { ring = true; queue = true } }
            else ring = true
        }
        return Decision(ring, queue)
    }

    class Decision(val ring: Boolean, val queue: Boolean)

    /** Dedup key for a hit: the slot index in the high 32 bits, the tail's first four bytes
     *  (big-endian) in the low 32. */
    fun rungKey(idx: Int, tail: ByteArray): Long =
        (idx.toLong() shl 32) or
            ((tail[0].toLong() and 0xff) shl 24) or
            ((tail[1].toLong() and 0xff) shl 16) or
            ((tail[2].toLong() and 0xff) shl 8) or
            (tail[3].toLong() and 0xff)

    /** True when the expected slot at [idx] is all zero or equals [tail]. */
    fun rings(expect: ByteArray, idx: Int, tail: ByteArray): Boolean {
        if (idx < 0 || (idx + 1) * TAIL > expect.size || tail.size != TAIL) return false
        var zero = true; var isId = true
        for (i in 0 until TAIL) {
            // An all-zero slot is a wildcard and matches any tail.
            val w = expect[idx * TAIL + i]; if (w.toInt() != 0) zero = false
            if (w != tail[i]) isId = false
        }
        return zero || isId
    }

    /** True when the expected slot at [idx] exists and is all zero. */
    fun isQueueSlot(expect: ByteArray, idx: Int): Boolean {
        if (idx < 0 || (idx + 1) * TAIL > expect.size) return false
        for (i in 0 until TAIL) if (expect[idx * TAIL + i].toInt() != 0) return false
        return true
    }
}
