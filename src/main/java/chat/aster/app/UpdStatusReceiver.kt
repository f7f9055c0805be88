package chat.aster.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The installer session's status broadcast and the package-replaced one, handed to AsterUpdater. */
class UpdStatusReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            AsterUpdater.ACTION_STATUS -> AsterUpdater.onSessionStatus(ctx, intent)
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val pending = goAsync()
                AsterUpdater.onPackageReplaced(ctx) { pending.finish() }
            }
        }
    }
}
