/*
 * Converts a NodeInfo to and from a byte buffer as three length-prefixed UTF-8 strings: address,
 * pubkeyHex, then keypairHex.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeNodeInfo : FfiConverterRustBuffer<NodeInfo> {
    /**
     * Each string read consumes from the buffer's current position, so this order must match
     * write; swapping two lines would raise no error but would quietly swap the fields.
     */
    override fun read(buf: ByteBuffer): NodeInfo {
        return NodeInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: NodeInfo) = (
            FfiConverterString.allocationSize(value.address) +
            FfiConverterString.allocationSize(value.pubkeyHex) +
            FfiConverterString.allocationSize(value.keypairHex)
    )

    override fun write(value: NodeInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.address, buf)
            FfiConverterString.write(value.pubkeyHex, buf)
            FfiConverterString.write(value.keypairHex, buf)
    }
}
