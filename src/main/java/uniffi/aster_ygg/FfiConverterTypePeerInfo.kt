/*
 * Converts a PeerInfo to and from a byte buffer, field by field, with read, allocationSize and
 * write each handling its seven fields in one fixed order.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypePeerInfo : FfiConverterRustBuffer<PeerInfo> {
    /**
     * Each converter reads from the buffer's current position and advances it, so this sequence
     * must match write exactly. The argument order must also match the order of the PeerInfo
     * constructor's parameters.
     */
    override fun read(buf: ByteBuffer): PeerInfo {
        return PeerInfo(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The two plain strings are counted at three bytes per character plus four, so the total can
     * exceed what write actually puts. lastError goes through its own optional-string converter.
     */
    override fun allocationSize(value: PeerInfo) = (
            FfiConverterString.allocationSize(value.uri) +
            FfiConverterBoolean.allocationSize(value.up) +
            FfiConverterBoolean.allocationSize(value.inbound) +
            FfiConverterString.allocationSize(value.keyHex) +
            FfiConverterDouble.allocationSize(value.latencyMs) +
            FfiConverterDouble.allocationSize(value.uptimeSecs) +
            FfiConverterOptionalString.allocationSize(value.lastError)
    )

    override fun write(value: PeerInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.uri, buf)
            FfiConverterBoolean.write(value.up, buf)
            FfiConverterBoolean.write(value.inbound, buf)
            FfiConverterString.write(value.keyHex, buf)
            FfiConverterDouble.write(value.latencyMs, buf)
            FfiConverterDouble.write(value.uptimeSecs, buf)
            FfiConverterOptionalString.write(value.lastError, buf)
    }
}
