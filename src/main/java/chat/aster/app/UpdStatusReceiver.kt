package chat.aster.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The installer session's status broadcast (and the package-replaced one) for AsterUpdater. (Skeleton: issue 10.) */
class UpdStatusReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {}
}
