package chat.aster.app

import android.content.Context
import android.content.SharedPreferences
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import net.sqlcipher.database.SQLiteDatabase
import uniffi.aster_ygg.nodeStop

/**
 * Encrypted key-value store (SQLCipher). The whole DB file is page-encrypted
 * with the DEK; the DEK itself is only persisted as wrap blobs in filesDir.
 *
 * [unlockWithDek] installs the DEK in memory; [lock] closes the store and wipes
 * it. [readHwBlob]/[writeHwBlob] and [readPwDoc]/[writePwDoc] hold the two wraps
 * of the same DEK.
 */
object YggStore {

    const val PREFS_NAME = "aster_ygg"
    /** Legacy plaintext prefs; source for the one-time migration only. */
    private const val LEGACY_PREFS = "aster-ygg"
    private const val RELAYS_PREFS = "aster-ygg-relays"
    private const val LEGACY_PREFS_DIAG = "aster-ygg-diag"
    private const val DB_NAME = "aster.db"

    private const val KEY_LEGACY_MIGRATED = "legacy_prefs_migrated"
    private const val LEGACY_MIGRATION_V = 1

    private const val DEK_PW = "aster_dek_pw.json"   // password wrap
    private const val DEK_HW = "aster_dek_hw.bin"    // hardware wrap

    // The live DEK + open store handle, held in memory only.
    @Volatile private var dek: ByteArray? = null
    @Volatile private var unlocked = false
    private var db: SQLiteDatabase? = null
    private val lock = Any()

    /** True iff a live DEK exists and the store is unlocked. */
    fun isUnlocked(): Boolean = unlocked && dek != null

    /**
     * Return a COPY of the live DEK. Null when locked (wiped or not unlocked).
     */
    fun exportDek(): ByteArray? {
        synchronized(lock) {
            val d = dek ?: return null
            // A DEK that is present while the store is not unlocked is not handed out.
            if (!unlocked) return null
            return try { d.copyOf() } catch (_: Exception) { null }
        }
    }

    /**
     * Loads the SQLCipher native libs and runs the one-time migration of the
     * legacy plaintext prefs (migration v1).
     */
    fun init(ctx: Context) {
        try { SQLiteDatabase.loadLibs(ctx.applicationContext) } catch (_: Exception) {}
        try { migrateLegacyPrefsOnce(ctx.applicationContext) } catch (_: Exception) {}
    }

    /**
     * One-time migration of the legacy plaintext prefs into `aster_ygg`. A raw
     * `keypair_hex` is never carried over; it is dropped with the legacy file.
     *
     * Migrated entries and the migration flag are COMMITTED before the legacy
     * files are deleted, so a failed commit leaves the legacy data for the next
     * run. Existing entries are never overwritten.
     */
    private fun migrateLegacyPrefsOnce(app: Context) {
        synchronized(initLock) {
            // Checked under initLock so concurrent init calls run the migration at most once per
            // process.
            if (legacyChecked) return
            val onDisk = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A flag at or above the current version means this migration is already done.
            if (onDisk.getInt(KEY_LEGACY_MIGRATED, 0) >= LEGACY_MIGRATION_V) {
                legacyChecked = true
                return
            }

            val ed = onDisk.edit()
            val legacy = app.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            for ((k, v) in legacy.all) {
                if (k == null || v == null) continue
                if (k in LEGACY_SECRET_KEYS) continue            // secret-drop — never carried
                // Values already present in aster_ygg win over legacy values.
                if (onDisk.contains(k)) continue                 // never clobber existing state
                copyEntry(ed, k, v)
            }
            ed.putInt(KEY_LEGACY_MIGRATED, LEGACY_MIGRATION_V)
            // Commit BEFORE the irreversible delete: if this fails, legacy data
            // must survive for the next run.
            val committed = ed.commit()
            // legacyChecked stays false here, so a later call in this process tries the migration
            // again.
            if (!committed) return
            // Committed: now it's safe to delete the legacy files.
            for (name in arrayOf(LEGACY_PREFS, LEGACY_PREFS_DIAG)) {
                try { app.deleteSharedPreferences(name) } catch (_: Exception) {}
            }
            legacyChecked = true
        }
    }

    private fun copyEntry(ed: SharedPreferences.Editor, k: String, v: Any) {
        // Types not listed here are not copied.
        when (v) {
            is String -> ed.putString(k, v)
            is Int -> ed.putInt(k, v)
            is Boolean -> ed.putBoolean(k, v)
            is Long -> ed.putLong(k, v)
            is Float -> ed.putFloat(k, v)
            // filterIsInstance strips non-String entries and narrows Set<*> to
            // Set<String> for putStringSet.
            is Set<*> -> ed.putStringSet(k, v.filterIsInstance<String>().toSet())
        }
    }

    private var legacyChecked = false
    private val initLock = Any()

    private val LEGACY_SECRET_KEYS = setOf("keypair_hex")

    /**
     * Replace the in-memory DEK with a copy of [dekBytes] and mark the store
     * unlocked. The store itself is opened lazily on first access.
     */
    fun unlockWithDek(dekBytes: ByteArray) {
        synchronized(lock) {
            // Zero the previous DEK before replacing it; the copy lets the caller zero its own
            // array.
            wipeMemoryLocked()
            dek = dekBytes.copyOf()
            unlocked = true
        }
    }

    /** Drop the store handle + wipe the in-memory DEK. Data durable. */
    fun lock() {
        synchronized(lock) {
            // Only the handle is closed; the file and its rows stay on disk.
            try { db?.close() } catch (_: Exception) {}
            db = null
            wipeMemoryLocked()
            unlocked = false
        }
    }

    private fun wipeMemoryLocked() {
        try { dek?.fill(0) } catch (_: Exception) {}
        dek = null
    }

    // ── wrap blob files ─────────────────────────────────────────────────────

    private fun hwFile(ctx: Context) = File(ctx.filesDir, DEK_HW)
    private fun pwFile(ctx: Context) = File(ctx.filesDir, DEK_PW)

    private fun readAtomic(f: File): ByteArray? = try {
        AtomicFile(f).readFully()
    } catch (_: Exception) { null }

    /**
     * A failure is rethrown after failWrite discards the partial new file, which leaves the
     * previous contents readable.
     */
    private fun writeAtomic(f: File, data: ByteArray) {
        val af = AtomicFile(f)
        var fos: FileOutputStream? = null
        try {
            fos = af.startWrite()
            fos.write(data)
            fos.flush()
            af.finishWrite(fos)
            // finishWrite completes the rename; fsyncing the parent directory makes the rename
            // itself durable across a crash.
            syncDir(f.parentFile)
        } catch (e: Exception) {
            try { fos?.let { af.failWrite(it) } } catch (_: Exception) {}
            throw e
        }
    }

    private fun syncDir(dir: File?) {
        dir ?: return
        try {
            // Os calls throw ErrnoException, hence the Throwable catch; a directory that cannot be
            // opened is skipped.
            val fd = Os.open(dir.path, OsConstants.O_RDONLY, 0)
            // Close the descriptor even when fsync throws.
            try { Os.fsync(fd) } finally { Os.close(fd) }
        } catch (_: Throwable) { /* best-effort */ }
    }

    fun readHwBlob(ctx: Context): ByteArray? = readAtomic(hwFile(ctx.applicationContext))
    fun writeHwBlob(ctx: Context, blob: ByteArray) = writeAtomic(hwFile(ctx.applicationContext), blob)
    fun readPwDoc(ctx: Context): String? =
        readAtomic(pwFile(ctx.applicationContext))?.toString(Charsets.UTF_8)
    fun writePwDoc(ctx: Context, doc: String) =
        writeAtomic(pwFile(ctx.applicationContext), doc.toByteArray(Charsets.UTF_8))
    fun clearPwWrap(ctx: Context) {
        try { AtomicFile(pwFile(ctx.applicationContext)).delete() } catch (_: Exception) {}
    }
    fun clearHwWrap(ctx: Context) {
        try { AtomicFile(hwFile(ctx.applicationContext)).delete() } catch (_: Exception) {}
    }

    /**
     * The files that hold the wrapped DEK or the encrypted DB: the wrap files
     * plus AtomicFile's `.bak`/`.new` copies, and the db file plus its
     * journal/WAL/SHM side files.
     */
    fun storeFiles(ctx: Context): List<File> {
        val app = ctx.applicationContext
        val dbPath = app.getDatabasePath(DB_NAME).path
        val files = mutableListOf<File>()
        // AtomicFile keeps .bak/.new beside each target, so this yields 6 wrap paths plus 4 db
        // paths, 10 files in all.
        for (base in listOf(DEK_PW, DEK_HW)) {
            for (suf in listOf("", ".bak", ".new")) {
                files.add(File(app.filesDir, base + suf))
            }
        }
        for (suf in listOf("", "-journal", "-wal", "-shm")) {
            files.add(File(dbPath + suf))
        }
        return files
    }

    /**
     * Full teardown: drop the live DEK, stop the node, both wrap blobs, the
     * encrypted DB file and all app-private prefs and stores.
     */
    fun wipeNative(ctx: Context) {
        // Close the store and wipe the DEK first, so no open handle or live key remains while
        // files are deleted.
        lock()
        try { nodeStop() } catch (_: Exception) {}
        // Ephemeral node / site / process teardown. Each guarded so a
        // failure can't abort the rest of the wipe.
        try { AsterNetPlugin.onNodeStopped() } catch (_: Throwable) {}
        try { EphNode.wipe() } catch (_: Throwable) {}
        try { EphSiteService.closeAll() } catch (_: Throwable) {}
        try { EphProc.wipe(ctx) } catch (_: Throwable) {}
        clearHwWrap(ctx)
        clearPwWrap(ctx)
        try { ctx.applicationContext.getDatabasePath(DB_NAME).delete() } catch (_: Exception) {}
        for (p in arrayOf(LEGACY_PREFS, PREFS_NAME, RELAYS_PREFS,
            LEGACY_PREFS_DIAG, "aster_net", "aster_launch")) {
            try { ctx.deleteSharedPreferences(p) } catch (_: Exception) {}
        }
        try { YggDiag.wipe(ctx) } catch (_: Exception) {}
        try { NetConfigStore.wipe(ctx.applicationContext) } catch (_: Throwable) {}
        // Drop the key-encryption key and clear the stored level last.
        YggCrypto.deleteKek()
        YggCrypto.clearLevel(ctx.applicationContext)
    }

    // ── SQLCipher store ─────────────────────────────────────────────────────

    /** The DEK as lowercase hex bytes (a byte array, not a String, so the
     *  caller can zero it). */
    private fun dekHexBytes(d: ByteArray): ByteArray {
        val out = ByteArray(d.size * 2)
        val hex = "0123456789abcdef".toByteArray(Charsets.US_ASCII)
        for (i in d.indices) {
            val b = d[i].toInt() and 0xff
            out[i * 2] = hex[b ushr 4]
            out[i * 2 + 1] = hex[b and 0xf]
        }
        return out
    }

    // One-shot diagnostic note: when the store refuses to open while unlocked,
    // subsequent calls fail SILENTLY, so only the first failure is recorded.
    @Volatile private var dbOpenFailNoted = false

    private fun db(ctx: Context): SQLiteDatabase? {
        synchronized(lock) {
            val d = dek ?: return null
            // Reuse the open handle; a handle that has been closed is replaced by opening the file
            // again.
            db?.let { if (it.isOpen) return it }
            // Hex key for SQLCipher, zeroed on every exit path.
            val hex = dekHexBytes(d)
            try {
                val h = SQLiteDatabase.openOrCreateDatabase(
                    ctx.applicationContext.getDatabasePath(DB_NAME).path,
                    hex, null
                )
                h.execSQL("CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT)")
                db = h
                return h
            } catch (e: Exception) {
                // Nothing in this object resets the flag, so only the first open failure in a
                // process is written to YggDiag.
                if (!dbOpenFailNoted) {
                    dbOpenFailNoted = true
                    try { YggDiag.mark(ctx,
                        "store db open FAIL ${e.javaClass.simpleName} while unlocked — orphaned aster.db?") }
                    catch (_: Exception) {}
                }
                return null
            } finally {
                hex.fill(0)
            }
        }
    }

    fun getString(ctx: Context, key: String, def: String?): String? {
        return try {
            // A locked or unopenable store reads as the default, just like a missing key.
            val h = db(ctx) ?: return def
            synchronized(lock) {
                h.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(key)).use { c ->
                    if (c.moveToFirst()) c.getString(0) else def
                }
            }
        } catch (_: Exception) { def }
    }

    fun putString(ctx: Context, key: String, value: String) {
        try {
            val h = db(ctx) ?: return
            synchronized(lock) {
                // k is the primary key, so a second write to the same key replaces the earlier
                // value.
                h.execSQL("INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", arrayOf(key, value))
            }
        } catch (_: Exception) { /* store unavailable */ }
    }

    fun getInt(ctx: Context, key: String, def: Int): Int {
        // A stored value that does not parse as an Int also reads as def.
        return getString(ctx, key, null)?.toIntOrNull() ?: def
    }
    fun putInt(ctx: Context, key: String, value: Int) = putString(ctx, key, value.toString())

    fun getBoolean(ctx: Context, key: String, def: Boolean): Boolean {
        val v = getString(ctx, key, null)
        // Booleans are stored as "1"/"0"; any other stored text reads as def.
        return if (v == "1") true else if (v == "0") false else def
    }
    fun putBoolean(ctx: Context, key: String, value: Boolean) =
        putString(ctx, key, if (value) "1" else "0")

    fun remove(ctx: Context, key: String) {
        try {
            val h = db(ctx) ?: return
            synchronized(lock) { h.execSQL("DELETE FROM kv WHERE k=?", arrayOf(key)) }
        } catch (_: Exception) {}
    }

    fun clearAll(ctx: Context) {
        try {
            val h = db(ctx) ?: return
            // Clears the rows but keeps the kv table.
            synchronized(lock) { h.execSQL("DELETE FROM kv") }
        } catch (_: Exception) {}
    }
}
