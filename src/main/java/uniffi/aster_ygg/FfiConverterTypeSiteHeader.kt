/*
 * Converts a SiteHeader to and from a byte buffer as two length-prefixed UTF-8 strings, name first
 * and then value.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeSiteHeader : FfiConverterRustBuffer<SiteHeader> {
    override fun read(buf: ByteBuffer): SiteHeader {
        return SiteHeader(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * A header named "Host" with a 10-character value reserves (4 * 3 + 4) + (10 * 3 + 4) = 50
     * bytes.
     */
    override fun allocationSize(value: SiteHeader) = (
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.value)
    )

    override fun write(value: SiteHeader, buf: ByteBuffer) {
            FfiConverterString.write(value.name, buf)
            FfiConverterString.write(value.value, buf)
    }
}
