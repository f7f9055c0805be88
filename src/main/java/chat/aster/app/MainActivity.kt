package chat.aster.app

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The Capacitor shell: registers the app's plugins, loads the page and runs the start-up the parts leave to it.
 */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        YggDiag.installHandler(applicationContext)
        registerPlugins(listOf(
            AsterPowerPlugin::class.java, AsterLinkPlugin::class.java, AsterA11yPlugin::class.java,
            AsterZkPlugin::class.java, AsterSitePlugin::class.java, AsterNetPlugin::class.java,
            AsterVaultPlugin::class.java, AsterLockPlugin::class.java,
        ))
        super.onCreate(savedInstanceState)
        live = WeakReference(this)
        YggStore.init(applicationContext)
        EphProc.sweepIfMarked(applicationContext)
        AsterUpdater.init(applicationContext)
        YggAuth.boot(this)
        AsterNetService.start(this)
        YggService.start(this)
        publishYggShortcut()
        openYggIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openYggIfAsked(intent)
    }

    override fun onStart() {
        super.onStart()
        MailWatch.background(this, false)
    }

    override fun onStop() {
        MailWatch.background(this, true)
        super.onStop()
    }

    override fun onDestroy() {
        if (live?.get() === this) live = null
        super.onDestroy()
    }

    /** The live bridge, for YggAuth's read of the page's unlock mode. */
    fun bridgeForAuth(): Bridge? = bridge

    // A launcher shortcut (long-press the icon) that opens the mesh debug screen.
    private fun publishYggShortcut() {
        try {
            val i = Intent(this, MainActivity::class.java).setAction(ACTION_YGG)
            ShortcutManagerCompat.pushDynamicShortcut(this, ShortcutInfoCompat.Builder(this, "ygg")
                .setShortLabel(getString(R.string.ygg_shortcut_short))
                .setLongLabel(getString(R.string.ygg_shortcut_long))
                .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(i).build())
        } catch (_: Exception) {}
    }

    private fun openYggIfAsked(i: Intent?) {
        if (i?.action != ACTION_YGG || yggOpened) return
        yggOpened = true
        setIntent(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        startActivity(Intent(this, YggDebugActivity::class.java))
    }

    companion object {
        const val ACTION_YGG = "chat.aster.app.action.YGG_DEBUG"
        private const val EVAL_MS = 3000L

        @Volatile private var live: WeakReference<MainActivity>? = null

        /** True while YggDebugActivity is open (it clears this on destroy), so it is not opened twice. */
        @Volatile @JvmStatic var yggOpened = false

        /** The last step of the native side's page sync: idle, or the reseed in flight. */
        @Volatile @JvmStatic var syncState = "idle"

        /** Asks the page to re-seed its tables, then reloads it (Bridge.eval runs on the main thread). */
        @JvmStatic fun requestReseed() {
            val b = live?.get()?.bridge ?: throw IllegalStateException("no bridge")
            syncState = "reseed"
            b.eval("(function(){try{window.__asterReseed&&window.__asterReseed();}catch(e){}})()") {
                syncState = "reloaded"
                b.reload()
            }
        }

        /** Runs [js] in the page and waits for its value; null when there is no page or no answer in time.
         *  Not for the main thread, which delivers the answer. */
        @JvmStatic fun evalWebSync(js: String): String? {
            val b = live?.get()?.bridge ?: return null
            if (Looper.myLooper() == Looper.getMainLooper()) return null
            val done = CountDownLatch(1)
            var out: String? = null
            b.eval(js) { v -> out = v; done.countDown() }
            return if (done.await(EVAL_MS, TimeUnit.MILLISECONDS)) out else null
        }
    }
}
