/*
 * Brings up and reconfigures the native network engine on one daemon worker thread, and only when
 * EphProc.mainAllowed permits. ensureInit loads the node library, pushes the stored config and
 * secret once, and then reports the result to every queued callback. After that, applyConfig and
 * applySecret re-push and persist settings, and they must be called off the main thread.
 * configureEngine is the one place that calls netConfigure. Under confLock it builds the policy
 * from the config, the latest NetFacts, and either the stored DNS LKG or an empty one when a wipe
 * is armed.
 */
package chat.aster.app

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Owns setup and reconfiguration of the UniFFI network engine. Work only starts
 * once EphProc allows the main engine to run in this process.
 */
object NetEngine {
  /**
   * Work queued here runs one task at a time in order. The thread is a daemon, so it does not hold
   * up process exit.
   */
  private val util = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "asternet-util").apply { isDaemon = true }
  }
  private val lkgSaver = NetConfigStore.LkgSaver()
  private val dnsWipe = NetConfigStore.WipeLatch()

  @Volatile var configured = false
    private set
  @Volatile var configErr = ""
    private set
  @Volatile private var lastNetChanged = Long.MIN_VALUE / 2 // none yet: the first call runs
  private const val NET_CHANGED_DEBOUNCE_MS = 2_000L
  /**
   * Stays true while a delayed LKG save is scheduled, so a burst of noteOpened calls yields one
   * save.
   */
  @Volatile private var lkgPending = false
  @Volatile var lkgPersistOff = false
  @Volatile var secretSet = false
    private set
  @Volatile var cfg: NetConfigStore.Config = NetConfigStore.DEFAULT
    private set
  @Volatile var facts = NetConfigStore.NetFacts()
    private set
  /**
   * Holds the facts last sent with a policy. pushFactsIfStale compares against this to skip
   * redundant reconfigures.
   */
  @Volatile private var pushedFacts: NetConfigStore.NetFacts? = null
  private val confLock = Any()
  val yggOff: Boolean get() = configured && !cfg.yggEnabled

  @Volatile private var appCtx: Context? = null
  @Volatile private var initRunning = false
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  fun run(r: Runnable) = util.execute(r)
  fun onMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

  fun ensureInit(ctx: Context, onDone: ((Boolean) -> Unit)? = null) {
    val a = ctx.applicationContext
    if (!EphProc.mainAllowed(a)) {
      onDone?.invoke(false)
      return
    }
    appCtx = a
    if (configured) { onDone?.invoke(true); return }
    // configured is checked again after adding the callback. If the worker finished in between,
    // the callback is removed and run here; if remove fails, the worker already took it.
    onDone?.let { listeners.add(it); if (configured) { if (listeners.remove(it)) it(true); return } }
    if (initRunning) return
    initRunning = true
    util.execute {
      var ok = false
      var err: Throwable? = null
      try {
        YggNode.ensureLoaded(a)
        uniffi.aster_ygg.netSetBuildFlags(false)
        val store = NetConfigStore.store(a)
        val c = store.loadConfig()
        configureEngine(c, store)
        val s = store.loadSecret()
        // The secret bytes are zeroed even when the engine call throws.
        try { if (s != null) { uniffi.aster_ygg.netConfigureSecret(s); secretSet = true } else secretSet = false } finally { s?.fill(0) }
        ok = true; configErr = ""; configured = true
        mark(a, "asternet_configured mode=${c.mode} ygg=${c.yggEnabled} yggOnly=${c.yggOnly} proxy=${c.proxy?.type ?: "none"} dns=${c.dns.mode} secret=$secretSet")
      } catch (t: Throwable) { err = t; ok = false }
      try {
        err?.let { t -> configErr = t.javaClass.simpleName; mark(a, "asternet_configure_FAIL ${t.javaClass.simpleName}") }
      } finally { initRunning = false }
      if (ok) pushFactsIfStale(a)
      val waiters = ArrayList(listeners).also { listeners.clear() }
      // runCatching keeps one failing callback from skipping the rest.
      for (w in waiters) runCatching { w(ok) }
    }
  }

  fun applyConfig(ctx: Context, next: NetConfigStore.Config): Boolean {
    check(!onMainThread()) { "UniFFI on main thread" }
    val a = ctx.applicationContext
    val store = NetConfigStore.store(a)
    val persisted: Boolean
    // The engine is configured before saving, so a throwing configure leaves the stored config
    // untouched. A failed save returns false with the engine already switched.
    configureEngine(next, store)
    persisted = store.saveConfig(next)
    // Without a proxy, a held secret is cleared from both the engine and the store.
    if (next.proxy == null && secretSet) {
      runCatching { uniffi.aster_ygg.netConfigureSecret(ByteArray(0)) }
      store.saveSecret(ByteArray(0))
      secretSet = false
    }
    if (next.yggEnabled) AsterNetPlugin.warmNode(a)
    else { YggNode.stopGlobal(); EphNode.stop() }
    mark(ctx, "asternet_setcfg mode=${next.mode} ygg=${next.yggEnabled} yggOnly=${next.yggOnly} proxy=${next.proxy?.type ?: "none"} dns=${next.dns.mode} persisted=$persisted")
    return persisted
  }

  /** Config + DNS-LKG + privacy facts. */
  private fun configureEngine(c: NetConfigStore.Config, store: NetConfigStore.Store) {
    synchronized(confLock) {
      val f = facts
      // take consumes an armed wipe. If netConfigure throws, restore re-arms it for the next
      // configure.
      val wipe = dnsWipe.take()
      try {
        uniffi.aster_ygg.netConfigure(NetConfigStore.policyJson(c, f, if (wipe) "" else store.loadDnsLkg(), wipe))
      } catch (t: Throwable) { if (wipe) dnsWipe.restore(); throw t }
      // These are recorded only after netConfigure succeeds.
      pushedFacts = f
      cfg = c
    }
  }

  fun applySecret(ctx: Context, secret: ByteArray): Boolean {
    check(!onMainThread()) { "UniFFI on main thread" }
    try {
      uniffi.aster_ygg.netConfigureSecret(secret)
      secretSet = secret.size != 0
      return NetConfigStore.store(ctx.applicationContext).saveSecret(secret)
    } finally { secret.fill(0) }
  }

  fun networkChanged() {
    val now = SystemClock.elapsedRealtime()
    // Example: with lastNetChanged at Long.MIN_VALUE/2, the subtraction cannot overflow, so the
    // first call passes. A call 1500 ms after a handled one is dropped.
    if (now - lastNetChanged < NET_CHANGED_DEBOUNCE_MS) return
    lastNetChanged = now
    util.execute { saveDnsLkgNow(); runCatching { uniffi.aster_ygg.netNetworkChanged() } }
  }

  fun updateNetFacts(ctx: Context, metered: Boolean, privateDns: Boolean) {
    val next = NetConfigStore.NetFacts(metered, privateDns)
    if (next == facts) return
    facts = next
    // Before configuration the facts are only stored, and the first configureEngine picks them up.
    if (!configured) return
    val a = ctx.applicationContext
    util.execute { pushFactsIfStale(a) }
  }

  private fun pushFactsIfStale(app: Context) {
    runCatching {
      synchronized(confLock) {
        if (facts != pushedFacts) configureEngine(cfg, NetConfigStore.store(app))
      }
    }
  }

  fun saveDnsLkgNow() {
    if (lkgPersistOff) return
    val a = appCtx ?: return
    runCatching {
      // This return leaves saveDnsLkgNow when the status has no dnsLkg array.
      val entries = JSONObject(uniffi.aster_ygg.netStatus()).optJSONArray("dnsLkg") ?: return
      val json = entries.toString()
      // The save happens only when lkgSaver reports a change, and written is recorded only if the
      // store save succeeds.
      if (lkgSaver.changed(json, System.currentTimeMillis()) && NetConfigStore.store(a).saveDnsLkg(json))
        lkgSaver.written(json)
    }
  }

  /** Reconfigures the engine on util with an empty DNS LKG once a wipe is armed. */
  fun wipeDnsRam(ctx: Context) {
    // The wipe is armed before queuing, so any later configureEngine applies it, even one from
    // init.
    dnsWipe.arm()
    val a = ctx.applicationContext
    util.execute {
      // This is skipped when another configure already consumed the wipe.
      if (configured && dnsWipe.pending()) runCatching {
        configureEngine(cfg, NetConfigStore.store(a))
        mark(a, "asternet_dns_wiped")
      }
    }
  }

  fun noteOpened() {
    if (lkgPending) return
    lkgPending = true
    runCatching {
      util.schedule({ lkgPending = false; saveDnsLkgNow() }, lkgSaver.delayFor(System.currentTimeMillis()), TimeUnit.MILLISECONDS)
    }.onFailure { lkgPending = false }
  }

  fun shutdown() {
    EphNode.stop()
    EphSiteService.closeAll()
    util.execute {
      // The LKG is saved before the node stops and the secret clears, after any earlier queued
      // work.
      saveDnsLkgNow()
      YggNode.stopGlobal()
      runCatching { uniffi.aster_ygg.netConfigureSecret(ByteArray(0)) }
      secretSet = false
    }
  }

  private fun mark(ctx: Context, msg: String) = runCatching { YggDiag.mark(ctx.applicationContext, msg) }
}
