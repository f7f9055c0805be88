package chat.aster.app

import android.app.ActivityManager
import android.content.Context

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@CapacitorPlugin(name = "AsterZk")
class AsterZkPlugin : Plugin() {

    // One thread for all prover calls, so they run serially.
    private val one: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "aster-zk") }

    // Proof-of-work runs on its own small pool at slightly lowered priority,
    // never on the prover thread.
    private val seq = AtomicInteger()
    /**
     * Up to three mining jobs run at once. Further ones queue without delaying prover calls.
     */
    private val pow: ExecutorService =
        Executors.newFixedThreadPool(ZkBridge.POW_THREADS) { r ->
            Thread(r, "aster-pow-${seq.incrementAndGet()}").apply { priority = Thread.NORM_PRIORITY - 1 }
        }

    @PluginMethod fun abi(call: PluginCall) = run(call, "abi")
    @PluginMethod fun info(call: PluginCall) = run(call, "info")
    @PluginMethod fun prove(call: PluginCall) = run(call, "prove")
    @PluginMethod fun bench(call: PluginCall) = run(call, "bench")
    @PluginMethod fun payProve(call: PluginCall) = run(call, "payProve")
    @PluginMethod fun payWarm(call: PluginCall) = run(call, "payWarm")
    @PluginMethod fun payBench(call: PluginCall) = run(call, "payBench")
    /**
     * With no executor the job runs synchronously, so the hold state is updated before the call
     * returns.
     */
    @PluginMethod fun payHold(call: PluginCall) = run(call, "payHold", null) // runs on the caller's thread
    @PluginMethod fun mine(call: PluginCall) = run(call, "mine", pow)
    @PluginMethod fun powBench(call: PluginCall) = run(call, "powBench", pow)

    private fun run(call: PluginCall, method: String, on: Executor? = one) {
        val args = call.data
        val job = Runnable {
            try {
                // Refuse to start when memory is too low for the backend about to load.
                if (lowMemory(method)) throw ZkBridge.ZkError("oom")
                // The pay flags below change only after handle succeeds. A rejected call leaves
                // them as they were.
                val out = ZkBridge.handle(ZkLib.get(), method, args)
                when (method) {
                    // Track whether the payment key is held and already loaded.
                    "payHold" -> { payHeld = call.getBoolean("on", false) ?: false; payLoaded = false }
                    "payProve" -> payLoaded = payHeld
                    "payWarm" -> payLoaded = payHeld
                    "bench", "prove", "payBench" -> payLoaded = false
                    else -> {}
                }
                call.resolve(JSObject(out))
            } catch (e: ZkBridge.ZkError) {
                // The error code is used as both the reject code and the message.
                call.reject(e.code, e.code)
            } catch (e: OutOfMemoryError) {
                call.reject("oom", "oom")
            } catch (t: Throwable) {
                call.reject("prover", "prover")
            }
        }
        if (on == null) job.run() else on.execute(job)
    }

    /**
     * Written from the aster-zk thread and the caller's thread, and read on both.
     */
    @Volatile private var payHeld = false
    @Volatile private var payLoaded = false

    /** Low-memory guard before loading a proof backend. [ZkBridge.minAvail] gives the
     *  memory needed for the method (null = no check); unreadable memory info -> false. */
    private fun lowMemory(method: String): Boolean {
        // The required amount depends on payLoaded, so the same method can need less when the key
        // is already loaded.
        val need = ZkBridge.minAvail(method, payLoaded) ?: return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val mi = ActivityManager.MemoryInfo()
        // tooLow receives the system low-memory flag together with the available bytes.
        am.getMemoryInfo(mi)
        return ZkBridge.tooLow(mi.lowMemory, mi.availMem, need)
    }

    // Release the held payment key and stop the executors.
    override fun handleOnDestroy() {
        try { ZkLib.get()?.payHold(false) } catch (_: Throwable) {}
        // Mining is interrupted, while queued prover jobs still finish after shutdown.
        pow.shutdownNow()
        one.shutdown()
    }
}
