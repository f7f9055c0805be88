package chat.aster.app

import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.IOException

/** The opaque blob in [dir]: `aster.vault` plus `aster.vault.prev`. This store never holds a key;
 *  it only frames, size-caps, writes atomically (temp+fsync+rename+dir-fsync), keeps exactly one
 *  generation back, and scans BOTH files on read so an interrupted rotation falls back to the
 *  surviving file.
 *
 *  Every public method runs under [lock]. The filesystem steps go through the [Io] seam; the one
 *  Android call with no pure twin (`Os.fsync` on the directory) is isolated to
 *  [AndroidIo.syncDir]. */
class VaultStore(private val dir: File, private val io: Io) {

    /** The filesystem seam. [AndroidIo] is the production impl, built on `android.util.AtomicFile`. */
    interface Io {
        /** Whole contents of [f]; null when it does not exist. */
        fun read(f: File): ByteArray?
        /** Size; null when [f] is not a regular file. */
        fun length(f: File): Long?
        /** Atomically replace [f] with exactly [head]+[body]: temp, write both, fsync, rename into
         *  place. */
        fun write(f: File, head: ByteArray, body: ByteArray)
        fun delete(f: File)
        /** Throws when the rename fails. */
        fun rename(from: File, to: File)
        /** Best-effort directory fsync (persists a rename); swallows failures. */
        fun syncDir(d: File)
    }

    /** @property ver the blob counter.
     *  @property file which of the pair holds [ver]. */
    data class Meta(val ver: Long, val mtimeMs: Long, val size: Long, val file: File)

    /** A verified file and its metadata. */
    class Record(val meta: Meta, private val p: VaultFormat.Parsed) {
        fun text(): String = p.text()
        fun bytes(): ByteArray = p.bytes()
    }

    /** Metadata only: existence, version, sizes and timings — never the path or the byte contents.
     *  `writes` and `lastWrite*` cover writes made through this instance. */
    data class Stat(
        val exists: Boolean,
        val ver: Long?,
        val size: Long,
        val prevSize: Long,
        val writes: Long,
        val lastWriteMs: Long?,
        val lastWriteBytes: Long?
    )

    class TooBig(val bytes: Int) : Exception("vault: $bytes B > $MAX_BYTES B")

    /** [expected] ≠ the [stored] version — lost the race to another writer. Re-read and rebase the
     *  edit on the winner. */
    class Cas(val expected: Long, val stored: Long) : Exception("vault version: expected $expected, stored $stored")

    /** At least one file exists but none verifies. */
    class Corrupt : Exception("vault: no file verifies")

    private val cur = File(dir, FILE)
    private val prev = File(dir, PREV)
    private val lock = Any()

    private var meta: Meta? = null
    private var known = false
    private var writes = 0L
    private var lastWriteMs: Long? = null
    private var lastWriteBytes: Long? = null

    /** Re-scan disk and return the verifying record: null = neither file exists. Throws [Corrupt]
     *  when files exist but none verifies. Refreshes the cached metadata. */
    fun read(): Record? = synchronized(lock) {
        // Clearing `known` first means that if `resolve` throws, the cache stays unknown and the
        // next access scans the disk again.
        known = false
        val r = resolve()
        meta = r?.meta
        known = true
        r
    }

    /** Cheap metadata. Sizes come from the file lengths; a failed scan leaves `ver` null. */
    fun stat(): Stat = synchronized(lock) {
        // A throwing scan is swallowed here, so `stat` never throws for corruption. `exists` and
        // `size` reflect only `cur`, not whichever file verified.
        val m = try { effective() } catch (e: Exception) { null }
        Stat(io.length(cur) != null, m?.ver, io.length(cur) ?: 0L, io.length(prev) ?: 0L,
             writes, lastWriteMs, lastWriteBytes)
    }

    /** CAS-checked atomic write; returns the new `ver`. [expectVer] null skips the check.
     *  [dropPrev] additionally deletes the rotated-out `.prev` once the write is durable.
     *  Throws [TooBig], [Cas], [Corrupt], or the [Io] failure. */
    fun write(data: ByteArray, expectVer: Long?, dropPrev: Boolean = false): Long = synchronized(lock) {
        if (data.size > MAX_BYTES) throw TooBig(data.size)
        val t0 = System.nanoTime()
        val cur0 = effective()
        // An absent vault counts as version 0. The first write therefore produces 1, and
        // `expectVer = 0` matches an empty store.
        val curVer = cur0?.ver ?: 0L
        if (expectVer != null && expectVer != curVer) throw Cas(expectVer, curVer)
        val next = curVer + 1
        val mtimeMs = System.currentTimeMillis()
        val head = VaultFormat.header(next, mtimeMs, data)
        // Invalidate before touching the files, so a failed write forces a re-scan.
        known = false
        // A verifying live file rotates into `.prev`; otherwise `cur` is absent or unverified and
        // is dropped, keeping the verifying `.prev`.
        if (cur0?.file == cur) io.rename(cur, prev) else io.delete(cur)
        io.write(cur, head, data)
        // This persists the rename and the new directory entry. Without it, a crash could lose the
        // new `cur` even though its contents were fsynced.
        io.syncDir(dir)
        // Drop only after the new file is committed.
        if (dropPrev) { io.delete(prev); io.syncDir(dir) }
        val bytes = (head.size + data.size).toLong()
        // The cache is updated only after every step has succeeded. Any throw leaves `known`
        // false.
        meta = Meta(next, mtimeMs, bytes, cur); known = true; writes += 1
        // This is the elapsed duration of the whole write, not a timestamp. Integer division
        // truncates: 3_900_000 ns gives 3 ms.
        lastWriteMs = (System.nanoTime() - t0) / 1_000_000; lastWriteBytes = bytes
        next
    }

    /** Force the next access to re-scan disk. */
    fun invalidate() {
        synchronized(lock) {
            known = false
            meta = null
        }
    }

    /** Delete both files. */
    fun clear() {
        synchronized(lock) {
            known = false
            // `prev` is deleted before `cur`. If the clear is interrupted between the two deletes,
            // the newer `cur` survives rather than the older generation resurfacing.
            io.delete(prev); io.delete(cur); io.syncDir(dir); meta = null
            // The cache now records "no vault" without another scan.
            known = true
        }
    }

    /** Returns the cached metadata, re-scanning disk when it is not known. */
    private fun effective(): Meta? {
        if (!known) { meta = resolve()?.meta; known = true }
        return meta
    }

    /** Read and verify `cur`, then `prev`; the first that verifies wins. Oversized or unverifiable
     *  files count as torn: [Corrupt] when any file exists but none verifies, null when neither
     *  exists. Read failures propagate. */
    private fun resolve(): Record? {
        var torn = false
        for (f in arrayOf(cur, prev)) {
            val sz = io.length(f) ?: continue
            // 67_109_024 is MAX_BYTES + 160. A larger file is counted as torn without being read
            // into memory.
            if (sz > 67_109_024L) { torn = true; continue }
            // A file that vanished between `length` and `read` yields null and falls through to
            // `torn`.
            io.read(f)?.let { p ->
                VaultFormat.verify(p)?.let { return Record(Meta(it.ver, it.mtimeMs, p.size.toLong(), f), it) }
            }
            // This is reached when a file exists but reads as null or fails verification. A
            // verifying `cur` returns early, so a torn `prev` never matters in that case.
            torn = true
        }
        // A torn `cur` with a verifying `prev` returns `prev` instead of throwing. Corrupt is
        // thrown only when nothing verifies.
        if (torn) throw Corrupt()
        return null
    }

    /** The production [Io], built on the platform's `AtomicFile`. */
    class AndroidIo : Io {
        override fun read(f: File): ByteArray? =
            if (f.exists()) AtomicFile(f).readFully() else null

        override fun length(f: File): Long? = if (f.isFile) f.length() else null
        // `mkdirs`, not `mkdir`: the vault directory may not exist yet on the first write.
        override fun write(f: File, head: ByteArray, body: ByteArray) {
            f.parentFile?.mkdirs()
            val af = AtomicFile(f)
            val out = af.startWrite()
            try {
                out.write(head); out.write(body); out.flush()
                af.finishWrite(out)
            } catch (e: Exception) {
                // `failWrite` discards the temp file and leaves the existing target in place.
                af.failWrite(out)
                throw e
            }
            // `finishWrite` does not throw when its final step fails, so the file's presence is
            // the success check.
            if (!f.isFile) throw IOException("rename into place failed")
        }

        override fun delete(f: File) = AtomicFile(f).delete()
        override fun rename(from: File, to: File) {
            // `renameTo` reports failure by returning false, so it is turned into an exception
            // here.
            if (!from.renameTo(to)) throw IOException("rename ${from.name} → ${to.name} failed")
        }
        @Suppress("TooGenericExceptionCaught")
        override fun syncDir(d: File) {
            try {
                // A directory can only be fsynced through a descriptor, so it is opened read-only.
                val fd = Os.open(d.path, OsConstants.O_RDONLY, 0)
                try { Os.fsync(fd) } finally { Os.close(fd) }
            } catch (e: Throwable) { }
        }
    }

    companion object {
        const val DIR = "vault"
        const val FILE = "aster.vault"
        const val PREV = "aster.vault.prev"
        /** Largest payload a write accepts. */
        const val MAX_BYTES = 67108864
    }
}
