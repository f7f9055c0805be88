package chat.aster.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import uniffi.aster_ygg.netFetch

/**
 * Resolves the Yggdrasil peer set: baked defaults plus a cached, periodically
 * refreshed remote peer list.
 */
object YggPeers {

 private const val PREFS = "aster_ygg"
 private const val KEY_CACHE = "ygg_peers_cache"
 private const val KEY_CACHE_TS = "ygg_peers_cache_ts"
 private const val KEY_LAST_TRY = "ygg_peers_last_try"
 private const val PEERS_URL = "https://yggpeers.fsky.io/api/v1/peers?status=up"
 /** Fresh enough to trust without re-fetching. */
 private const val TTL_MS = 24L * 60 * 60 * 1000
 /** Past this age the cache is ignored entirely. */
 private const val STALE_MAX_MS = 7L * 24 * 60 * 60 * 1000
 /**
  * Minimum gap between fetch attempts, whether or not they succeeded.
  */
 private const val RETRY_MS = 15L * 60 * 1000
 private const val CONFIG_WAIT_MS = 5_000L
 private const val FETCH_BUDGET_MS = 20_000L
 private const val MAX_REMOTE = 4
 /** Size of the remote pool kept from one fetch. */
 private const val MAX_POOL = 24
 /** Peers taken from the compiled snapshot when no live set is cached. */
 private const val MAX_SNAPSHOT = 12

 @Volatile private var legacyPurged = false
 private val fetchLock = Any()
 /** Sampled peers that are not in the current dial set. */
 @Volatile var spares: List<String> = emptyList()
 private set

 /** Removes the legacy cache key from the secure store once, after it is unlocked. */
 private fun purgeLegacy(ctx: Context) {
  if (legacyPurged || !YggStore.isUnlocked()) return
  // Set before the removal, so a failing removal is not retried.
  legacyPurged = true
  try { YggStore.remove(ctx, KEY_CACHE) } catch (_: Exception) {}
 }

 /** Returns the peer URIs to dial now and keeps the rest of the sample as [spares].
 * On the main thread only the cache is read; elsewhere the cache may be refreshed. */
 fun resolvePeers(ctx: Context): List<String> {
 val app = ctx.applicationContext
 // The main thread never takes the network path, which can block for seconds.
 val fresh = if (Looper.myLooper() == Looper.getMainLooper()) loadCache(app)
 else refreshIfDue(app)
 val (d, s) = sample(fresh)
 spares = s
 return d
 }

 /** Defaults plus a random pick of main-admissible peers from [live] (or the compiled
 * snapshot when [live] is empty); the remaining picks are returned as spares. */
 internal fun sample(live: List<String>): Pair<List<String>, List<String>> {
 val src = live.ifEmpty { YggNode.FSKY_SNAPSHOT }
        val picks = src.filter { EphPeers.mainMay(it) }.shuffled()
 // Without a live list the snapshot gets more dial slots (12 instead of 4).
 val pool = if (live.isEmpty()) MAX_SNAPSHOT else MAX_REMOTE
        // Defaults come first, so they win on a shared endpoint; spares are every pick past the
        // first [pool].
        return merge(YggNode.DEFAULT_PEERS, picks.take(pool)) to picks.drop(pool)
 }

 /** Every keyed peer known locally (hand table + snapshot) — what a full sweep can ever reach. */
 fun fullKeyedPool(): List<String> = merge(YggNode.DEFAULT_PEERS, YggNode.FSKY_SNAPSHOT)
 .filter { YggNode.isKeyedObfuscated(it) }

 /** One-line summary of the peer sources and the cache state. */
 fun cacheInfo(ctx: Context): String {
 return try {
 val p = prefs(ctx.applicationContext)
 val now = System.currentTimeMillis()
 val ts = p.getLong(KEY_CACHE_TS, 0L)
 val last = p.getLong(KEY_LAST_TRY, 0L)
 "baked=${YggNode.DEFAULT_PEERS.size} snapshot=${YggNode.FSKY_SNAPSHOT.size} " +
 "keyed_pool=${fullKeyedPool().size} remote_pool=${loadCache(ctx.applicationContext).size} " +
 "cache_age=${if (ts > 0) "${(now - ts) / 60_000}m" else "none"} " +
 "last_fetch_try=${if (last > 0) "${(now - last) / 60_000}m ago" else "never"} " +
 "fallback_plain=${YggNode.fallbackEngaged}"
 } catch (_: Exception) { "?" }
 }

 /** Dedup by host:port (the comparison ignores everything from `?` on); the earliest
 entry wins. */
 private fun merge(first: List<String>, then: List<String>): List<String> {
 val out = ArrayList<String>(first.size + then.size)
 outer@ for (s in first + then) {
 val key = s.substringBefore('?')
 for (prev in out) {
 if (prev.substringBefore('?') == key) continue@outer
 }
 out.add(s)
 }
 return out
 }

 private fun prefs(ctx: Context) =
 ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

 private fun loadCache(ctx: Context): List<String> {
 return try {
 val p = prefs(ctx)
 val ts = p.getLong(KEY_CACHE_TS, 0L)
 val age = System.currentTimeMillis() - ts
 // The cache counts only while younger than STALE_MAX_MS; older yields nothing.
 if (age !in 0 until STALE_MAX_MS) return emptyList()
 (p.getString(KEY_CACHE, "") ?: "").split("\n").map { it.trim() }
 .filter { YggNode.isKeyedObfuscated(it) }
 } catch (_: Exception) {
 emptyList()
 }
 }

 /** If the disk cache is missing/stale, refresh it — this is the slow path,
 * called off the main thread. Returns the best available peer list. */
 private fun refreshIfDue(ctx: Context): List<String> = synchronized(fetchLock) {
 purgeLegacy(ctx)
 val cache = loadCache(ctx)
 val p = prefs(ctx)
 val now = System.currentTimeMillis()
 val ts = p.getLong(KEY_CACHE_TS, 0L)
 val age = now - ts
 if (cache.isNotEmpty() && age in 0 until TTL_MS) return cache // fresh, no network

 val lastTry = p.getLong(KEY_LAST_TRY, 0L)
 // An unset last try (0) always passes; within 15 minutes of the last attempt the current cache is
 // returned, even if empty.
 if (now - lastTry in 0 until RETRY_MS) return cache // negative cache
 // A timeout here records no attempt, so the next call waits again.
 if (!awaitEngine()) return cache // engine not configured yet

 // Recorded before fetching, so a failed or empty fetch still holds off retries for RETRY_MS.
 p.edit().putLong(KEY_LAST_TRY, now).apply()
 val fresh = try { fetchRemote() } catch (_: Exception) { emptyList() }
 // An empty result never overwrites the existing cache.
 if (fresh.isEmpty()) return cache // safe fallback on failure
 p.edit().putString(KEY_CACHE, fresh.joinToString("\n"))
 .putLong(KEY_CACHE_TS, now).apply()
 fresh
 }

 /** Polls `NetEngine.configured` until it is true or CONFIG_WAIT_MS elapses;
 * returns the flag's final value. */
 private fun awaitEngine(): Boolean {
 // uptimeMillis ignores wall-clock changes; polls every 100 ms for at most about 5 s.
 val deadline = SystemClock.uptimeMillis() + CONFIG_WAIT_MS
 while (!NetEngine.configured && SystemClock.uptimeMillis() < deadline) {
 Thread.sleep(100)
 }
 return NetEngine.configured
 }

 /** Fetches the public peer list, keeps `tls`/`wss`/`quic` entries that are up and keyed,
 * dedupes them and returns a shuffled pool of at most MAX_POOL `uri` values. Blocking. */
 private fun fetchRemote(): List<String> {
 val body = String(netFetch(PEERS_URL, FETCH_BUDGET_MS.toULong()), Charsets.UTF_8)
 val arr = JSONObject(body).optJSONArray("peers") ?: return emptyList()
 val out = LinkedHashSet<String>()
 for (i in 0 until arr.length()) {
 val o = arr.optJSONObject(i) ?: continue
 // Missing status fields count as up; only explicit down values exclude an entry.
 val status = o.optString("status", "up")
 val isUp = o.optBoolean("is_up", true)
 if (status != "up" || !isUp) continue
 val proto = o.optString("protocol", "")
 if (proto != "tls" && proto != "wss" && proto != "quic") continue
 val uri = o.optString("uri", "").trim()
 if (uri.length <= 200 && YggNode.isKeyedObfuscated(uri)) out.add(uri)
 }
 // Shuffling before take keeps a random 24 from each fetch, not the first ones listed.
 return out.shuffled().take(MAX_POOL)
 }
}
