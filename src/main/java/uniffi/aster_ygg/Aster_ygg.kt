/*
 * Binds Kotlin code to a native library through JNA. UniffiLib loads the library once and checks
 * its contract version and per-function checksums before any call can run. Each top-level wrapper
 * function lowers its arguments through FfiConverter objects into JVM primitives or RustBuffers,
 * calls the native symbol with a fresh UniffiRustCallStatus, checks that status, and lifts the
 * result back into Kotlin types. Serialized values travel as big-endian byte buffers with count,
 * length and tag prefixes. A CALL_ERROR becomes YggException or InternalException, depending on
 * the handler each wrapper passes.
 */
package uniffi.aster_ygg

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Values the native side writes into UniffiRustCallStatus.code. 0 means the call returned
 * normally, 1 means an expected error whose details are in error_buf, and 2 means an unexpected
 * failure. uniffiCheckCallStatus branches on exactly these three and treats any other byte as
 * unknown.
 */
const val UNIFFI_CALL_SUCCESS: Byte = 0
const val UNIFFI_CALL_ERROR: Byte = 1
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Plumbing for the native library: the buffers, call status and converters the generated functions use.

@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // Note: `capacity` and `len` are actually `ULong` values, but JVM only supports signed values.
    @JvmField var capacity: Long = 0
    /**
     * Number of bytes of data that hold the serialized value. lowerIntoRustBuffer sets it to the
     * ByteBuffer position after writing, and asByteBuffer exposes only this many bytes, not
     * capacity.
     */
    @JvmField var len: Long = 0
    /**
     * Native memory described by this struct; a null pointer makes asByteBuffer return null and
     * makes alloc throw.
     */
    @JvmField var data: Pointer? = null

    /**
     * JNA marker subclasses: ByValue is the form passed to and returned from native functions as a
     * struct value, and ByReference is the form passed as a pointer.
     */
    class ByValue: RustBuffer(), Structure.ByValue
    class ByReference: RustBuffer(), Structure.ByReference

    /**
     * Copies the three fields so this struct describes the same native memory as other; freeing
     * through both would release one allocation twice.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        /**
         * Requests a buffer for size bytes through uniffiRustCall, so a CALL_ERROR here surfaces
         * as InternalException rather than YggException. The ULong size is passed as a signed
         * Long.
         */
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_aster_ygg_rustbuffer_alloc(size.toLong(), status)
        }.also {
            // A successful call that still yields a null data pointer is turned into an exception
            // here, which lets lowerIntoRustBuffer dereference data with !! afterwards.
            if(it.data == null) {
               throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
           }
        }

        /**
         * Returns the memory to the native side. After this the data pointer must not be read,
         * which is why liftFromRustBuffer frees only in its finally block, after read has
         * finished.
         */
        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_aster_ygg_rustbuffer_free(buf, status)
        }
    }

    /**
     * Exposes the first len bytes of data as a ByteBuffer in big-endian order, matching the order
     * lowerIntoRustBuffer sets when writing. Returns null when data is null.
     */
    @Suppress("TooGenericExceptionThrown")
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len.toLong())?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}

/**
 * Out-parameter passed as the last argument of every uniffi_aster_ygg_fn_ call. The native side
 * sets code and, on error, error_buf. The field order fixes the struct layout JNA marshals.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    /**
     * Starts as an empty buffer, and uniffiCheckCallStatus reads it only when code is not success.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue: UniffiRustCallStatus(), Structure.ByValue

    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS
    fun isError(): Boolean = code == UNIFFI_CALL_ERROR
    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR
}

/**
 * Thrown for failures that do not map to YggException: CALL_ERRORs under the null handler, panics
 * and unknown status codes.
 */
class InternalException(message: String) : kotlin.Exception(message)

/**
 * Turns the error buffer of a CALL_ERROR into a Kotlin exception; uniffiCheckCallStatus throws
 * whatever lift returns.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}

/**
 * Handler for functions that declare no error type, so any CALL_ERROR they report is reduced to a
 * generic InternalException.
 */
object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        // The error payload is freed unread, so its contents never reach the caller; only the
        // fixed message survives.
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

/**
 * Resources with an explicit release step; the use extension below calls destroy after its block
 * runs.
 */
interface Disposable {
    fun destroy()
}

// The FfiConverter interface handles converter types to and from the FFI
interface FfiConverter<KotlinType, FfiType> {
    /**
     * Serializes a value into a freshly allocated RustBuffer: allocationSize fixes the capacity,
     * write fills it, and the final position becomes len. For a 3-byte ByteArray, allocationSize
     * is 7; write puts the 4-byte count and the 3 bytes, the position ends at 7, and len is set to
     * 7.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            // The view spans the whole capacity, so write must not put more bytes than
            // allocationSize reported. If it does, the ByteBuffer throws BufferOverflowException,
            // which the catch below handles by freeing the buffer.
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // writeField updates both the Kotlin field and the struct's native memory, so the len
            // the native side sees matches what was written.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            // Any failure during write frees the buffer before rethrowing, so the allocation made
            // above is released.
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * Inverse of lowerIntoRustBuffer: reads one value from the buffer's len bytes, then frees the
     * buffer whether read succeeded or not.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
           val item = read(byteBuf)
           // Every byte must be consumed by read. Leftover bytes mean the Kotlin and native
           // layouts disagree, so the value is rejected instead of returned.
           if (byteBuf.hasRemaining()) {
               throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
           }
           return item
        } finally {
            // Freeing comes after the check so the buffer stays readable while read runs; callers
            // must not touch rbuf afterwards.
            RustBuffer.free(rbuf)
        }
    }

    /**
     * lift and lower convert between the Kotlin type and the value passed directly across the
     * call. read and write move the value through a shared ByteBuffer, so it can be nested inside
     * other serialized values, as the optional and sequence converters do.
     */
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    /**
     * Must be at least the number of bytes write puts for the same value, because
     * lowerIntoRustBuffer allocates exactly this much.
     */
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}

// FfiConverter that uses `RustBuffer` as the FfiType
interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * Compound types cross the boundary as RustBuffers, so lifting and lowering reduce to the
     * buffer round trip defined in FfiConverter.
     */
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/**
 * JNA maps each declared function to a native symbol of the same name. Unsigned Kotlin values are
 * carried as signed JVM types of the same width, and booleans as a Byte.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Loaded on first use. Both checks run before the instance is published, so no call
         * reaches a library whose contract version or function checksums differ. If either check
         * throws, the lazy initializer fails and loading is attempted again on the next access.
         */
        internal val INSTANCE: UniffiLib by lazy {
            loadIndirect<UniffiLib>(componentName = "aster_ygg")
            .also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                uniffiCheckApiChecksums(lib)
                }
        }
    }

    /**
     * Each of these takes a UniffiRustCallStatus as its last argument and returns a primitive,
     * Unit, or a RustBuffer.ByValue that the matching wrapper below lifts.
     */
    fun uniffi_aster_ygg_fn_func_datagram_poll(`timeoutMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_datagram_send(`pubkeyHex`: RustBuffer.ByValue, `bytes`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long
    fun uniffi_aster_ygg_fn_func_eph_rotate(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_eph_start(`peersJson`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_eph_status(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_eph_stop(uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_mesh_close(`id`: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_mesh_open(`ipv6`: RustBuffer.ByValue, `port`: Short, `timeoutMs`: Long, uniffi_out_err: UniffiRustCallStatus): Long
    fun uniffi_aster_ygg_fn_func_mesh_open_tls(`ipv6`: RustBuffer.ByValue, `port`: Short, `sni`: RustBuffer.ByValue, `timeoutMs`: Long, uniffi_out_err: UniffiRustCallStatus): Long
    fun uniffi_aster_ygg_fn_func_mesh_read(`id`: Long, `maxBytes`: Long, `timeoutMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_mesh_stat(`id`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_mesh_write(`id`: Long, `bytes`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long
    fun uniffi_aster_ygg_fn_func_net_configure(`json`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_net_configure_secret(`password`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_net_fetch(`url`: RustBuffer.ByValue, `budgetMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_net_network_changed(uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_net_open(`targetJson`: RustBuffer.ByValue, `budgetMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_net_probe(`targetJson`: RustBuffer.ByValue, `budgetMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_net_set_build_flags(`diag`: Byte, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_net_status(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_address(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_pubkey_hex(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_start(`keypairHex`: RustBuffer.ByValue, `peers`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_stop(uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_peer_add(`uri`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_peer_list(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_peer_remove(`uri`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_router_refresh(uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_site_close(`id`: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_site_close_all(uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_site_fetch(`id`: Long, `method`: RustBuffer.ByValue, `target`: RustBuffer.ByValue, `headers`: RustBuffer.ByValue, `body`: RustBuffer.ByValue, `nav`: Byte, `budgetMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_site_live(uniffi_out_err: UniffiRustCallStatus): Int
    fun uniffi_aster_ygg_fn_func_site_open(`ticketJson`: RustBuffer.ByValue, `host`: RustBuffer.ByValue, `pin`: RustBuffer.ByValue, `avoid`: RustBuffer.ByValue, `mode`: RustBuffer.ByValue, `budgetMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_site_prepare(`ticketJson`: RustBuffer.ByValue, `host`: RustBuffer.ByValue, `pin`: RustBuffer.ByValue, `avoid`: RustBuffer.ByValue, `mode`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_ws_close(`id`: Long, `code`: Short, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_ws_recv(`id`: Long, `timeoutMs`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_ws_send(`id`: Long, `bytes`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun uniffi_aster_ygg_fn_func_ws_stat(`id`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Buffer management behind RustBuffer.alloc and RustBuffer.free.
     */
    fun ffi_aster_ygg_rustbuffer_alloc(`size`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_aster_ygg_rustbuffer_free(`buf`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * The checksum getters take no status argument; uniffiCheckApiChecksums compares each one with
     * the value these bindings expect.
     */
    fun uniffi_aster_ygg_checksum_func_datagram_poll(): Short
    fun uniffi_aster_ygg_checksum_func_datagram_send(): Short
    fun uniffi_aster_ygg_checksum_func_eph_rotate(): Short
    fun uniffi_aster_ygg_checksum_func_eph_start(): Short
    fun uniffi_aster_ygg_checksum_func_eph_status(): Short
    fun uniffi_aster_ygg_checksum_func_eph_stop(): Short
    fun uniffi_aster_ygg_checksum_func_mesh_close(): Short
    fun uniffi_aster_ygg_checksum_func_mesh_open(): Short
    fun uniffi_aster_ygg_checksum_func_mesh_open_tls(): Short
    fun uniffi_aster_ygg_checksum_func_mesh_read(): Short
    fun uniffi_aster_ygg_checksum_func_mesh_stat(): Short
    fun uniffi_aster_ygg_checksum_func_mesh_write(): Short
    fun uniffi_aster_ygg_checksum_func_net_configure(): Short
    fun uniffi_aster_ygg_checksum_func_net_configure_secret(): Short
    fun uniffi_aster_ygg_checksum_func_net_fetch(): Short
    fun uniffi_aster_ygg_checksum_func_net_network_changed(): Short
    fun uniffi_aster_ygg_checksum_func_net_open(): Short
    fun uniffi_aster_ygg_checksum_func_net_probe(): Short
    fun uniffi_aster_ygg_checksum_func_net_set_build_flags(): Short
    fun uniffi_aster_ygg_checksum_func_net_status(): Short
    fun uniffi_aster_ygg_checksum_func_node_address(): Short
    fun uniffi_aster_ygg_checksum_func_node_pubkey_hex(): Short
    fun uniffi_aster_ygg_checksum_func_node_start(): Short
    fun uniffi_aster_ygg_checksum_func_node_stop(): Short
    fun uniffi_aster_ygg_checksum_func_peer_add(): Short
    fun uniffi_aster_ygg_checksum_func_peer_list(): Short
    fun uniffi_aster_ygg_checksum_func_peer_remove(): Short
    fun uniffi_aster_ygg_checksum_func_router_refresh(): Short
    fun uniffi_aster_ygg_checksum_func_site_close(): Short
    fun uniffi_aster_ygg_checksum_func_site_close_all(): Short
    fun uniffi_aster_ygg_checksum_func_site_fetch(): Short
    fun uniffi_aster_ygg_checksum_func_site_live(): Short
    fun uniffi_aster_ygg_checksum_func_site_open(): Short
    fun uniffi_aster_ygg_checksum_func_site_prepare(): Short
    fun uniffi_aster_ygg_checksum_func_ws_close(): Short
    fun uniffi_aster_ygg_checksum_func_ws_recv(): Short
    fun uniffi_aster_ygg_checksum_func_ws_send(): Short
    fun uniffi_aster_ygg_checksum_func_ws_stat(): Short
    /**
     * Compared with the bindings contract version in uniffiCheckContractApiVersion.
     */
    fun ffi_aster_ygg_uniffi_contract_version(): Int
}

/**
 * Unsigned primitives travel as the signed type of the same width; lift and lower reinterpret the
 * bits without any range check.
 */
public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    /**
     * For example, UByte 200 lowers to Byte -56, and lifting -56 gives 200 again.
     */
    override fun lift(value: Byte): UByte = value.toUByte()
    override fun read(buf: ByteBuffer): UByte = lift(buf.get())
    override fun lower(value: UByte): Byte = value.toByte()
    override fun allocationSize(value: UByte) = 1UL
    override fun write(value: UByte, buf: ByteBuffer) { buf.put(value.toByte()) }
}

/**
 * UShort 65535 is sent as Short -1. In buffers the value takes 2 big-endian bytes.
 */
public object FfiConverterUShort: FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort = value.toUShort()
    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())
    override fun lower(value: UShort): Short = value.toShort()
    override fun allocationSize(value: UShort) = 2UL
    override fun write(value: UShort, buf: ByteBuffer) { buf.putShort(value.toShort()) }
}

/**
 * UInt 4294967295 is sent as Int -1. In buffers the value takes 4 bytes.
 */
public object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt = value.toUInt()
    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())
    override fun lower(value: UInt): Int = value.toInt()
    override fun allocationSize(value: UInt) = 4UL
    override fun write(value: UInt, buf: ByteBuffer) { buf.putInt(value.toInt()) }
}

/**
 * ULong values above Long.MAX_VALUE cross as negative Longs; for example, ULong.MAX_VALUE crosses
 * as -1. In buffers the value takes 8 bytes.
 */
public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()
    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())
    override fun lower(value: ULong): Long = value.toLong()
    override fun allocationSize(value: ULong) = 8UL
    override fun write(value: ULong, buf: ByteBuffer) { buf.putLong(value.toLong()) }
}

/**
 * Doubles need no conversion; in buffers they take 8 bytes in IEEE 754 form.
 */
public object FfiConverterDouble: FfiConverter<Double, Double> {
    override fun lift(value: Double): Double = value
    override fun read(buf: ByteBuffer): Double = buf.getDouble()
    override fun lower(value: Double): Double = value
    override fun allocationSize(value: Double) = 8UL
    override fun write(value: Double, buf: ByteBuffer) { buf.putDouble(value) }
}

/**
 * Booleans cross as a single byte.
 */
public object FfiConverterBoolean: FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte lifts to true, so 2 reads as true, while lower only produces 1 or 0.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0
    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())
    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

/**
 * Byte arrays are serialized as a 4-byte signed length followed by the raw bytes.
 */
public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        // The length prefix sizes the array. A negative prefix makes ByteArray throw
        // NegativeArraySizeException, and fewer remaining bytes than claimed make buf.get throw
        // BufferUnderflowException.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }
    /**
     * An empty array still needs 4 bytes for its zero length, and a 10-byte array needs 14.
     */
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/**
 * Result of datagramPoll: the sender's pubkey hex string and the payload bytes.
 */
data class Datagram (var `fromPubkeyHex`: String, var `bytes`: ByteArray) {
    companion object
}

/**
 * Result of nodeStart, holding the address, the public key hex and the keypair hex.
 */
data class NodeInfo (var `address`: String, var `pubkeyHex`: String, var `keypairHex`: String) {
    companion object
}

/**
 * One element of the list peerList returns; lastError is its only nullable field.
 */
data class PeerInfo (
    var `uri`: String, var `up`: Boolean, var `inbound`: Boolean, var `keyHex`: String,
    var `latencyMs`: Double, var `uptimeSecs`: Double, var `lastError`: String?
) {
    companion object
}

data class SiteHeader (var `name`: String, var `value`: String) {
    companion object
}

/**
 * Result of siteOpen. That wrapper declares no error type, so the err string travels inside the
 * result.
 */
data class SiteOpened (var `id`: ULong, var `host`: String, var `err`: String) {
    companion object
}

/**
 * Result of siteFetch. charset may be null, headers arrive as a SiteHeader list, and, as with
 * SiteOpened, err is a field of the result rather than a thrown exception.
 */
data class SiteResponse (
    var `status`: UShort, var `reason`: String, var `mime`: String, var `charset`: String?,
    var `headers`: List<SiteHeader>, var `body`: ByteArray, var `err`: String
) {
    companion object
}

/**
 * Result of wsRecv; kind and code are unsigned and are reinterpreted as described for
 * FfiConverterUByte and FfiConverterUShort.
 */
data class WsEvent (var `kind`: UByte, var `code`: UShort, var `bytes`: ByteArray) {
    companion object
}

/**
 * Result of netOpen, pairing a ULong id with a route string.
 */
data class WsOpenInfo (var `id`: ULong, var `route`: String) {
    companion object
}

/**
 * Errors the native side reports with CALL_ERROR for the wrappers that pass
 * YggException.ErrorHandler. Each variant carries only a message string. Because the class is
 * sealed, a when over it can be exhaustive.
 */
sealed class YggException(message: String): kotlin.Exception(message) {
    class Denied(message: String) : YggException(message)
    class Unconfigured(message: String) : YggException(message)
    class BadConfig(message: String) : YggException(message)
    class BadKey(message: String) : YggException(message)
    class NoNode(message: String) : YggException(message)
    class AlreadyRunning(message: String) : YggException(message)
    class ProxyException(message: String) : YggException(message)
    class Tls(message: String) : YggException(message)
    class WsHandshake(message: String) : YggException(message)
    class Timeout(message: String) : YggException(message)
    class Limit(message: String) : YggException(message)
    class Io(message: String) : YggException(message)

    /**
     * Handler passed to uniffiRustCallWithError. Lifting goes through liftFromRustBuffer, so the
     * error buffer is freed and must be consumed completely.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<YggException> {
        override fun lift(error_buf: RustBuffer.ByValue): YggException = FfiConverterTypeYggError.lift(error_buf)
    }
}

/**
 * Supports reading only: an error arrives as a 4-byte variant tag followed by its message.
 */
public object FfiConverterTypeYggError : FfiConverterRustBuffer<YggException> {
    override fun read(buf: ByteBuffer): YggException {
        // Tags 1 through 12 map, in declaration order, to the variants, and this numbering must
        // stay aligned with the native side. Any other tag throws RuntimeException instead of
        // producing an exception object.
        return when(buf.getInt()) {
            1 -> YggException.Denied(FfiConverterString.read(buf))
            2 -> YggException.Unconfigured(FfiConverterString.read(buf))
            3 -> YggException.BadConfig(FfiConverterString.read(buf))
            4 -> YggException.BadKey(FfiConverterString.read(buf))
            5 -> YggException.NoNode(FfiConverterString.read(buf))
            6 -> YggException.AlreadyRunning(FfiConverterString.read(buf))
            7 -> YggException.ProxyException(FfiConverterString.read(buf))
            8 -> YggException.Tls(FfiConverterString.read(buf))
            9 -> YggException.WsHandshake(FfiConverterString.read(buf))
            10 -> YggException.Timeout(FfiConverterString.read(buf))
            11 -> YggException.Limit(FfiConverterString.read(buf))
            12 -> YggException.Io(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }
    /**
     * Counts only the tag. Because write throws, lowering a YggException fails after allocation,
     * and the catch in lowerIntoRustBuffer frees that buffer.
     */
    override fun allocationSize(value: YggException): ULong = 4UL
    override fun write(value: YggException, buf: ByteBuffer) { throw RuntimeException("YggException is only lifted") }
}

// Option<T>: an i8 tag (0 none, 1 some), then the value.
open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>): FfiConverterRustBuffer<T?> {
    /**
     * Only a zero tag means null; any other byte is treated as present, and the inner value is
     * read right after it.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)
    /**
     * For example, null takes 1 byte, and a 3-byte ByteArray takes 1 + 4 + 3 = 8.
     */
    override fun allocationSize(value: T?): ULong =
        if (value == null) 1UL else 1UL + inner.allocationSize(value)
    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) buf.put(0) else { buf.put(1); inner.write(value, buf) }
    }
}

/**
 * Shared instances; FfiConverterOptionalByteArray lowers the optional body argument of siteFetch.
 */
public object FfiConverterOptionalString: FfiConverterOptional<String>(FfiConverterString)
public object FfiConverterOptionalByteArray: FfiConverterOptional<ByteArray>(FfiConverterByteArray)

// Vec<T>: an i32 count, then the items.
open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>): FfiConverterRustBuffer<List<T>> {
    /**
     * Reads the 4-byte count first, then that many items in order. A negative count makes List
     * throw IllegalArgumentException.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }
    /**
     * An empty list needs just the 4 count bytes; otherwise the size is 4 plus each item's size,
     * summed as ULong.
     */
    override fun allocationSize(value: List<T>): ULong =
        4UL + value.map { inner.allocationSize(it) }.sum()
    override fun write(value: List<T>, buf: ByteBuffer) {
        // The count is written before the items, so read knows how many to expect back.
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

/**
 * Instances for the lists crossing the boundary: string lists for nodeStart peers and the siteOpen
 * and sitePrepare avoid lists, peerList results, and siteFetch headers.
 */
public object FfiConverterSequenceString: FfiConverterSequence<String>(FfiConverterString)
public object FfiConverterSequenceTypePeerInfo: FfiConverterSequence<PeerInfo>(FfiConverterTypePeerInfo)
public object FfiConverterSequenceTypeSiteHeader: FfiConverterSequence<SiteHeader>(FfiConverterTypeSiteHeader)

// Helpers for calling Rust

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
private inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    /**
     * A new status per call starts at code 0 with an empty error buffer, so nothing carries over
     * between calls.
     */
    var status = UniffiRustCallStatus()
    /**
     * The native call fills status while producing its return value. On failure the check below
     * throws first, so that value is never returned.
     */
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
private fun <E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // Branches on the three codes the native side may set; every outcome except success throws.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler takes over error_buf here: YggException's handler frees it while lifting,
        // and the null handler frees it unread.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // an empty buffer means no panic message was sent back
        if (status.error_buf.len > 0) {
            // A panic may carry a message in error_buf, which is lifted as a string; an empty
            // buffer gives the fixed text instead.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any code outside 0 to 2 ends here.
        throw InternalException("Unknown rust call status: $status.code")
    }
}

// Call a rust function that returns a plain value
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // For functions with no declared error type, a CALL_ERROR becomes InternalException through
    // UniffiNullRustCallStatusErrorHandler.
    return uniffiRustCallWithError<U, InternalException>(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs makeCall and passes its result to writeReturn. An Exception is not propagated: it is
 * recorded in callStatus as an unexpected error whose buffer holds e.toString(). Throwables that
 * are not Exceptions are not caught.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Like uniffiTraitInterfaceCall, but exceptions of type E are reported as CALL_ERROR with the
 * buffer from lowerError. Any other Exception still becomes an unexpected error carrying its text.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        // E is reified, so this check tests the actual class even though the function is generic.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// The library name can be overridden with a system property
@Synchronized
private fun findLibraryName(componentName: String): String {
    // A system property named uniffi.component.<componentName>.libraryOverride replaces the
    // default, letting JNA load another library name or path.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without the property, this fixed name is used whatever componentName is.
    return "aster_ygg"
}

/**
 * Loads the library through JNA's Native.load, with reified Lib supplying the interface class; JNA
 * throws UnsatisfiedLinkError when the library cannot be found.
 */
private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * Rejects a library built for another contract version before any function call is made.
 */
private fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 26
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_aster_ygg_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Each getter is compared against its expected checksum; the first mismatch throws and stops the
 * load.
 */
@Suppress("UNUSED_PARAMETER")
private fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // The expected values are Int literals narrowed with toShort because the getters return a
    // signed Short. Literals above 32767 wrap; for example, 65535.toShort() is -1, so both sides
    // compare the same 16 bits.
    if (lib.uniffi_aster_ygg_checksum_func_datagram_poll() != 48087.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_datagram_send() != 31255.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_rotate() != 46360.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_start() != 40877.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_status() != 19127.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_stop() != 8955.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_close() != 30028.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_open() != 45456.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_open_tls() != 17558.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_read() != 34993.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_stat() != 14895.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_write() != 51776.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_configure() != 13822.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_configure_secret() != 59615.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_fetch() != 1403.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_network_changed() != 41635.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_open() != 27783.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_probe() != 17841.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_set_build_flags() != 2713.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_status() != 21801.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_address() != 48353.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_pubkey_hex() != 11494.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_start() != 63475.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_stop() != 62778.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_peer_add() != 20028.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_peer_list() != 11370.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_peer_remove() != 17513.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_router_refresh() != 4566.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_close() != 52746.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_close_all() != 15164.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_fetch() != 16593.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_live() != 45969.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_open() != 52483.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_prepare() != 34184.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_close() != 40870.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_recv() != 22794.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_send() != 34562.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_stat() != 27342.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Runs block with the receiver and calls destroy afterwards even if block throws; a null receiver
 * skips destroy.
 */
fun <T: Disposable?,R> T.use(block: (T)->R): R =
    try {
        block(this)
    } finally {
        // Exceptions from destroy are swallowed. An exception from block is therefore not masked,
        // but a cleanup failure after a successful block goes unreported.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }



@Throws(YggException::class)
 fun `datagramPoll`(`timeoutMs`: ULong): Datagram  {
    return FfiConverterTypeDatagram.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_datagram_poll(
        FfiConverterULong.lower(`timeoutMs`),uniffiRustCallStatus)
    })
}

/**
 * Both arguments are lowered before the call: the hex string through FfiConverterString and the
 * payload as a length-prefixed RustBuffer. The returned Long is reinterpreted as ULong.
 */
@Throws(YggException::class)
 fun `datagramSend`(`pubkeyHex`: String, `bytes`: ByteArray): ULong  {
    return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_datagram_send(
        FfiConverterString.lower(`pubkeyHex`),FfiConverterByteArray.lower(`bytes`),uniffiRustCallStatus)
    })
}

/**
 * Takes no arguments; the returned string buffer is lifted and then freed.
 */
@Throws(YggException::class)
 fun `ephRotate`(): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_rotate(
        uniffiRustCallStatus)
    })
}

/**
 * peersJson is passed as one string; this wrapper does no JSON parsing.
 */
@Throws(YggException::class)
 fun `ephStart`(`peersJson`: String): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_start(
        FfiConverterString.lower(`peersJson`),uniffiRustCallStatus)
    })
}

 fun `ephStatus`(): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_status(
        uniffiRustCallStatus)
    })
}

/**
 * The result is Unit, so nothing is lifted; only the status check decides whether the call throws.
 */
@Throws(YggException::class)
 fun `ephStop`() {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_stop(
        uniffiRustCallStatus)
    }
}

/**
 * The ULong id crosses as a signed Long with the same bits.
 */
@Throws(YggException::class)
 fun `meshClose`(`id`: ULong) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_close(
        FfiConverterULong.lower(`id`),uniffiRustCallStatus)
    }
}

/**
 * port is lowered to Short: 443 stays 443, while values above 32767 cross as negative numbers,
 * e.g. 65535 as -1. The returned Long becomes a ULong.
 */
@Throws(YggException::class)
 fun `meshOpen`(`ipv6`: String, `port`: UShort, `timeoutMs`: ULong): ULong  {
    return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_open(
        FfiConverterString.lower(`ipv6`),FfiConverterUShort.lower(`port`),FfiConverterULong.lower(`timeoutMs`),uniffiRustCallStatus)
    })
}

/**
 * Same shape as meshOpen, with sni lowered between port and timeout. JNA passes arguments by
 * position, so this order must match the native signature.
 */
@Throws(YggException::class)
 fun `meshOpenTls`(`ipv6`: String, `port`: UShort, `sni`: String, `timeoutMs`: ULong): ULong  {
    return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_open_tls(
        FfiConverterString.lower(`ipv6`),FfiConverterUShort.lower(`port`),FfiConverterString.lower(`sni`),FfiConverterULong.lower(`timeoutMs`),uniffiRustCallStatus)
    })
}

/**
 * Lifts the returned bytes from a length-prefixed buffer; the array's length comes from that
 * prefix, not from maxBytes.
 */
@Throws(YggException::class)
 fun `meshRead`(`id`: ULong, `maxBytes`: ULong, `timeoutMs`: ULong): ByteArray  {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_read(
        FfiConverterULong.lower(`id`),FfiConverterULong.lower(`maxBytes`),FfiConverterULong.lower(`timeoutMs`),uniffiRustCallStatus)
    })
}

/**
 * Returns the native text as a plain string, leaving any parsing to the caller.
 */
@Throws(YggException::class)
 fun `meshStat`(`id`: ULong): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_stat(
        FfiConverterULong.lower(`id`),uniffiRustCallStatus)
    })
}

/**
 * The payload is lowered with a 4-byte length prefix, and the returned Long is reinterpreted as
 * ULong.
 */
@Throws(YggException::class)
 fun `meshWrite`(`id`: ULong, `bytes`: ByteArray): ULong  {
    return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_write(
        FfiConverterULong.lower(`id`),FfiConverterByteArray.lower(`bytes`),uniffiRustCallStatus)
    })
}

/**
 * The configuration is sent as a single string.
 */
@Throws(YggException::class)
 fun `netConfigure`(`json`: String) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_configure(
        FfiConverterString.lower(`json`),uniffiRustCallStatus)
    }
}

/**
 * The password crosses as a length-prefixed byte buffer rather than a String; lowering only reads
 * the caller's array.
 */
@Throws(YggException::class)
 fun `netConfigureSecret`(`password`: ByteArray) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_configure_secret(
        FfiConverterByteArray.lower(`password`),uniffiRustCallStatus)
    }
}

/**
 * Returns the bytes lifted from the response buffer; budgetMs crosses as a Long.
 */
@Throws(YggException::class)
 fun `netFetch`(`url`: String, `budgetMs`: ULong): ByteArray  {
    return FfiConverterByteArray.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_fetch(
        FfiConverterString.lower(`url`),FfiConverterULong.lower(`budgetMs`),uniffiRustCallStatus)
    })
}

/**
 * Takes no arguments and returns nothing, so only the status check can make it throw.
 */
@Throws(YggException::class)
 fun `netNetworkChanged`() {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_network_changed(
        uniffiRustCallStatus)
    }
}

/**
 * The result buffer is lifted into WsOpenInfo by FfiConverterTypeWsOpenInfo.
 */
@Throws(YggException::class)
 fun `netOpen`(`targetJson`: String, `budgetMs`: ULong): WsOpenInfo  {
    return FfiConverterTypeWsOpenInfo.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_open(
        FfiConverterString.lower(`targetJson`),FfiConverterULong.lower(`budgetMs`),uniffiRustCallStatus)
    })
}

/**
 * Takes the same arguments as netOpen, but the result is a plain string.
 */
@Throws(YggException::class)
 fun `netProbe`(`targetJson`: String, `budgetMs`: ULong): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_probe(
        FfiConverterString.lower(`targetJson`),FfiConverterULong.lower(`budgetMs`),uniffiRustCallStatus)
    })
}

/**
 * diag is lowered to a byte: 1 for true, 0 for false.
 */
@Throws(YggException::class)
 fun `netSetBuildFlags`(`diag`: Boolean) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_set_build_flags(
        FfiConverterBoolean.lower(`diag`),uniffiRustCallStatus)
    }
}

 /**
  * Like ephStatus, this uses the null handler, so it declares no YggException.
  */
 fun `netStatus`(): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_status(
        uniffiRustCallStatus)
    })
}

/**
 * The address string is lifted from the returned buffer; a CALL_ERROR becomes YggException.
 */
@Throws(YggException::class)
 fun `nodeAddress`(): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_address(
        uniffiRustCallStatus)
    })
}

/**
 * Same pattern as nodeAddress, returning the public key hex string.
 */
@Throws(YggException::class)
 fun `nodePubkeyHex`(): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_pubkey_hex(
        uniffiRustCallStatus)
    })
}

/**
 * peers is serialized as a 4-byte count followed by each string, so an empty list sends count 0.
 * The result is lifted into NodeInfo.
 */
@Throws(YggException::class)
 fun `nodeStart`(`keypairHex`: String, `peers`: List<String>): NodeInfo  {
    return FfiConverterTypeNodeInfo.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_start(
        FfiConverterString.lower(`keypairHex`),FfiConverterSequenceString.lower(`peers`),uniffiRustCallStatus)
    })
}

/**
 * Unit result; only a CALL_ERROR status makes it throw.
 */
@Throws(YggException::class)
 fun `nodeStop`() {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_stop(
        uniffiRustCallStatus)
    }
}

/**
 * uri is lowered as a string; the result is Unit.
 */
@Throws(YggException::class)
 fun `peerAdd`(`uri`: String) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_peer_add(
        FfiConverterString.lower(`uri`),uniffiRustCallStatus)
    }
}

/**
 * Lifts a count-prefixed list of PeerInfo; a count of 0 yields an empty List.
 */
@Throws(YggException::class)
 fun `peerList`(): List<PeerInfo>  {
    return FfiConverterSequenceTypePeerInfo.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_peer_list(
        uniffiRustCallStatus)
    })
}

/**
 * Mirrors peerAdd, with the same single string argument.
 */
@Throws(YggException::class)
 fun `peerRemove`(`uri`: String) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_peer_remove(
        FfiConverterString.lower(`uri`),uniffiRustCallStatus)
    }
}

/**
 * No arguments and no result; failure surfaces only through the status.
 */
@Throws(YggException::class)
 fun `routerRefresh`() {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_router_refresh(
        uniffiRustCallStatus)
    }
}

 /**
  * Uses the null handler, so a CALL_ERROR becomes InternalException rather than YggException.
  */
 fun `siteClose`(`id`: ULong) {
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_close(
        FfiConverterULong.lower(`id`),uniffiRustCallStatus)
    }
}

 /**
  * Same handling as siteClose, with no arguments.
  */
 fun `siteCloseAll`() {
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_close_all(
        uniffiRustCallStatus)
    }
}

 /**
  * The arguments are lowered left to right. A null body is sent as the single tag byte 0, headers
  * as a count-prefixed SiteHeader list, and nav as 1 or 0. A CALL_ERROR becomes InternalException,
  * while the SiteResponse carries its own err field.
  */
 fun `siteFetch`(`id`: ULong, `method`: String, `target`: String, `headers`: List<SiteHeader>, `body`: ByteArray?, `nav`: Boolean, `budgetMs`: ULong): SiteResponse  {
    return FfiConverterTypeSiteResponse.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_fetch(
        FfiConverterULong.lower(`id`),FfiConverterString.lower(`method`),FfiConverterString.lower(`target`),FfiConverterSequenceTypeSiteHeader.lower(`headers`),FfiConverterOptionalByteArray.lower(`body`),FfiConverterBoolean.lower(`nav`),FfiConverterULong.lower(`budgetMs`),uniffiRustCallStatus)
    })
}

 /**
  * The native Int is reinterpreted as UInt; for example, -1 would lift to 4294967295.
  */
 fun `siteLive`(): UInt  {
    return FfiConverterUInt.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_live(
        uniffiRustCallStatus)
    })
}

 /**
  * pin goes as a length-prefixed byte array and avoid as a count-prefixed string list. The result
  * is lifted into SiteOpened, and a CALL_ERROR becomes InternalException.
  */
 fun `siteOpen`(`ticketJson`: String, `host`: String, `pin`: ByteArray, `avoid`: List<String>, `mode`: String, `budgetMs`: ULong): SiteOpened  {
    return FfiConverterTypeSiteOpened.lift(
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_open(
        FfiConverterString.lower(`ticketJson`),FfiConverterString.lower(`host`),FfiConverterByteArray.lower(`pin`),FfiConverterSequenceString.lower(`avoid`),FfiConverterString.lower(`mode`),FfiConverterULong.lower(`budgetMs`),uniffiRustCallStatus)
    })
}

 /**
  * Takes the same first five arguments as siteOpen, without budgetMs, and returns nothing.
  */
 fun `sitePrepare`(`ticketJson`: String, `host`: String, `pin`: ByteArray, `avoid`: List<String>, `mode`: String) {
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_prepare(
        FfiConverterString.lower(`ticketJson`),FfiConverterString.lower(`host`),FfiConverterByteArray.lower(`pin`),FfiConverterSequenceString.lower(`avoid`),FfiConverterString.lower(`mode`),uniffiRustCallStatus)
    }
}

/**
 * code is a UShort lowered to Short: a value such as 1000 keeps its value, and only values above
 * 32767 change sign in transit.
 */
@Throws(YggException::class)
 fun `wsClose`(`id`: ULong, `code`: UShort) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_close(
        FfiConverterULong.lower(`id`),FfiConverterUShort.lower(`code`),uniffiRustCallStatus)
    }
}

/**
 * Lifts a WsEvent from the returned buffer; timeoutMs crosses as a Long.
 */
@Throws(YggException::class)
 fun `wsRecv`(`id`: ULong, `timeoutMs`: ULong): WsEvent  {
    return FfiConverterTypeWsEvent.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_recv(
        FfiConverterULong.lower(`id`),FfiConverterULong.lower(`timeoutMs`),uniffiRustCallStatus)
    })
}

/**
 * The payload is lowered as a length-prefixed buffer, and the result is Unit.
 */
@Throws(YggException::class)
 fun `wsSend`(`id`: ULong, `bytes`: ByteArray) {
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_send(
        FfiConverterULong.lower(`id`),FfiConverterByteArray.lower(`bytes`),uniffiRustCallStatus)
    }
}

/**
 * Returns the stat text as a string; a CALL_ERROR becomes YggException.
 */
@Throws(YggException::class)
 fun `wsStat`(`id`: ULong): String  {
    return FfiConverterString.lift(
    uniffiRustCallWithError(YggException.ErrorHandler) { uniffiRustCallStatus -> UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_stat(
        FfiConverterULong.lower(`id`),uniffiRustCallStatus)
    })
}
