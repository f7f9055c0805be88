package chat.aster.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/*
 * Whole-app update. All requests run on one daemon worker thread behind a 16-job gate; every
 * request and reply is a serialized value. The installer outcome is kept in process-wide statics
 * because the system reports it asynchronously, after the install request has already answered.
 */
object AsterUpdater {
    const val ACTION_STATUS = "chat.aster.app.action.UPD_STATUS"
    const val ACTION_TAP = "chat.aster.app.action.UPD_TAP"
    const val EXTRA_NONCE = "chat.aster.app.extra.UPD_NONCE"

    private const val DIR = "upd"
    private const val NOTIFY_ID = 7719
    private const val NOTIFY_TAG = "aster_upd"
    private const val NOTIFY_CH = "aster_sync"

    // URI grant flags stripped from the installer's confirmation intent before it is started.
    private const val GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

    private const val MAX_PENDING = 16
    // Bounded wait for the worker to apply a wipe; on timeout the directory is deleted directly.
    private const val WIPE_WAIT_MS = 10_000L
    // Minimum gap between install starts and between opening the install-permission settings.
    private const val GAP_MS = 10_000L

    @Volatile private var app: Context? = null
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "asternet-upd").apply { isDaemon = true }
    }
    private val pending = AtomicInteger(0)
    private val main = Handler(Looper.getMainLooper())
    private var engine: UpdEngine? = null
    private var flushArmed = false

    // The install outcome, delivered by the system installer after the install request returned.
    // Overwritten by the next status event, by clear or by wipe.
    @Volatile private var activeSession = -1
    @Volatile private var activeSha: String? = null
    @Volatile private var activeVersion: String = ""
    @Volatile private var installState = "idle" // idle|starting|pending|ok|aborted|failed
    @Volatile private var installMsg = ""
    @Volatile private var viewFallback = false
    @Volatile private var lastStartAt = 0L
    @Volatile private var lastSettingsAt = 0L

    // Nonce for the notification tap; minted whenever a ready notification is posted.
    @Volatile private var tapNonce: String? = null
    private val tapPending = AtomicBoolean(false)
    @Volatile private var resumed: WeakReference<Activity>? = null
    private object Lifecycle : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(a: Activity) {
            if (a !is MainActivity) return // the only activity an install is started from
            resumed = WeakReference(a)
            consumeTap(a)
        }
        /**
         * Cleared only when it is the same instance, so pausing an older MainActivity does not
         * drop a newer resumed one.
         */
        override fun onActivityPaused(a: Activity) { if (resumed?.get() === a) resumed = null }
        override fun onActivityStopped(a: Activity) {}
        override fun onActivityDestroyed(a: Activity) { if (resumed?.get() === a) resumed = null }
        override fun onActivityCreated(a: Activity, s: Bundle?) {}
        override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
        override fun onActivityStarted(a: Activity) {}
    }

    // Updates are supported only for the release package with a non-empty baked key table.
    @JvmStatic fun supported(ctx: Context): Boolean =
        ctx.packageName == "chat.aster.app" && !NativeRelease.BAKED_TABLE?.keys.isNullOrEmpty()

    private fun bind(ctx: Context): Context {
        val a = ctx.applicationContext
        // The first context bound wins, and only the application context is kept.
        if (app == null) app = a
        return a
    }

    @JvmStatic fun init(ctx: Context) {
        val a = bind(ctx)
        // The check and the set happen under the lock, so concurrent init calls register the
        // callbacks only once.
        synchronized(this) {
            if (callbacksOn) return
            callbacksOn = true
        }
        try { (a as? Application)?.registerActivityLifecycleCallbacks(Lifecycle) } catch (_: Throwable) {}
    }
    private var callbacksOn = false

    /*
     * Queues one request on the worker. The gate is taken by a single atomic increment before the
     * dispatch. Returns false when the 16-job gate is full or the worker rejects the job.
     */
    @JvmStatic fun submit(ctx: Context, t: Int, body: ByteArray, reply: (Boolean, ByteArray) -> Unit): Boolean {
        init(ctx)
        // The slot is taken with one atomic increment before the check, so two racing callers
        // cannot both pass at a count of 16. A caller over the limit gives back only its own
        // increment.
        if (pending.incrementAndGet() > MAX_PENDING) { pending.decrementAndGet(); return false }
        try {
            exec.execute {
                val r = try {
                    handle(t, body)
                } catch (_: java.io.IOException) {
                    UpdEngine.Reply(false, Jo.err("io"))
                } catch (_: Throwable) {
                    UpdEngine.Reply(false, Jo.err("internal"))
                }
                // The slot is released before the reply runs, so a reply that submits again does
                // not count the job that just finished.
                pending.decrementAndGet()
                // A throwing reply is swallowed so the single worker thread keeps running for
                // later jobs.
                try { reply(r.ok, r.bytes) } catch (_: Throwable) {}
            }
            return true
        } catch (_: Throwable) {
            // execute rejected the job, so it will never release the slot itself.
            pending.decrementAndGet()
            return false
        }
    }

    private fun handle(t: Int, body: ByteArray): UpdEngine.Reply {
        val a = app ?: return UpdEngine.Reply(false, Jo.err("io"))
        // Every request first applies a pending wipe. A wipe whose bounded wait timed out is
        // therefore carried out before the engine is touched again.
        applyWipe(a)
        val eng = engine(a)
        return when (t) {
            NetFrames.UPD_STATUS -> eng.status(facts(a))
            NetFrames.UPD_OFFER -> eng.offer(body)
            NetFrames.UPD_TABLE -> eng.table(body)
            NetFrames.UPD_PUT -> eng.put(body).also { armFlush(eng) }
            NetFrames.UPD_FINISH -> {
                // Read before finish, so a job that was already ready does not post a second
                // notification.
                val wasReady = eng.job?.state == "ready"
                val r = eng.finish()
                val now = eng.job
                // Notify only when the job newly became ready and no activity is in the foreground.
                if (r.ok && !wasReady && now != null && resumedActivity() == null) {
                    notifyReady(a, now.version)
                }
                r
            }
            NetFrames.UPD_INSTALL -> install(a, eng)
            NetFrames.UPD_CLEAR -> eng.clear().also {
                // After clear, the reported install outcome no longer refers to a discarded job.
                installState = "idle"; installMsg = ""
                cancelNotification(a)
            }
            else -> UpdEngine.Reply(false, Jo.err("invalid"))
        }
    }

    // Debounced flush of an open batch, armed after a put.
    private fun armFlush(eng: UpdEngine) {
        // flushArmed and engine are only read and written on the worker thread, which is why they
        // need no lock or volatile.
        if (flushArmed || !eng.batchOpen) return
        flushArmed = true
        try {
            // Only the first put of an open batch arms the timer, and later puts do not push it
            // back. For puts at 0, 200 and 400 ms, one flush runs at about 500 ms.
            exec.schedule({
                flushArmed = false
                // The flush is skipped if the engine field no longer holds this instance.
                try { if (engine === eng) eng.flush() } catch (_: Throwable) {}
            }, UpdStore.BATCH_MS, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            flushArmed = false
        }
    }

    private fun engine(a: Context): UpdEngine {
        engine?.let { return it }
        val eng = UpdEngine(
            store = UpdStore(java.io.File(a.filesDir, DIR), minEpoch = NativeRelease.BAKED_TABLE?.minEpoch ?: NativeRelease.NATIVE_MIN_EPOCH, syncDir = ::fsyncDir),
            dev = AndroidDevice(a),
            keys = NativeRelease.BAKED_TABLE
        )
        // The engine is loaded before it is published, so no later worker step sees an unloaded
        // engine.
        eng.load()
        engine = eng
        return eng
    }

    private fun facts(a: Context): Map<String, Any?> {
        val cm = try { a.getSystemService(ConnectivityManager::class.java) } catch (_: Throwable) { null }
        // Without a ConnectivityManager the network engine's own facts decide meteredness.
        val metered = try { cm?.isActiveNetworkMetered } catch (_: Throwable) { null } ?: NetEngine.facts.metered
        val dataSaver = try { cm?.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED } catch (_: Throwable) { false }
        val power = try { a.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true } catch (_: Throwable) { false }
        val name = try { a.packageManager.getPackageInfo(a.packageName, 0).versionName } catch (_: Throwable) { null }
        val tap = tapPending.getAndSet(false) // one-shot handoff to whoever reads status first
        return linkedMapOf(
            "name" to name, "canInstall" to canInstall(a), "metered" to metered,
            "dataSaver" to dataSaver, "powerSave" to power, "freeBytes" to a.filesDir.usableSpace,
            "foreground" to (resumedActivity() != null), "tap" to tap,
            "install" to Jo().put("state", installState).put("msg", installMsg)
        )
    }

    private fun codeOf(pi: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()

    private fun signerOf(pi: PackageInfo): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = pi.signingInfo
            if (si != null) {
                // More than one signer can never match a single signer digest.
                if (si.hasMultipleSigners()) return null
                // singleOrNull gives null for zero or several signers, so only a single-signer
                // package yields a digest.
                return si.getApkContentsSigners()?.singleOrNull()?.let { NativeRelease.hex(NativeRelease.sha256(it.toByteArray())) }
            }
        }
        @Suppress("DEPRECATION")
        val s = pi.signatures?.singleOrNull() ?: return null
        return NativeRelease.hex(NativeRelease.sha256(s.toByteArray()))
    }

    private fun canInstall(a: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) a.packageManager.canRequestPackageInstalls()
        else Settings.Secure.getInt(a.contentResolver, "install_non_market_apps", 0) == 1
    } catch (_: Throwable) { false }

    private fun ok(o: Jo): UpdEngine.Reply = UpdEngine.Reply(true, o.toString())
    private fun err(code: String): UpdEngine.Reply = UpdEngine.Reply(false, Jo.err(code))

    /*
     * Install, only with a resumed MainActivity and at most once per gap. Without the permission to
     * install packages the user is sent to Settings instead. A PackageInstaller session is tried
     * first; if the session API fails, this process switches to the ACTION_VIEW path.
     */
    private fun install(a: Context, eng: UpdEngine): UpdEngine.Reply {
        val h = resumedActivity() ?: return err("background")
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime does not jump with wall-clock changes. With a start at 100000 ms, a
        // second call at 105000 ms gives 5000 < 10000 and returns "rate".
        if (now - lastStartAt < GAP_MS) return err("rate")
        val plan = eng.installPlan()
        if (plan is UpdEngine.Reply) return plan
        if (plan !is UpdEngine.Plan) return err("internal")
        if (!canInstall(a)) {
            // Settings opens at most once per gap so the user is not bounced in a loop; the caller
            // may tap again after granting.
            if (now - lastSettingsAt >= GAP_MS) {
                lastSettingsAt = now
                startFrom(h, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))
                else Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
            return err("perm")
        }
        // The gap is taken only past the permission check, so a trip to Settings does not block
        // the install that follows.
        lastStartAt = now
        activeSha = plan.sha256; activeVersion = plan.version
        if (!viewFallback) {
            val r = installViaSession(a, eng, plan)
            if (r != null) return r
            viewFallback = true // one session API failure flips the rest of this process to VIEW
        }
        return installViaView(a, h, eng, plan)
    }

    // Returns null when the session API failed, so the caller can fall back to the VIEW path.
    private fun installViaSession(a: Context, eng: UpdEngine, plan: UpdEngine.Plan): UpdEngine.Reply? {
        val installer = a.packageManager.packageInstaller
        // Abandon every leftover session of this app before creating a new one.
        for (s in try { installer.mySessions } catch (_: Throwable) { emptyList() })
            try { installer.abandonSession(s.sessionId) } catch (_: Throwable) {}
        val sid = try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(a.packageName)
            params.setSize(plan.size)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) params.setInstallReason(PackageManager.INSTALL_REASON_USER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            installer.createSession(params)
        } catch (_: Exception) { return null } // nothing staged yet, so the VIEW path can take over
        var committed = false
        try {
            installer.openSession(sid).use { sess ->
                val sha = java.security.MessageDigest.getInstance("SHA-256")
                var got = 0L
                java.io.FileInputStream(plan.file).use { ins ->
                    sess.openWrite("base.apk", 0L, plan.size).use { out ->
                        val buf = ByteArray(65_536)
                        while (true) {
                            val n = ins.read(buf); if (n < 0) break
                            sha.update(buf, 0, n); out.write(buf, 0, n); got += n
                        }
                        out.flush()
                        // The hashed bytes are the written bytes; make them durable before commit.
                        sess.fsync(out)
                    }
                }
                // Size and digest cover the bytes actually read and written, so a file changed
                // since the plan was made is rejected and demoted.
                if (got != plan.size || NativeRelease.hex(sha.digest()) != plan.sha256) {
                    eng.demote()
                    return err("hash")
                }
                val intent = Intent(a, UpdStatusReceiver::class.java)
                    .setAction(ACTION_STATUS).setPackage(a.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The session id is the request code, so each session gets its own PendingIntent.
                // On S and later it must be mutable because the installer adds the status and
                // session extras to it.
                val sender = PendingIntent.getBroadcast(a, sid, intent, flags).intentSender
                // activeSession is set before commit because the status broadcast can arrive at
                // any time after commit, and onSessionStatus drops every session id that does not
                // match it.
                activeSession = sid; installState = "starting"; installMsg = ""
                sess.commit(sender)
                // If commit throws, committed stays false and the finally block abandons the
                // session.
                committed = true
                // The outcome arrives later through onSessionStatus.
            }
            return ok(Jo().put("started", true).put("via", "session"))
        } catch (_: java.io.IOException) {
            return err("io")
        } catch (_: Exception) {
            // Any other session failure returns null so the caller falls back to VIEW; the finally
            // block still abandons the uncommitted session.
            return null
        } finally {
            // A session that was not committed is abandoned on every exit.
            if (!committed) abandon(a, sid)
        }
    }

    private fun abandon(a: Context, sid: Int) {
        try { a.packageManager.packageInstaller.abandonSession(sid) } catch (_: Throwable) {}
        // Only the matching active id is cleared, so abandoning an old session never clears a
        // newer one.
        if (activeSession == sid) activeSession = -1
    }

    private fun installViaView(a: Context, h: Activity, eng: UpdEngine, plan: UpdEngine.Plan): UpdEngine.Reply {
        // Re-verify the staged file before handing its URI to the system installer.
        val sha = java.security.MessageDigest.getInstance("SHA-256")
        java.io.FileInputStream(plan.file).use { ins ->
            val buf = ByteArray(65_536)
            while (true) { val n = ins.read(buf); if (n < 0) break; sha.update(buf, 0, n) }
        }
        if (plan.file.length() != plan.size || NativeRelease.hex(sha.digest()) != plan.sha256) {
            eng.demote()
            return err("hash")
        }
        // getUriForFile throws if no provider with this authority covers the file; submit then
        // replies "internal".
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", plan.file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (!startFrom(h, intent)) return err("background")
        // The VIEW path has no callback, so its state stays "pending".
        installState = "pending"; installMsg = "view" // on-screen confirmation, never "ok"
        return ok(Jo().put("started", true).put("via", "view"))
    }

    // Starts the intent on the main thread, only if the activity is still the resumed one; waits
    // up to three seconds for the result.
    private fun startFrom(h: Activity, i: Intent): Boolean {
        // This blocks the calling thread while waiting for the main looper, so it runs only on the
        // worker. On the main thread the post could not run and the result would be false after
        // three seconds.
        val f = java.util.concurrent.CompletableFuture<Boolean>()
        main.post {
            var ok = false
            // The resumed activity is checked again on the main thread because it may have paused
            // after the worker read it.
            try { if (resumedActivity() === h) { h.startActivity(i); ok = true } } catch (_: Exception) {}
            f.complete(ok)
        }
        return try { f.get(3, TimeUnit.SECONDS) } catch (_: Exception) { false }
    }

    @JvmStatic fun onSessionStatus(ctx: Context, intent: Intent) {
        val a = bind(ctx)
        val sid = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Broadcasts without a session id, or for a session other than the active one, are
        // ignored.
        if (sid == -1 || sid != activeSession) return
        // A broadcast with no status extra is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                installState = "ok"; installMsg = ""
                activeSession = -1
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The confirmation step is shown only from the resumed activity; otherwise the
                // session is abandoned and, when in the background, a notification is posted.
                @Suppress("DEPRECATION")
                val step = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                } catch (_: Throwable) { null }
                val h = resumedActivity()
                // With no resumed activity or no confirmation intent, the session cannot proceed
                // and is abandoned.
                if (step == null || h == null) {
                    abandon(a, sid)
                    installState = "aborted"; installMsg = if (h == null) "background" else "no-intent"
                    if (h == null) notifyReady(a, activeVersion)
                } else {
                    // The installer's confirmation intent is started with no URI grant flags, so
                    // starting it cannot pass this app's URI access on to the target.
                    step.flags = step.flags and GRANT_FLAGS.inv()
                    try {
                        h.startActivity(step)
                        installState = "pending"
                    } catch (_: Exception) {
                        abandon(a, sid)
                        installState = "failed"; installMsg = "confirm"
                    }
                }
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                installState = "aborted"; installMsg = "user"
                activeSession = -1
            }
            else -> {
                installState = "failed"; installMsg = "status $status"
                activeSession = -1
                // A storage failure says nothing about the session path itself.
                if (status != PackageInstaller.STATUS_FAILURE_STORAGE) viewFallback = true
                // The failure is reported to the engine on the worker, the only thread that uses
                // the engine.
                activeSha?.let { sha -> exec.execute { try { engine?.noteInstallFailure(sha) } catch (_: Throwable) {} } }
            }
        }
    }

    private fun resumedActivity(): Activity? =
        resumed?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    private fun consumeTap(a: Activity) {
        val intent = a.intent ?: return
        if (intent.action != ACTION_TAP) return
        val nonce = try { intent.getStringExtra(EXTRA_NONCE) } catch (_: Throwable) { null }
        // One-shot either way: replace the activity's intent with a plain main intent so a
        // relaunch cannot replay the tap.
        a.intent = Intent(a, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        val expected = tapNonce
        // The compare is constant-time. The stored nonce is cleared on a match, so one
        // notification can set tapPending only once.
        if (expected != null && nonce != null &&
            java.security.MessageDigest.isEqual(nonce.toByteArray(Charsets.US_ASCII), expected.toByteArray(Charsets.US_ASCII))) {
            tapNonce = null
            tapPending.set(true)
        }
    }

    private fun notifyReady(a: Context, version: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = a.getSystemService(NotificationManager::class.java)
                // On O and later nothing is posted and no nonce is minted unless the app's channel
                // already exists.
                if (nm?.getNotificationChannel(NOTIFY_CH) == null) return // post only on the app's own channel
            }
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.let { NativeRelease.hex(it) }
            // Each post replaces the nonce, so a tap from an older notification no longer matches.
            tapNonce = nonce
            val tap = Intent(a, MainActivity::class.java).setAction(ACTION_TAP).putExtra(EXTRA_NONCE, nonce)
            // With a fixed request code and FLAG_UPDATE_CURRENT, the existing PendingIntent takes
            // the new nonce extra.
            val pi = PendingIntent.getActivity(a, NOTIFY_ID, tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Generic title, no changelog, no signer or hash.
            val n = NotificationCompat.Builder(a, NOTIFY_CH)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Обновление Aster $version готово к установке")
                .setContentText("Нажмите, чтобы установить")
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(pi)
                .build()
            NotificationManagerCompat.from(a).notify(NOTIFY_TAG, NOTIFY_ID, n)
        } catch (_: Throwable) {}
    }

    private fun cancelNotification(a: Context) {
        try { NotificationManagerCompat.from(a).cancel(NOTIFY_TAG, NOTIFY_ID) } catch (_: Throwable) {}
        // Clearing the nonce makes any tap still in flight fail the match.
        tapNonce = null
    }

    /*
     * Wipe hook. The wipe is requested and applied by the worker, which lets the engine close its
     * files before the directory is removed. If the worker misses the bounded wait, the directory
     * is deleted from here; the request stays set for the worker to apply later.
     */
    @JvmStatic fun wipe(ctx: Context) {
        val a = bind(ctx)
        val dir = java.io.File(a.filesDir, DIR)
        // The request is set before the worker job is queued, so either this job or the next
        // request's applyWipe carries it out.
        wipeRequested = true
        try {
            exec.submit { applyWipe(a) }.get(WIPE_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            // The worker is busy or unavailable. The files go now, and wipeRequested stays set so
            // the engine still closes and deletes later.
            deleteDir(dir)
        }
        // Abandon every install session of this app as well.
        try {
            val inst = a.packageManager.packageInstaller
            for (s in inst.mySessions) try { inst.abandonSession(s.sessionId) } catch (_: Throwable) {}
        } catch (_: Throwable) {}
        cancelNotification(a)
        tapPending.set(false)
        activeSession = -1; activeSha = null; activeVersion = ""
        installState = "idle"; installMsg = ""; viewFallback = false
        // Zeroed timestamps let the next install and the next Settings trip through at once.
        lastStartAt = 0; lastSettingsAt = 0
    }

    @Volatile private var wipeRequested = false
    private fun applyWipe(a: Context) {
        if (!wipeRequested) return
        wipeRequested = false
        try { engine?.wipe() } catch (_: Throwable) {}
        deleteDir(java.io.File(a.filesDir, DIR))
    }
    private fun deleteDir(dir: java.io.File) {
        // Only direct children are deleted. A subdirectory that is not empty remains, and then the
        // directory itself remains too.
        try { dir.listFiles()?.forEach { it.delete() }; dir.delete() } catch (_: Throwable) {}
    }

    /*
     * Package-replaced path: clears the notification and install state, restarts the service and
     * lets the engine record the replacement on the worker. `done` is called in every case.
     */
    @JvmStatic fun onPackageReplaced(ctx: Context, done: () -> Unit) {
        val a = bind(ctx)
        cancelNotification(a)
        installState = "idle"; installMsg = ""
        try { AsterNetService.start(a) } catch (_: Throwable) {}
        // done runs after the engine has recorded the replacement, or at once if the worker
        // rejects the job.
        try { exec.execute { try { engine(a).onPackageReplaced() } catch (_: Throwable) {} ; done() } } catch (_: Throwable) { done() }
    }

    // Directory durability after a rename: open the directory read-only and fsync it, best effort.
    internal fun fsyncDir(dir: java.io.File) {
        try {
            val fd = android.system.Os.open(dir.path, android.system.OsConstants.O_RDONLY, 0)
            try { android.system.Os.fsync(fd) } finally { android.system.Os.close(fd) }
        } catch (_: Throwable) {
        }
    }

    // Device facts for the engine, read from the running package and the platform.
    private class AndroidDevice(private val ctx: Context) : UpdDevice {
        override val appId: String = ctx.packageName
        override val sdkInt: Int = Build.VERSION.SDK_INT
        override val abis: List<String> = Build.SUPPORTED_ABIS.toList()
        override fun installedCode(): Long =
            codeOf(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        override fun installedSigner(): String? = try {
            @Suppress("DEPRECATION")
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            signerOf(ctx.packageManager.getPackageInfo(ctx.packageName, flags))
        } catch (_: Exception) { null }
        // Checks the staged APK: same package, the artifact's exact version code above the installed
        // one, a supported minSdk, and signers accepted for both the archive and the installed app.
        override fun archiveCheck(apk: java.io.File, a: NativeRelease.Artifact): String? {
            @Suppress("DEPRECATION")
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES else PackageManager.GET_SIGNATURES
            val info = try { ctx.packageManager.getPackageArchiveInfo(apk.path, flags) } catch (_: Exception) { null } ?: return "archive"
            if (info.packageName != ctx.packageName) return "archive"
            val code = codeOf(info)
            val pinned = a.code
            // The archive must carry exactly the pinned code, and that code must be above the
            // installed one. With 41 installed and 42 pinned, an archive with 42 passes, while 43
            // or 41 gives "version".
            if (pinned == null || code != pinned || code <= installedCode()) return "version"
            if ((info.applicationInfo?.minSdkVersion ?: return "archive") > Build.VERSION.SDK_INT) return "archive"
            val archive = signerOf(info) ?: return "signer"
            val installed = installedSigner() ?: return "signer"
            // Both the archive's signer and the installed app's signer must be accepted for this
            // artifact.
            return if (NativeRelease.androidSignerOk(a, sdkInt, archive) &&
                NativeRelease.androidSignerOk(a, sdkInt, installed)) null else "signer"
        }
        override fun freeBytes(): Long = ctx.filesDir.usableSpace
        override fun nowUnix(): Long = System.currentTimeMillis() / 1000
    }
}
