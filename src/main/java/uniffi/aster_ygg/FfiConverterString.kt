package uniffi.aster_ygg

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    // Note: we don't inherit from FfiConverterRustBuffer, because we use a
    // special encoding when lowering/lifting.  We can use `RustBuffer.len` to
    // store our length and avoid writing it out to the buffer.
    override fun lift(value: RustBuffer.ByValue): String {
        // The buffer is freed in finally, even if copying fails; the string is built from a copy,
        // so freeing it afterwards is fine.
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        // The 4-byte prefix is the UTF-8 byte count; a negative count makes ByteArray throw.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    /**
     * With REPORT, a lone surrogate makes encode throw.
     */
    fun toUtf8(value: String): ByteBuffer {
        // Make sure we don't have invalid UTF-16, check for lone surrogates.
        return Charsets.UTF_8.newEncoder().
            onMalformedInput(CodingErrorAction.REPORT).
            encode(CharBuffer.wrap(value))
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // Copy the encoded bytes directly into a newly allocated `RustBuffer`.
        val rbuf = RustBuffer.alloc((byteBuf.limit() ).toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // We aren't sure exactly how many bytes our string will be once it's UTF-8
    // encoded.  Allocate 3 bytes per char - that's the maximum - plus 4 for the length.
    override fun allocationSize(value: String) = (value.length.toULong() * 3UL) + 4UL

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // Prefix with the byte count, not value.length: "é" is one char but two bytes.
        buf.putInt(byteBuf.limit() )
        buf.put(byteBuf)
    }
}
