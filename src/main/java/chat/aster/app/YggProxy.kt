package chat.aster.app

import android.content.Context

/** Loopback proxy to the relays over the mesh. (Skeleton: brought in by issue 6.) */
object YggProxy {
    @Volatile var proxyToken: String = ""
    fun start(ctx: Context) {}
    fun status(): String = ""
    fun tableText(): String = ""
    fun tapText(): String = ""
}
