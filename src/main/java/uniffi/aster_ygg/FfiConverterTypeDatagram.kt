/*
 * Converts a Datagram to and from a byte buffer as its fromPubkeyHex string followed by its bytes,
 * with read, allocationSize and write all keeping that field order.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeDatagram : FfiConverterRustBuffer<Datagram> {
    override fun read(buf: ByteBuffer): Datagram {
        return Datagram(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * A 64-character fromPubkeyHex reserves 64 * 3 + 4 = 196 bytes, however short its UTF-8
     * encoding turns out to be.
     */
    override fun allocationSize(value: Datagram) = (
            FfiConverterString.allocationSize(value.fromPubkeyHex) +
            FfiConverterByteArray.allocationSize(value.bytes)
    )

    override fun write(value: Datagram, buf: ByteBuffer) {
            FfiConverterString.write(value.fromPubkeyHex, buf)
            FfiConverterByteArray.write(value.bytes, buf)
    }
}
