package chat.aster.app

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent yggdrasil diagnostic log kept in SharedPreferences, so it survives
 * process death. Each launch opens a new session marked with [SEP]; uncaught
 * exceptions are written synchronously (commit).
 */
object YggDiag {
    private const val PREF = "aster_ygg_diag"
    private const val KEY = "log"
    /**
     * Once over the limit only the newest MAX chars are kept. The log may then start mid-line, and
     * older session markers may be lost.
     */
    private const val MAX = 6000          // max chars kept
    const val SEP = "--- session "

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    private fun ts(): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())

    /** Public mark for external callers (e.g. YggDebugActivity). */
    fun mark(ctx: Context, s: String) = append(ctx, s, sync = false)

    /** Deletes the diag preferences file and resets the session and purge flags. */
    fun wipe(ctx: Context) {
        try { ctx.applicationContext.deleteSharedPreferences(PREF) } catch (_: Exception) {}
        sessionOpened = false
        legacyPurged = false
    }

    /**
     * Per-process flag: the first append after process start writes a new session header.
     */
    @Volatile private var sessionOpened = false

    /**
     * Each append reads, extends and rewrites the whole string, so concurrent calls must not
     * interleave or lines would be lost.
     */
    @Synchronized
    private fun append(ctx: Context, s: String, sync: Boolean) {
        try {
            val p = prefs(ctx)
            val cur = p.getString(KEY, "") ?: ""
            // The header has the form "--- session 12:00:00.000 ---" and goes before the first
            // line of this process.
            val base = if (!sessionOpened) { sessionOpened = true; "$cur$SEP${ts()} ---\n" } else cur
            val next = base + "[${ts()}] $s\n"
            val trimmed = if (next.length > MAX) next.takeLast(MAX) else next
            val e = p.edit().putString(KEY, trimmed)
            // The crash path passes sync=true because the process may die before an apply() write
            // reaches disk.
            if (sync) e.commit() else e.apply()
            purgeLegacy(ctx)
        } catch (_: Exception) { /* best-effort diag, never crash */ }
    }

    @Volatile private var legacyPurged = false

    /** Once the store is unlocked, remove the diag entry from YggStore once, off the main thread.
        Best-effort: never throws. */
    private fun purgeLegacy(ctx: Context) {
        if (legacyPurged || !YggStore.isUnlocked()) return
        // Set before the thread starts, so purging is tried once per process even if remove fails.
        legacyPurged = true
        val app = ctx.applicationContext
        try {
            Thread({ try { YggStore.remove(app, KEY) } catch (_: Exception) {} }, "ygg-diag-purge")
                .apply { isDaemon = true }.start()
        } catch (_: Exception) {}
    }

    private fun raw(ctx: Context): String = try {
        prefs(ctx).getString(KEY, "") ?: ""
    } catch (_: Exception) { "" }

    /** Full persisted log (previous + current sessions). */
    fun get(ctx: Context): String = raw(ctx)

    /** Current (latest launched) session only. */
    fun getSession(ctx: Context): String {
        val full = raw(ctx)
        val idx = full.lastIndexOf(SEP)
        // With no marker, the whole log is returned.
        return if (idx < 0) full else full.substring(idx)
    }

    /**
     * Previous session's final lines (before this launch). Once this launch has opened
     * its session, the newest session marker IS this launch → use the text before it.
     * Before that, the newest marker is the PREVIOUS app run → use it directly.
     */
    fun prevSessionTail(ctx: Context, maxLines: Int): String {
        val full = raw(ctx)
        val last = full.lastIndexOf(SEP)
        if (last < 0) return ""
        val body = if (!sessionOpened) {
            full.substring(last)                       // last session = previous run
        } else {
            val before = full.substring(0, last)
            val prev = before.lastIndexOf(SEP)
            // If only this launch's marker exists, everything before it is returned, even without
            // a header.
            if (prev < 0) before else before.substring(prev)
        }
        // trim drops the trailing newline, so the last line counted is a real one.
        return body.trim().lines().takeLast(maxLines).joinToString("\n")
    }

    /** True if the given session tail recorded an uncaught exception. */
    fun diedInYgg(prevTail: String): Boolean = prevTail.contains("UNCAUGHT")

    fun clear(ctx: Context) {
        // Resetting the flag makes the next append start a fresh session header.
        try { prefs(ctx).edit().remove(KEY).apply(); sessionOpened = false } catch (_: Exception) {}
    }

    /** First 12 hex chars of SHA-256 of the installed APK, or "?" on failure. */
    fun apkSha(ctx: Context): String = try {
        val p = ctx.packageManager.getApplicationInfo(ctx.packageName, 0).sourceDir
        val md = java.security.MessageDigest.getInstance("SHA-256")
        java.io.FileInputStream(p).use { ins ->
            val buf = ByteArray(1 shl 18)
            var n: Int
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // 12 hex chars cover the first 6 digest bytes.
        md.digest().joinToString("") { "%02x".format(it) }.take(12)
    } catch (_: Exception) { "?" }

    /** Catch uncaught crashes into the persistent log, then run the original handler. */
    fun installHandler(ctx: Context) {
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                append(app, "UNCAUGHT thread=${t.name} ${e.javaClass.simpleName}: ${e.message}", sync = true)
                // Only the top 12 stack frames are stored, to stay within MAX.
                append(app, "STACK:\n${e.stackTrace.take(12).joinToString("\n") { "  at $it" }}", sync = true)
            } catch (_: Exception) {}
            // The previous handler runs after logging, so default crash handling is kept.
            prev?.uncaughtException(t, e)
        }
    }
}
