/*
 * Keeps NetEngine running inside a foreground service and feeds it network and Doze changes.
 * onCreate prepares YggStore, then enters the foreground through startFg; engine init and the
 * network and idle registrations happen only if that succeeds. The default-network callback and
 * the idle receiver both funnel into bump, which drops events arriving within two seconds of the
 * last accepted one. Accepted events post NetEngine.networkChanged to the main looper and kick
 * MailWatch. facts separately reports metered and Private DNS status. The companion's state string
 * records lifecycle progress or the foreground failure reason, and onDestroy undoes the
 * registrations.
 */
package chat.aster.app

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * AsterNet runtime owner: a foreground service that keeps NetEngine running while
 * the app is in the background and reacts to network and Doze changes.
 * No wake lock, no AlarmManager.
 *
 * START ONLY VIA [start] (ContextCompat.startForegroundService).
 */
class AsterNetService : Service() {

  /**
   * state is written by onCreate, startFg and onDestroy and read through getState; it takes the
   * values "never", "created", "fg", "fg-denied", "fg-fail <exception class>" and "destroyed".
   */
  companion object {
    private const val CH = "aster_sync"
    private const val ID = 7718
    @Volatile private var state = "never"
    @JvmStatic fun getState() = state

    /**
     * Any exception from startForegroundService is swallowed, so a refused start returns silently
     * and leaves state unchanged; the application context is used for both the call and the
     * intent.
     */
    @JvmStatic fun start(ctx: Context) {
      try { ContextCompat.startForegroundService(ctx.applicationContext,
        Intent(ctx.applicationContext, AsterNetService::class.java)) }
      catch (e: Exception) {}
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * fgOk is set only by a successful startFg, and onDestroy calls NetEngine.shutdown only when it
   * is true, that is, only when onCreate went on to call ensureInit.
   */
  private var fgOk = false
  private var netCb: ConnectivityManager.NetworkCallback? = null
  private var idleRx: BroadcastReceiver? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * Long.MIN_VALUE / 2 keeps now - lastNetEvent from overflowing: with now = 5000 the difference
   * is a huge positive number, well over 2000, so the first bump always passes.
   */
  @Volatile private var lastNetEvent = Long.MIN_VALUE / 2 // none yet: the first event passes
  private val NET_DEBOUNCE_MS = 2_000L

  override fun onCreate() {
    super.onCreate()
    state = "created"
    // Init failures are tolerated; NetEngine stays closed if it cannot start.
    try { YggStore.init(this) } catch (_: Exception) {}
    // startFg has already called stopSelf on failure; returning here skips engine init and all
    // registrations, so onDestroy has nothing to unregister or shut down.
    if (!startFg()) return
    NetEngine.ensureInit(this) { ok ->
      // Warm the Yggdrasil node only once the engine is ready and the user enabled it.
      if (ok && NetEngine.cfg.yggEnabled) try { AsterNetPlugin.warmNode(this) } catch (_: Throwable) {}
    }
    registerNetwork()
    registerIdle()
  }

  /**
   * A null intent means the system restarted the sticky service; if foreground was never reached,
   * startFg is retried, and on failure START_NOT_STICKY stops further restarts.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) =
    if (intent == null && !fgOk) { if (startFg()) START_STICKY else START_NOT_STICKY }
    else START_STICKY

  override fun onDestroy() {
    state = "destroyed"
    // Each teardown step has its own try, so a failed unregister does not block the rest; the
    // fields are cleared either way.
    try { netCb?.let { (getSystemService(ConnectivityManager::class.java))?.unregisterNetworkCallback(it) } }
    catch (_: Exception) {}; netCb = null
    try { idleRx?.let { unregisterReceiver(it) } } catch (_: Exception) {}; idleRx = null
    if (fgOk) NetEngine.shutdown()
    super.onDestroy()
  }

  /** Posts the silent ongoing notification and enters the foreground; on failure records why and stops. */
  private fun startFg(): Boolean {
    try {
      ensureChannel()
      val n = NotificationCompat.Builder(this, CH)
        .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
        .setContentTitle("Синхронизация").setOngoing(true).setSilent(true)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_MIN)
        .setContentIntent(PendingIntent.getActivity(this, 0,
          Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN; addCategory(Intent.CATEGORY_LAUNCHER)
          }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .build()
      // On API 34 and up, the remote-messaging foreground type is passed along with the
      // notification.
      if (Build.VERSION.SDK_INT >= 34)
        ServiceCompat.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
      else startForeground(ID, n)
      fgOk = true; state = "fg"; return true
    } catch (e: Exception) {
      // ForegroundServiceStartNotAllowedException exists from API 31, so it is checked only there;
      // any other failure records its class name, and the same text goes to YggDiag.
      state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && e is ForegroundServiceStartNotAllowedException) "fg-denied" else "fg-fail ${e.javaClass.simpleName}"
      try { YggDiag.mark(this, "asternet_service_$state") } catch (_: Throwable) {}
      try { stopSelf() } catch (_: Exception) {}
      return false
    }
  }

  private fun ensureChannel() {
    // Notification channels exist only from API 26; below that, the channel id given to the
    // builder is not used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(NotificationChannel(CH, "Синхронизация",
      NotificationManager.IMPORTANCE_MIN).apply {
      description = "Фоновая синхронизация"; setShowBadge(false)
      lockscreenVisibility = NotificationCompat.VISIBILITY_SECRET
    })
  }

  private fun registerNetwork() {
    try {
      val cm = getSystemService(ConnectivityManager::class.java)
      if (cm != null) {
        val cb = object : ConnectivityManager.NetworkCallback() {
          // validated is null until the first capability report and is reset on loss, so the first
          // report for a new network always bumps.
          private var validated: Boolean? = null
          override fun onAvailable(n: Network) { bump("available"); facts(n); EphNode.onNetwork(n.toString()) }
          override fun onLost(n: Network) { validated = null; bump("lost") }
          override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
            val v = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Capability callbacks repeat often; only a change in validation triggers bump, while
            // facts is refreshed on every report.
            if (validated != v) { validated = v; bump("validated=$v") }
            facts(n, caps)
          }
          override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) { facts(n, lp = lp) }
        }
        // netCb is assigned only after registration succeeds, so onDestroy unregisters only a
        // callback that was actually registered.
        cm.registerDefaultNetworkCallback(cb); netCb = cb
      }
    } catch (_: Exception) {}
  }

  // Reports to NetEngine whether the network is metered and whether Private DNS
  // is active (API 28+ only).
  private fun facts(net: Network, caps: NetworkCapabilities? = null, lp: LinkProperties? = null) {
    try {
      val cm = getSystemService(ConnectivityManager::class.java) ?: return
      // Capabilities from the callback are preferred; otherwise they are queried, and if none
      // exist nothing is reported.
      val c = caps ?: cm.getNetworkCapabilities(net) ?: return
      val metered = !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
      // The link properties from onLinkPropertiesChanged are used when present, otherwise they are
      // queried; null properties or API below 28 report false.
      val privateDns = if (Build.VERSION.SDK_INT >= 28)
        (lp ?: cm.getLinkProperties(net))?.isPrivateDnsActive == true else false
      NetEngine.updateNetFacts(this, metered, privateDns)
    } catch (_: Exception) {}
  }

  private fun registerIdle() {
    try {
      val rx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
          try {
            val pm = getSystemService(PowerManager::class.java)
            // Only leaving Doze triggers bump; entering idle mode is ignored.
            if (pm != null && !pm.isDeviceIdleMode) bump("idle-exit")
          } catch (_: Exception) {}
        }
      }
      val f = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
      // The receiver is registered as not exported on API 33 and up, where the flag is available.
      if (Build.VERSION.SDK_INT >= 33)
        registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED)
      else registerReceiver(rx, f)
      idleRx = rx
    } catch (_: Exception) {}
  }

  /** Debounced reaction to network or Doze changes: notifies NetEngine on the
   *  main thread and kicks MailWatch.
   */
  private fun bump(why: String) {
    val now = SystemClock.elapsedRealtime()
    // Events are dropped, not deferred, and do not move lastNetEvent: with an accepted event at
    // 10000, one at 11500 is dropped and one at 12000 passes.
    if (now - lastNetEvent < NET_DEBOUNCE_MS) return
    lastNetEvent = now
    // bump runs on whichever thread delivered the event; networkChanged is always posted to the
    // main looper, while MailWatch.kick runs on the calling thread.
    main.post { NetEngine.networkChanged() }
    MailWatch.kick()
  }
}
