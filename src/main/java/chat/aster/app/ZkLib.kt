/*
 * Supplies the ZkNative implementation backed by the aster_zk shared library through JNA. The
 * first get() runs the lazy block, which loads the library and wraps its functions in an object
 * that passes each array's size as its length. Later calls reuse that result, including the null
 * from a failed load, so loading is attempted only once.
 */
package chat.aster.app

import com.sun.jna.Library
import com.sun.jna.Native

/** The live binding — JNA loads aster_zk. Resolved lazily; a failed load yields null, so
 *  calls then fail with "unsupported". */
object ZkLib {
    /**
     * JNA binds each method to the exported symbol of the same name, so names and parameter order
     * must match the library.
     */
    private interface Lib : Library {
        fun aster_zk_abi(): Int
        fun aster_zk_info(net: Int, out: ByteArray, cap: Int): Int
        fun aster_zk_prove(req: ByteArray, reqLen: Int, out: ByteArray, outCap: Int): Int
        fun aster_zk_bench(net: Int, reps: Int, out: ByteArray, cap: Int): Int
        fun aster_zk_pay_hold(on: Int): Int
        fun aster_zk_pay_warm(net: Int): Int
        fun aster_zk_pay_prove(net: Int, req: ByteArray, reqLen: Int, out: ByteArray, outCap: Int): Int
        fun aster_zk_pay_bench(net: Int, reps: Int, out: ByteArray, cap: Int): Int
        fun aster_pow_mine(net: Int, key: ByteArray, week: Int, anchor: ByteArray, mKib: Int, t: Int,
            d: Long, preBits: Int, start: Long, ms: Int, out: ByteArray, cap: Int): Int
        fun aster_pow_bench(mKib: Int, t: Int, preBits: Int, ms: Int, out: ByteArray, cap: Int): Int
    }

    private val lib: ZkNative? by lazy {
        try {
            // Catching Throwable also covers UnsatisfiedLinkError, an Error rather than an
            // Exception, raised when the library cannot be found.
            val l = Native.load("aster_zk", Lib::class.java)
            object : ZkNative {
                override fun abi() = l.aster_zk_abi()
                // Passing out.size ties the native write limit to the buffer ZkBridge allocated.
                override fun info(net: Int, out: ByteArray) = l.aster_zk_info(net, out, out.size)
                override fun prove(req: ByteArray, out: ByteArray) = l.aster_zk_prove(req, req.size, out, out.size)
                override fun bench(net: Int, reps: Int, out: ByteArray) = l.aster_zk_bench(net, reps, out, out.size)
                // The Boolean is mapped to 1 or 0 for the int parameter.
                override fun payHold(on: Boolean) = l.aster_zk_pay_hold(if (on) 1 else 0)
                override fun payWarm(net: Int) = l.aster_zk_pay_warm(net)
                override fun payProve(net: Int, req: ByteArray, out: ByteArray) =
                    l.aster_zk_pay_prove(net, req, req.size, out, out.size)
                override fun payBench(net: Int, reps: Int, out: ByteArray) =
                    l.aster_zk_pay_bench(net, reps, out, out.size)
                override fun powMine(net: Int, key: ByteArray, week: Int, anchor: ByteArray, mKib: Int,
                    t: Int, d: Long, preBits: Int, start: Long, ms: Int, out: ByteArray) =
                    l.aster_pow_mine(net, key, week, anchor, mKib, t, d, preBits, start, ms, out, out.size)
                override fun powBench(mKib: Int, t: Int, preBits: Int, ms: Int, out: ByteArray) =
                    l.aster_pow_bench(mKib, t, preBits, ms, out, out.size)
            }
        } catch (e: Throwable) { null }
    }

    /**
     * ZkBridge's native() still checks the returned binding's ABI before using it.
     */
    fun get(): ZkNative? = lib
}
