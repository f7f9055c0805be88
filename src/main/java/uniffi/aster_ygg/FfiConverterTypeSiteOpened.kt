/*
 * Converts a SiteOpened to and from a byte buffer as its numeric id, then host, then err, in the
 * same order in all three methods.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeSiteOpened : FfiConverterRustBuffer<SiteOpened> {
    /**
     * The id is read first. If a string were read first, it would take the id's leading bytes as
     * its length prefix.
     */
    override fun read(buf: ByteBuffer): SiteOpened {
        return SiteOpened(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SiteOpened) = (
            FfiConverterULong.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.host) +
            FfiConverterString.allocationSize(value.err)
    )

    override fun write(value: SiteOpened, buf: ByteBuffer) {
            FfiConverterULong.write(value.id, buf)
            FfiConverterString.write(value.host, buf)
            FfiConverterString.write(value.err, buf)
    }
}
