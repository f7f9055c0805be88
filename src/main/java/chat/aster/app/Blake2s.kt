/*
 * Supplies BLAKE2s-256 helpers; hash feeds every part into one digest, so hash(a, b) equals
 * hash(cat(a, b)), and hmac builds the usual inner and outer padded hashes over it.
 */
package chat.aster.app

import org.bouncycastle.crypto.digests.Blake2sDigest

/** BLAKE2s-256 for NoiseNK: the hash, HMAC over it (64-byte block) and byte concatenation. */
object Blake2s {
    private const val BLOCK = 64

    fun hash(vararg parts: ByteArray): ByteArray {
        val d = Blake2sDigest(256)
        for (p in parts) d.update(p, 0, p.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        // Keys over 64 bytes are first hashed to 32 bytes, and copyOf then zero-pads the key to
        // the 64-byte block.
        val k = (if (key.size > BLOCK) hash(key) else key).copyOf(BLOCK)
        val ipad = ByteArray(BLOCK) { (k[it].toInt() xor 0x36).toByte() }
        val opad = ByteArray(BLOCK) { (k[it].toInt() xor 0x5c).toByte() }
        return hash(opad, hash(ipad, *parts))
    }

    fun cat(vararg parts: ByteArray): ByteArray {
        val out = ByteArray(parts.sumOf { it.size })
        var o = 0
        for (p in parts) { System.arraycopy(p, 0, out, o, p.size); o += p.size }
        return out
    }
}
