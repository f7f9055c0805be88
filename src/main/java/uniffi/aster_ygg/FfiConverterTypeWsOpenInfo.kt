/*
 * Turns a WsOpenInfo into buffer bytes and back as its id followed by its route, each through its
 * field's converter. read, write and allocationSize must all visit the fields in that same order.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeWsOpenInfo : FfiConverterRustBuffer<WsOpenInfo> {
    override fun read(buf: ByteBuffer): WsOpenInfo {
        return WsOpenInfo(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: WsOpenInfo) = (
            FfiConverterULong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.route)
    )

    override fun write(value: WsOpenInfo, buf: ByteBuffer) {
            FfiConverterULong.write(value.id, buf)
            FfiConverterString.write(value.route, buf)
    }
}
