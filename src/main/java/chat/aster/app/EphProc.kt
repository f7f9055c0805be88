package chat.aster.app

import android.app.ActivityManager
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.webkit.WebView
import java.io.File

/**
 * The `:eph` process: Circle-B, the ephemeral identity, isolated in its OWN OS-level
 * process with its own WebView data dir ([WEBVIEW_DIR]).
 *
 * The enforced seam is **main never runs in `:eph`**: [mainAllowed] is false here, and
 * [init] refuses to run outside `:eph`. The whole persisted span can be torn down with
 * [wipe].
 */
object EphProc {
    /** Manifest `android:process` suffix. */
    const val SUFFIX = ":eph"

    /** Per-site grant store for this process; deleted by [wipe]. */
    const val PREFS = "eph_site"

    /** This process's own WebView data-dir suffix; [wipe] deletes the directories derived from it. */
    const val WEBVIEW_DIR = "eph"

    /** Marker file in main's noBackupFilesDir: "this device has (or had) ephemeral visits". */
    const val VISITS_MARK = "eph-visits"

    /**
     * A null name is never `:eph`; any name ending in the suffix counts.
     */
    fun isEphName(process: String?): Boolean = process?.endsWith(SUFFIX) == true

    /**
     * Two first calls may race; both store the same name.
     */
    @Volatile private var cached: String? = null

    /** Name of the current OS process, cached after the first lookup. */
    fun processName(ctx: Context): String {
        cached?.let { return it }
        val name = if (Build.VERSION.SDK_INT >= 28) {
            Application.getProcessName()
        } else {
            // Older APIs: read the process name from /proc, falling back to the package name.
            try {
                // cmdline ends in NUL bytes, which are trimmed off.
                java.io.File("/proc/self/cmdline").readText().trimEnd('\u0000')
            } catch (_: Throwable) {
                // The package name is main's process name, so this fallback makes isEph false.
                ctx.packageName
            }
        }
        cached = name
        return name
    }

    /** True when this code is running in a `:eph` OS process. */
    fun isEph(ctx: Context): Boolean = isEphName(processName(ctx))

    /** May this process open main's state? False in `:eph`; true in main. */
    fun mainAllowed(ctx: Context): Boolean = !isEph(ctx)

    /** Run once per `:eph` OS process before its first WebView. The data-dir suffix
     *  redirects every path WebView derives from its data dir, so this process reads
     *  nothing main wrote, and vice versa. It may be set only once per process. */
    @Volatile private var dirSet = false
    fun init(ctx: Context) {
        // Throws before taking the lock, so a call in main never sets dirSet.
        check(isEph(ctx)) { "EphProc.init outside :eph" }
        synchronized(this) {
            // The suffix must be set before the first WebView in the process, and only once.
            if (dirSet) return
            dirSet = true
            // Below API 28 no suffix is set.
            if (Build.VERSION.SDK_INT >= 28) WebView.setDataDirectorySuffix(WEBVIEW_DIR)
        }
    }

    private fun mark(ctx: Context) = File(ctx.noBackupFilesDir, VISITS_MARK)
    fun markVisits(ctx: Context) {
        // Best-effort; an existing mark is left as it is.
        runCatching { mark(ctx).createNewFile() }
    }
    /** Idempotent: deleting a missing mark is harmless. */
    fun unmarkVisits(ctx: Context) {
        runCatching { mark(ctx).delete() }
    }

    /**
     * Called from main: if the visits mark exists, schedules an immediate sweep job.
     * Does nothing inside `:eph`.
     */
    fun sweepIfMarked(ctx: Context) {
        val app = ctx.applicationContext
        if (isEph(app) || !mark(app).exists()) return
        scheduleSweep(app, 0)
    }

    /**
     * Schedules [EphSweepService] after [delayMs], with a deadline of [SWEEP_DEADLINE_MS]
     * beyond that. Failures are ignored.
     */
    fun scheduleSweep(ctx: Context, delayMs: Long) {
        runCatching {
            // Scheduling with the same SWEEP_JOB id replaces a pending sweep.
            ctx.getSystemService(JobScheduler::class.java)?.schedule(
                JobInfo.Builder(SWEEP_JOB, ComponentName(ctx, EphSweepService::class.java))
                    .setMinimumLatency(delayMs)
                    .setOverrideDeadline(delayMs + SWEEP_DEADLINE_MS)
                    .build(),
            )
        }
    }

    const val SWEEP_JOB = 0x45504801
    private const val SWEEP_DEADLINE_MS = 60_000L

    /**
     * "wipe now". Kill every `:eph` process of this uid, wait (bounded) for them to exit,
     * then delete the `eph_site` prefs, the suffixed WebView state and the main-side marker.
     *
     * Blocking by design: it returns only after the files have been deleted.
     */
    fun wipe(ctx: Context) {
        val app = ctx.applicationContext
        // Enumerate BY PROCESS NAME and kill by pid.
        val pids: List<Int> = runCatching {
            // Any failure yields an empty list: nothing is killed, but the files are still
            // deleted.
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            (am.runningAppProcesses ?: emptyList())
                .filter { isEphName(it.processName) && it.uid == android.os.Process.myUid() }
                .map { it.pid }
        }.getOrDefault(emptyList())
        // The uid filter keeps this to this app's own processes.
        for (pid in pids) runCatching { android.os.Process.killProcess(pid) }

        // Killing is asynchronous: poll /proc until the processes are gone, for at most 1s.
        val deadline = System.currentTimeMillis() + 1_000
        // About 40 polls of 25ms at most; after the deadline deletion goes ahead even if a process
        // lingers.
        while (pids.any { File("/proc/$it").exists() } && System.currentTimeMillis() < deadline) {
            Thread.sleep(25)
        }

        // wipeFiles deletes the same XML and its backup, so the file goes even if this call fails.
        runCatching { app.deleteSharedPreferences(PREFS) }

        // Runs after the kill so no `:eph` process can rewrite these files.
        wipeFiles(File(app.applicationInfo.dataDir), app.cacheDir)
    }

    /** The on-disk half of [wipe], split out so it can be tested. */
    fun wipeFiles(dataDir: File, cacheDir: File) {
        val shared = File(dataDir, "shared_prefs")
        val targets = listOf(
            // WebView's profile for the suffixed data dir.
            File(dataDir, "app_webview_$WEBVIEW_DIR"),
            // WebView caches for the suffixed profile, under both naming schemes.
            File(cacheDir, "WebView/$WEBVIEW_DIR"),
            File(cacheDir, "webview_$WEBVIEW_DIR"),
            // This process's whole grant store and its backup.
            File(shared, "$PREFS.xml"),
            File(shared, "$PREFS.xml.bak"),
            // main-side visits marker.
            File(dataDir, "no_backup/$VISITS_MARK"),
        )
        for (f in targets) {
            try {
                // A partial delete returns false without throwing; the result is ignored.
                f.deleteRecursively()
            } catch (_: Throwable) {
                // Best-effort per target: a failure must not abort the rest.
            }
        }
    }
}
