package chat.aster.app

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The page's network channel: frames of [NetFrames] in from the page, frames out as plugin events.
 * (Skeleton: the frame channel is brought in by issue 4.)
 */
@CapacitorPlugin(name = "AsterNet")
class AsterNetPlugin : Plugin() {
    companion object {
        /** True while a page holds the frame channel (after its HELLO). */
        @Volatile @JvmStatic var active = false

        @JvmStatic fun warmNode(ctx: android.content.Context) {}
        @JvmStatic fun onNodeStopped() {}
        @JvmStatic fun ephStreams(): Int = 0
        @JvmStatic fun statusText(): String = ""
        @JvmStatic fun nativeWsStage(): String = ""
    }
}
