/*
 * Converts a SiteResponse to and from a byte buffer, writing status, reason, mime, optional
 * charset, header list, body and err in one fixed order that read consumes in the same sequence.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeSiteResponse : FfiConverterRustBuffer<SiteResponse> {
    /**
     * Each nested converter advances the shared buffer. The header sequence must therefore take up
     * exactly what its write produced, or the body and err that follow it will be misread.
     */
    override fun read(buf: ByteBuffer): SiteResponse {
        return SiteResponse(
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceTypeSiteHeader.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * An empty err string still costs 0 * 3 + 4 = 4 bytes in this total.
     */
    override fun allocationSize(value: SiteResponse) = (
            FfiConverterUShort.allocationSize(value.status) +
            FfiConverterString.allocationSize(value.reason) +
            FfiConverterString.allocationSize(value.mime) +
            FfiConverterOptionalString.allocationSize(value.charset) +
            FfiConverterSequenceTypeSiteHeader.allocationSize(value.headers) +
            FfiConverterByteArray.allocationSize(value.body) +
            FfiConverterString.allocationSize(value.err)
    )

    override fun write(value: SiteResponse, buf: ByteBuffer) {
            FfiConverterUShort.write(value.status, buf)
            FfiConverterString.write(value.reason, buf)
            FfiConverterString.write(value.mime, buf)
            FfiConverterOptionalString.write(value.charset, buf)
            FfiConverterSequenceTypeSiteHeader.write(value.headers, buf)
            FfiConverterByteArray.write(value.body, buf)
            FfiConverterString.write(value.err, buf)
    }
}
