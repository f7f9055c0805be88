/*
 * Converts a WsEvent to and from a byte buffer as kind, then code, then its bytes, and keeps that
 * order in read, allocationSize and write.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeWsEvent : FfiConverterRustBuffer<WsEvent> {
    override fun read(buf: ByteBuffer): WsEvent {
        return WsEvent(
            FfiConverterUByte.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: WsEvent) = (
            FfiConverterUByte.allocationSize(value.kind) +
            FfiConverterUShort.allocationSize(value.code) +
            FfiConverterByteArray.allocationSize(value.bytes)
    )

    /**
     * Writes append at the buffer's position, and a ByteBuffer with too little room throws
     * BufferOverflowException, so the buffer needs at least allocationSize(value) bytes remaining.
     */
    override fun write(value: WsEvent, buf: ByteBuffer) {
            FfiConverterUByte.write(value.kind, buf)
            FfiConverterUShort.write(value.code, buf)
            FfiConverterByteArray.write(value.bytes, buf)
    }
}
