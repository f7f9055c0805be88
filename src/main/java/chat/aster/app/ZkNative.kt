/*
 * Declares the calls ZkBridge makes into the native engine. It sends most returns through status,
 * which treats a negative value as an error code. Methods taking out write into that
 * caller-supplied buffer.
 */
package chat.aster.app

/** The native contract. */
interface ZkNative {
    fun abi(): Int
    fun info(net: Int, out: ByteArray): Int
    fun prove(req: ByteArray, out: ByteArray): Int
    fun bench(net: Int, reps: Int, out: ByteArray): Int
    fun payHold(on: Boolean): Int
    fun payWarm(net: Int): Int
    fun payProve(net: Int, req: ByteArray, out: ByteArray): Int
    fun payBench(net: Int, reps: Int, out: ByteArray): Int
    fun powMine(net: Int, key: ByteArray, week: Int, anchor: ByteArray, mKib: Int, t: Int,
        d: Long, preBits: Int, start: Long, ms: Int, out: ByteArray): Int
    fun powBench(mKib: Int, t: Int, preBits: Int, ms: Int, out: ByteArray): Int
}
