package chat.aster.app

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import uniffi.aster_ygg.SiteHeader
import uniffi.aster_ygg.SiteOpened
import uniffi.aster_ygg.siteClose
import uniffi.aster_ygg.siteCloseAll
import uniffi.aster_ygg.siteFetch
import uniffi.aster_ygg.siteLive
import uniffi.aster_ygg.siteOpen
import uniffi.aster_ygg.sitePrepare

/**
 * Bound service that runs site visits for the app's own process. Over a
 * raw Binder protocol under [DESCRIPTOR] it hands out stashed tickets,
 * opens visits, fetches through them and closes them. A visit is also
 * closed when the binder of the caller that opened it dies.
 */
class EphSiteService : Service() {
    private val binder = Wire()

    override fun onBind(i: Intent?): IBinder = binder
    override fun onDestroy() { closeAll(); super.onDestroy() }

    private inner class Wire : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The descriptor query is answered before the uid check, so any process can read the
            // interface name but call nothing else.
            if (code == IBinder.INTERFACE_TRANSACTION) { reply?.writeString(DESCRIPTOR); return true }
            // only the app's own uid may talk to the engine
            if (Binder.getCallingUid() != android.os.Process.myUid()) return false
            data.enforceInterface(DESCRIPTOR)
            val r = reply ?: return false
            when (code) {
                TX_TICKET -> {
                    // A peek that leaves the token in place; an unknown or expired token replies
                    // with three empty strings.
                    val raw = stash[data.readString() ?: ""]
                    val hit = raw?.takeUnless { it.expired() }
                    r.writeString(hit?.ticket ?: "")
                    r.writeString(hit?.owner ?: "")
                    r.writeString(hit?.host ?: "")
                }
                TX_OPEN -> open(data, r)
                TX_FETCH -> fetch(data, r)
                TX_CLOSE -> close(data.readLong())
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }
    }

    private fun open(d: Parcel, r: Parcel) {
        val token = d.readString() ?: ""
        // Removing first makes each token single-use, even when it has expired or the open fails
        // later.
        val st = stash.remove(token)?.takeUnless { it.expired() }
        val strong = d.readStrongBinder()
        // the token is burned either way, so only this reply can tell the
        // caller why its ticket is gone
        if (st == null) {
            // A failed open always replies with id 0, an empty host and an error word; the client
            // treats id 0 as failure.
            r.writeLong(0L); r.writeString(""); r.writeString("ticket"); return
        }
        val (ticket, pin, avoid) = Triple(st.ticket, st.pin, st.avoid)
        if (!NetEngine.configured) {
            r.writeLong(0L); r.writeString(""); r.writeString("engine"); return
        }
        val ygg = EphSitePolicy.entryIsYgg(ticket)
        // Blocks this binder thread for up to EPH_WAIT_MS while the Ygg node comes up.
        if (ygg) EphNode.ensureReady(EPH_WAIT_MS)
        // a failed open must not leave behind the visit siteOpen created
        fun orphan(open: SiteOpened?) {
            val id = open?.id
            if (id != null && id != 0uL) runCatching { siteClose(id) }
        }
        val opened = runCatching { siteOpen(ticket, st.host, pin, avoid, mode(), OPEN_BUDGET_MS.toULong()) }.getOrNull()
        // An answer for a different host than the stashed one counts as a failure, like an engine
        // error.
        if (opened == null || opened.err.isNotEmpty() || opened.host != st.host) {
            orphan(opened)
            r.writeLong(0L); r.writeString("")
            // A failure without an engine message, such as a host mismatch, is reported as
            // "engine".
            r.writeString(opened?.err?.ifEmpty { null } ?: "engine")
            return
        }
        // Ids above Long.MAX_VALUE go negative here and return unchanged through toULong: 2^63
        // becomes Long.MIN_VALUE and then 2^63 again.
        val id = opened.id.toLong()
        runCatching {
            // When the opener's process dies, its visit is closed. With a null binder nothing is
            // linked, and only TX_CLOSE or closeAll ends the visit.
            val recipient = IBinder.DeathRecipient { closeVisit(id) }
            // Recorded before linking, so a death right after the link finds the visit to close.
            owners[id] = recipient to strong
            if (ygg) yggVisits.add(id)
            // This throws if the caller's binder has already died, and that leads to the cleanup
            // below.
            strong?.linkToDeath(recipient, 0)
        }.onFailure {
            closeVisit(id)  // runs the siteClose the orphan needs
            r.writeLong(0L); r.writeString(""); r.writeString("closed"); return
        }
        r.writeLong(id); r.writeString(opened.host); r.writeString("")
    }

    private fun fetch(d: Parcel, r: Parcel) {
        val id = d.readLong(); val path = d.readString() ?: ""
        val method = d.readString() ?: ""
        val flat = d.createStringArray() ?: emptyArray()
        val body = d.readInt() != 0
        // flat name, value, name, value… from the client; an odd trailing
        // element is dropped
        val headers = flat.asList().chunked(2).filter { it.size == 2 }
            .map { SiteHeader(name = it[0], value = it[1]) }
        EphNode.touch()
        val sr = runCatching { siteFetch(id.toULong(), path, method, headers, null, body, FETCH_BUDGET_MS.toULong()) }.getOrNull()
        // On error the reply holds only this string, so the client must stop reading once it is
        // non-empty.
        if (sr == null || sr.err.isNotEmpty()) { r.writeString(sr?.err ?: "engine"); return }
        r.writeString("")
        r.writeInt(sr.status.toInt() and 0xffff)
        r.writeString(sr.reason); r.writeString(sr.mime); r.writeString(sr.charset)
        r.writeStringArray(sr.headers.flatMap { listOf(it.name, it.value) }.toTypedArray())
        val b = sr.body
        // Small bodies travel inline, which keeps the reply well under the binder transaction
        // buffer.
        if (b.size <= INLINE_MAX) {
            r.writeInt(0); r.writeByteArray(b)
        } else {
            val pipe = ParcelFileDescriptor.createPipe()
            val read = pipe[0]; val write = pipe[1]
            // This flag closes the local read end once it is parceled, so only the client holds
            // it.
            r.writeInt(1); read.writeToParcel(r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            // the large body is written into the pipe off the binder thread
            pump.execute {
                runCatching {
                    // Closing the write end gives the client EOF. A write error, such as the
                    // client closing early, is dropped.
                    ParcelFileDescriptor.AutoCloseOutputStream(write).use { it.write(b) }
                }
            }
        }
    }

    private fun close(rawId: Long) = closeVisit(rawId)

    /**
     * Repeat calls from death and TX_CLOSE are harmless. The second finds no owner to unlink, and
     * its siteClose error is swallowed.
     */
    private fun closeVisit(rawId: Long) {
        yggVisits.remove(rawId)
        owners.remove(rawId)?.let { (rec, b) -> runCatching { b?.unlinkToDeath(rec, 0) } }
        runCatching { siteClose(rawId.toULong()) }
    }

    companion object {
        const val DESCRIPTOR = "chat.aster.app.EphSite"
        const val TX_TICKET = IBinder.FIRST_CALL_TRANSACTION      // token → ticket, owner, host
        const val TX_OPEN = IBinder.FIRST_CALL_TRANSACTION + 1    // token, strong → id, host, err
        const val TX_FETCH = IBinder.FIRST_CALL_TRANSACTION + 2   // id, path, method, headers, body → reply
        const val TX_CLOSE = IBinder.FIRST_CALL_TRANSACTION + 3   // id
        // engine budgets for one open and one fetch, and the wait for the Ygg node
        const val OPEN_BUDGET_MS = 45_000L
        const val FETCH_BUDGET_MS = 60_000L
        const val EPH_WAIT_MS = 10_000L
        // bodies up to this size go inline in the reply, larger ones through a pipe
        const val INLINE_MAX = 64 * 1024

        // stashed tickets are few and short-lived
        const val STASH_TTL_MS = 120_000L
        const val STASH_MAX = 4
        class Stashed(
            val ticket: String,
            val host: String,
            val pin: ByteArray,
            val avoid: List<String>,
            val owner: String,
            val at: Long = System.currentTimeMillis(),
        ) { fun expired() = System.currentTimeMillis() - at > STASH_TTL_MS }
        private val stash = ConcurrentHashMap<String, Stashed>()

        /** Stash a ticket for a later TX_OPEN and start warming its route;
         *  returns the random token that names it. */
        fun stash(ticket: String, host: String, pin: ByteArray, avoid: List<String>, owner: String): String {
            stash.entries.removeIf { it.value.expired() }
            // This makes room for the new entry. Map order is not insertion order, so the evicted
            // ticket need not be the oldest.
            while (stash.size >= STASH_MAX) stash.keys.firstOrNull()?.let { stash.remove(it) }
            // 16 random bytes become a 32-character lowercase hex token.
            val token = ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            stash[token] = Stashed(ticket, host, pin, avoid, owner)
            prepare(ticket, host, pin, avoid)
            return token
        }

        /**
         * One daemon thread runs warm-ups one at a time and never keeps the process alive.
         */
        private val warm = Executors.newSingleThreadExecutor { r ->
            Thread(r, "aster-site-warm").apply { isDaemon = true }
        }
        private fun prepare(ticket: String, host: String, pin: ByteArray, avoid: List<String>) {
            if (!NetEngine.configured) return
            warm.execute {
                runCatching {
                    if (EphSitePolicy.entryIsYgg(ticket)) EphNode.ensureReady(EPH_WAIT_MS)
                    sitePrepare(ticket, host, pin, avoid, mode())
                }
            }
        }

        /**
         * This pool grows one thread per pending body, because each write blocks until its reader
         * drains it.
         */
        private val pump = Executors.newCachedThreadPool { r ->
            Thread(r, "aster-site-pipe").apply { isDaemon = true }
        }
        // visits opened through a Ygg entry
        private val yggVisits: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()

        /** Map the net config onto the engine's mode string. */
        fun mode(): String {
            val c = NetEngine.cfg
            return when {
                !c.yggEnabled -> "clearnet"
                c.yggOnly -> "ygg"
                else -> "auto"
            }
        }

        /** Number of open Ygg-entry visits, or 0 when the engine reports
         *  no live site. */
        fun liveYgg(): Int {
            if (yggVisits.isEmpty()) return 0
            // If the engine reports no live site, the result is 0 even while ids remain in the
            // set.
            return if (runCatching { siteLive() }.getOrDefault(0u) != 0u) yggVisits.size else 0
        }

        /** Forget every owner, ticket and visit and close all sites in the engine. */
        fun closeAll() { owners.values.forEach { (rec, b) -> runCatching { b?.unlinkToDeath(rec, 0) } }
                         owners.clear(); stash.clear(); yggVisits.clear()
                         runCatching { siteCloseAll() } }
        private val owners = ConcurrentHashMap<Long, Pair<IBinder.DeathRecipient, IBinder?>>()
    }
}
