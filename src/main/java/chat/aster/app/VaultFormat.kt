package chat.aster.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Vault blob format. The vault file carries its own whole-blob integrity:
 *
 *   "ASTERVAULT1 <ver> <mtimeMs> <len> <hex>\n" + plaintext
 *
 * where <hex> = SHA-256(LE64(ver) ‖ LE64(mtimeMs) ‖ plaintext) and <len> the exact
 * plaintext byte length. A file with a bad magic, digest, or length is rejected.
 */
object VaultFormat {
    const val MAGIC = "ASTERVAULT1"
    const val HEADER_MAX = 160

    /** A verified view onto the payload of a vault blob. */
    class Parsed(val ver: Long, val mtimeMs: Long, private val buf: ByteArray, private val off: Int) {
        /**
         * The payload runs from off to the end of buf, and verify has already checked that this
         * equals the header's length field.
         */
        val len: Int get() = buf.size - off
        fun text(): String = String(buf, off, len, Charsets.UTF_8)
        fun bytes(): ByteArray = buf.copyOfRange(off, buf.size)
    }

    fun header(ver: Long, mtimeMs: Long, data: ByteArray): ByteArray =
        "$MAGIC $ver $mtimeMs ${data.size} ${digest(ver, mtimeMs, data, 0, data.size)}\n"
            .toByteArray(Charsets.US_ASCII)

    fun encode(ver: Long, mtimeMs: Long, data: ByteArray): ByteArray =
        header(ver, mtimeMs, data) + data

    /** Returns a verified view onto [b], or null on any malformation. */
    fun verify(b: ByteArray): Parsed? {
        // The header line must end within the first HEADER_MAX bytes.
        val headEnd = (0 until minOf(b.size, HEADER_MAX)).firstOrNull { b[it] == '\n'.code.toByte() } ?: return null
        val head = String(b, 0, headEnd, Charsets.US_ASCII)
        val p = head.split(' ')
        if (p.size != 5 || p[0] != MAGIC) return null
        val ver = p[1].toLongOrNull()?.takeIf { it >= 1 } ?: return null
        val mtime = p[2].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        // 67,108,864 bytes is 64 MiB; a larger or negative length field is rejected.
        val len = p[3].toIntOrNull()?.takeIf { it in 0..VaultStore.MAX_BYTES } ?: return null
        // Only lowercase hex is accepted, which matches what hex() emits, so an uppercase digest
        // fails.
        val want = p[4].takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
            ?: return null
        val off = headEnd + 1
        // The length is checked before hashing, so a blob with trailing or missing bytes fails
        // without reading past b.
        if (b.size - off != len) return null
        if (digest(ver, mtime, b, off, len) != want) return null
        return Parsed(ver, mtime, b, off)
    }

    fun digest(ver: Long, mtimeMs: Long, b: ByteArray, off: Int, len: Int): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The 16-byte prefix is ver then mtimeMs, each little-endian; ver=1 begins 01 00 00 00 00
        // 00 00 00.
        md.update(
            ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(ver).putLong(mtimeMs).array()
        )
        md.update(b, off, len)
        return md.digest().hex()
    }

    fun sha256hex(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).hex()

    private fun ByteArray.hex(): String {
        val out = StringBuilder(size * 2)
        for (x in this) {
            val v = x.toInt() and 0xff
            // Masking turns byte 0xAB (-85 signed) into 171, which emits "ab".
            out.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0xf])
        }
        return out.toString()
    }
}
