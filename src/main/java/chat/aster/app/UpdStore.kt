package chat.aster.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * The update worker's durable store: the verified floor, the resumable download and the
 * counters. One directory; whole files are replaced atomically (write a temp file + `sync()`
 * + `renameTo`, then `syncDir`), so a file's contents are durable before the rename lands and
 * the directory sync makes the rename durable. Chunks are the exception: they are written in
 * batches and committed by `flush()`, which fsyncs the apk pages BEFORE the bitmap pages, so a
 * chunk whose bit survived on disk is backed by its bytes.
 *
 * One active job at a time. The job's files are named by the artifact's sha256:
 * `<sha>.apk`, `<sha>.bmp` (bit = chunk complete), `<sha>.tbl`.
 *
 * Not thread-safe.
 */
class UpdStore(
    val dir: File,
    private val minEpoch: Int,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val fsync: (RandomAccessFile, String) -> Unit = { f, _ -> f.fd.sync() },
    private val syncDir: (File) -> Unit,
) {
    class Job(
        val file: String,
        val table: String,
        val size: Long,
        val chunk: Int,
        val nchunks: Int,
        val version: String,
        val code: Long,
        val abi: String,
        val name: String?,
        val epoch: Int,
        val seq: Long,
        val state: String,
    ) {
        /** Same job with a new epoch, seq or state. */
        fun with(epoch: Int = this.epoch, seq: Long = this.seq, state: String = this.state) =
            Job(file, table, size, chunk, nchunks, version, code, abi, name, epoch, seq, state)
    }

    companion object {
        const val ST_TABLE = "table" // waiting for the hash table (fetch/verify)
        const val ST_DOWNLOAD = "download"
        const val ST_READY = "ready" // download complete

        /** Chunk batch bounds: the batch is flushed at whichever is reached first. */
        const val BATCH_MAX = 16
        const val BATCH_MS = 500L

        private const val MAX_FAILS_TRACKED = 8
        private val MAGIC = byteArrayOf('A'.code.toByte(), 'U'.code.toByte(), 'F'.code.toByte(), '1'.code.toByte())

        /** Count of set bits among the first `n` bits; bits past the end of `bits` count as
         *  clear. */
        fun popcount(bits: ByteArray, n: Int): Int {
            var count = 0
            for (i in 0 until n) {
                // Bit i lives in byte i/8 at bit i%8, least significant first; chunk 10 is byte 1,
                // bit 2.
                if (i ushr 3 < bits.size && bits[i ushr 3].toInt() and (1 shl (i and 7)) != 0) count++
            }
            return count
        }

        private fun setBit(bits: ByteArray, i: Int) {
            bits[i ushr 3] = (bits[i ushr 3].toInt() or (1 shl (i and 7))).toByte()
        }
    }

    var floor = NativeRelease.Floor.initial(minEpoch)
        private set
    var floorJson: ByteArray? = null
        private set
    var floorSig: ByteArray? = null
        private set
    var job: Job? = null
        private set
    var bitmap = ByteArray(0)
        private set
    var conflicts = 0L
        private set

    private val failCounts = LinkedHashMap<String, Int>() // insertion-ordered: LRU eviction

    /** Failure counters by sha (read-only view). */
    val fails: Map<String, Int>
        get() = failCounts

    // Open chunk batch (written, not yet synced or committed to the bitmap).
    private val batch = ArrayList<Int>(BATCH_MAX)
    private var batchAt = 0L
    private var batchFile: RandomAccessFile? = null // apk handle of the open batch

    fun apk(sha: String) = File(dir, "$sha.apk")

    private fun bmp(sha: String) = File(dir, "$sha.bmp")

    private fun tbl(sha: String) = File(dir, "$sha.tbl")

    private val floorFile get() = File(dir, "floor.bin")

    private val stateFile get() = File(dir, "state.json")

    /**
     * Load everything from disk: floor first, then the state with its job, then the job's
     * files are repaired. Anything unparsable is treated as absent, never as valid. Finally
     * everything in the directory that is not floor, state, or the current job's own file
     * triple is deleted (leftover temps, files of dropped jobs).
     */
    fun load() {
        // A batch left open from before must not be committed against the reloaded job.
        dropBatch()
        floor = NativeRelease.Floor.initial(minEpoch)
        floorJson = null
        floorSig = null
        job = null
        bitmap = ByteArray(0)
        conflicts = 0
        failCounts.clear()
        // Without the directory, everything stays at its defaults.
        if (!dir.isDirectory) return
        try {
            loadFloor()
        } catch (e: Exception) {
            // Corrupt floor file ⇒ no floor.
            floor = NativeRelease.Floor.initial(minEpoch)
            floorJson = null
            floorSig = null
        }
        try {
            loadState()
        } catch (e: Exception) {
            // Unreadable state ⇒ no job and no counters.
            job = null
            conflicts = 0
            failCounts.clear()
        }
        job?.let {
            try {
                repairJob(it)
            } catch (e: Exception) {
                // An unrepairable job is dropped; its files are swept below as orphans.
                job = null
            }
        }

        // Strict subtraction: everything in files/ that no rule above accounts for.
        val keep = HashSet<String>()
        keep.add("floor.bin")
        keep.add("state.json")
        job?.let {
            keep.add("${it.file}.apk")
            keep.add("${it.file}.bmp")
            keep.add("${it.file}.tbl")
        }
        dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
    }

    private fun loadFloor() {
        if (!floorFile.isFile) return
        DataInputStream(floorFile.inputStream().buffered()).use { s ->
            val magic = ByteArray(4)
            s.readFully(magic)
            if (!magic.contentEquals(MAGIC)) throw java.io.IOException("magic")
            val epoch = s.readUnsignedByte()
            val seq = s.readLong()
            val hash = ByteArray(64)
            s.readFully(hash)
            val rawLen = s.readInt()
            // Lengths are bounded before allocating, so a corrupt length cannot request a huge
            // array.
            if (rawLen !in 0..NativeRelease.MAX_JSON_LEN) throw java.io.IOException("json len")
            val raw = ByteArray(rawLen)
            s.readFully(raw)
            val sigLen = s.readInt()
            if (sigLen !in 0..NativeRelease.MAX_SIG_LEN) throw java.io.IOException("sig len")
            val sig = ByteArray(sigLen)
            s.readFully(sig)
            // Structural corruption (not a signature failure) ⇒ no floor.
            if (epoch !in 1..255 || seq !in 0 until 9007199254740992L) throw java.io.IOException("rank")
            floor = NativeRelease.Floor(epoch, seq, hash)
            // At-rest bytes are only trusted when they hash to exactly the committed floor
            // hash.
            if (rawLen > 0 && MessageDigest.isEqual(NativeRelease.sha512(raw), hash)) {
                floorJson = raw
                floorSig = sig
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadState() {
        if (!stateFile.isFile) return
        val root = StrictJson.parse(stateFile.readBytes()) as Map<String, Any?>
        fun num(v: Any?): Long? = (v as? StrictJson.Num)?.raw?.toLongOrNull()
        conflicts = num(root["conflicts"]) ?: 0
        (root["fails"] as? Map<*, *>)?.forEach { (k, v) ->
            num(v)?.let { failCounts[k as String] = it.toInt() }
        }
        // State without a job map keeps its counters and leaves no job.
        val j = root["job"] as? Map<String, Any?> ?: return
        // Structural validation: a hostile or corrupted value must never turn into a crash.
        val fileHex = j["file"] as String
        require(NativeRelease.unhex(fileHex)?.size == 32)
        val tableHex = j["table"] as String
        require(NativeRelease.unhex(tableHex)?.size == 32)
        // A missing or non-integer field throws here. The catch in load() then discards the job
        // and the counters as well.
        val size = num(j["size"])!!
        val chunk = num(j["chunk"])!!.toInt()
        val nchunks = num(j["nchunks"])!!.toInt()
        // Chunk size is 4096..65024 bytes; size is at most 120 MiB (125829120 bytes).
        require(chunk >= 4096 && chunk < 65025)
        require(size in 1..NativeRelease.MAX_ARTIFACT_SIZE)
        // Ceiling division. With size 10000 and chunk 4096, nchunks must be 3.
        require(nchunks.toLong() == (size + chunk - 1) / chunk) // cut is a pure function of params
        val state = j["state"] as String
        require(state == ST_TABLE || state == ST_DOWNLOAD || state == ST_READY)
        job = Job(
            fileHex, tableHex, size, chunk, nchunks,
            j["version"] as String, num(j["code"])!!, j["abi"] as String, j["name"] as String?,
            num(j["epoch"])!!.toInt(), num(j["seq"])!!, state,
        )
    }

    /**
     * Make the job's files mutually consistent: a bitmap of the wrong length is reset, a
     * table that no longer matches the job or a missing apk sends the job back to `table`
     * with a cleared bitmap, and a `ready` whose apk size or bitmap is incomplete goes back to
     * `download`. A missing apk is recreated empty and a reset bitmap is rewritten.
     */
    private fun repairJob(j: Job) {
        // One bit per chunk, rounded up to whole bytes: 17 chunks take 3 bytes.
        val bmpLen = (j.nchunks + 7) / 8
        val bmpFile = bmp(j.file)
        // A bitmap file of any other length is ignored and treated as all-clear.
        var bits = if (bmpFile.isFile && bmpFile.length() == bmpLen.toLong()) bmpFile.readBytes()
        else ByteArray(bmpLen)
        val tblFile = tbl(j.file)
        val tblOk = tblFile.isFile && NativeRelease.tableOk(j.nchunks, j.table, tblFile.readBytes())

        var state = j.state
        val apkOk = apk(j.file).isFile
        if (!tblOk || !apkOk) {
            bits = ByteArray(bmpLen)
            state = ST_TABLE
        }
        // A ready whose apk no longer proves itself re-downloads.
        if (state == ST_READY && (apk(j.file).length() != j.size || popcount(bits, j.nchunks) != j.nchunks))
            state = ST_DOWNLOAD

        // The apk must exist so a later writeChunk can open it for random writes.
        if (!apk(j.file).isFile) RandomAccessFile(apk(j.file), "rw").use { it.setLength(0) }
        if (!bmpFile.isFile || bmpFile.length() != bmpLen.toLong() || !tblOk || !apkOk) {
            writeAtomic(bmpFile, bits) // full rewrite syncs the bytes
        }
        bitmap = bits

        // The state is rewritten only when repair changed it; persist also sets job.
        if (state != j.state) persist(j.with(state = state)) else job = j
    }

    // ---- floor ----

    /** Commit a verified floor together with its json and signature in one atomic write.
     *  The json is re-checked against the floor hash at load. */
    fun saveFloor(f: NativeRelease.Floor, json: ByteArray, sig: ByteArray) {
        val buf = java.io.ByteArrayOutputStream(json.size + sig.size + 96)
        DataOutputStream(buf).use {
            it.write(MAGIC)
            it.writeByte(f.epoch)
            it.writeLong(f.seq)
            it.write(f.hash)
            it.writeInt(json.size)
            it.write(json)
            it.writeInt(sig.size)
            it.write(sig)
        }
        writeAtomic(floorFile, buf.toByteArray())
        floor = NativeRelease.Floor(f.epoch, f.seq, f.hash)
        floorJson = json.copyOf()
        floorSig = sig.copyOf()
    }

    // ---- job ----

    /** Start a new job for a verified artifact: fresh files (a same-hash leftover is reset:
     *  empty apk, cleared bitmap, no table), committed with the given epoch and seq. */
    fun startJob(a: NativeRelease.Artifact, epoch: Int, seq: Long): Job {
        dropBatch()
        val j = Job(
            a.sha256, a.table, a.size, a.chunk, a.nchunks,
            a.version, a.code ?: 0, a.abi, a.name, epoch, seq, ST_TABLE,
        )
        dir.mkdirs()
        val bits = ByteArray((a.nchunks + 7) / 8)
        // Job files are written before state.json names the job. If a crash lands in between,
        // load() sweeps them as orphans.
        writeAtomic(bmp(j.file), bits)
        RandomAccessFile(apk(j.file), "rw").use { it.setLength(0) } // truncate to empty
        // A table left from an earlier job with the same hash must not be reused.
        tbl(j.file).delete()
        persist(j)
        bitmap = bits
        return j
    }

    fun setJob(j: Job) = persist(j)

    /** Drop the job and every byte of it. */
    fun cancelJob() {
        dropBatch()
        val j = job ?: return
        persist(null) // commit the cancellation before deleting anything
        bitmap = ByteArray(0)
        listOf(apk(j.file), bmp(j.file), tbl(j.file)).forEach { it.delete() }
    }

    // ---- table ----

    fun loadTable(j: Job): ByteArray? {
        val f = tbl(j.file)
        if (!f.isFile) return null
        return f.readBytes().takeIf { NativeRelease.tableOk(j.nchunks, j.table, it) }
    }

    fun saveTable(j: Job, bytes: ByteArray) {
        writeAtomic(tbl(j.file), bytes)
        // The table lands before the state moves on. A crash in between leaves state `table` with
        // a valid table, and repair keeps it.
        persist(j.with(state = ST_DOWNLOAD))
    }

    // ---- chunks ----

    fun has(idx: Int) = idx ushr 3 < bitmap.size &&
        bitmap[idx ushr 3].toInt() and (1 shl (idx and 7)) != 0 || batch.contains(idx)

    // Batch indices are counted along with committed bits, before they reach the bitmap.
    fun got() = job?.let { popcount(bitmap, it.nchunks) + batch.size } ?: 0

    // With no open batch, the live bitmap array itself is returned, not a copy.
    fun have(): ByteArray = if (batch.isEmpty()) bitmap else
        bitmap.copyOf().also { b -> batch.forEach { setBit(b, it) } }

    val batchOpen: Boolean
        get() = batch.isNotEmpty()

    /** Write one block into the open batch, opening the apk handle on the first block. A
     *  write failure (ENOSPC, I/O) drops the batch and its handle and re-throws; resume state
     *  on disk is independent of the handle, so a retry picks up from the bitmap. */
    fun writeChunk(
        j: Job, idx: Int, off: Long, data: ByteArray,
        dataOff: Int, len: Int,
    ) {
        // The first block of a batch opens the handle and starts the batch timer.
        val f = batchFile ?: RandomAccessFile(apk(j.file), "rw").also {
            batchFile = it
            batchAt = clock()
        }
        try {
            f.seek(off)
            f.write(data, dataOff, len)
        } catch (e: java.io.IOException) {
            // Blocks already written in this batch are not marked in the bitmap, so they are
            // downloaded again.
            dropBatch()
            throw e
        }
        batch.add(idx)
        // The age is checked only when a block is written, so an idle batch stays open until the
        // next write or an explicit flush().
        if (batch.size >= BATCH_MAX || clock() - batchAt >= BATCH_MS) flush()
    }

    /** Commit the batch: apk pages fsynced, then the batch's bits set, bitmap bytes covering
     *  them written, and those pages fsynced. The batch is closed either way. */
    fun flush() {
        val f = batchFile ?: return
        val j = job
        try {
            // With no job, the batch is closed without committing any bit.
            if (j != null && batch.isNotEmpty()) {
                // The apk pages must reach disk before any bit does. If the bmp were synced first,
                // a crash could leave a set bit over bytes that never landed.
                fsync(f, "apk")
                // Bits are set in memory only after the apk sync returned. If that sync throws,
                // the finally drops the batch with no bits set, and those chunks are fetched
                // again.
                batch.forEach { setBit(bitmap, it) }
                // Only the bitmap bytes the batch touched are rewritten. Batch indices 5 and 17
                // give bytes 0..2, so 3 bytes are written; other bytes on disk keep their
                // committed bits.
                val lo = batch.min() ushr 3
                val hi = batch.max() ushr 3
                RandomAccessFile(bmp(j.file), "rw").use {
                    it.seek(lo.toLong())
                    it.write(bitmap, lo, hi - lo + 1)
                    fsync(it, "bmp")
                }
            }
        } finally {
            dropBatch()
        }
    }

    private fun dropBatch() {
        batch.clear()
        val f = batchFile ?: return
        batchFile = null // before close(): a throwing close must not leave a dead handle reused
        try {
            f.close()
        } catch (ignored: java.io.IOException) { }
    }

    /** Invalidate chunks whose hashes failed: bits cleared and the bitmap rewritten. */
    fun clearBits(j: Job, idxs: List<Int>) {
        flush() // landed before cleared: order on disk must not depend on timing
        for (i in idxs) bitmap[i ushr 3] = (bitmap[i ushr 3].toInt() and (1 shl (i and 7)).inv()).toByte()
        // A full atomic rewrite: cleared bits may be spread over the whole bitmap.
        writeAtomic(bmp(j.file), bitmap)
    }

    // ---- counters ----

    /** Count a hash conflict and persist it. */
    fun addConflict() {
        conflicts++
        persist(job)
    }

    fun addFail(sha: String, n: Int) {
        val cur = failCounts.remove(sha) ?: 0 // re-insert at tail: LRU by last failure
        // The count is capped at 99.
        failCounts[sha] = minOf(99, cur + n)
        // At most 8 hashes are tracked; the one with the oldest last failure goes first.
        while (failCounts.size > MAX_FAILS_TRACKED) failCounts.remove(failCounts.keys.first())
        persist(job)
    }

    /** Forget everything on disk and in memory. */
    fun wipe() {
        dropBatch()
        dir.listFiles()?.forEach { it.delete() }
        dir.delete()
        floor = NativeRelease.Floor.initial(minEpoch)
        floorJson = null
        floorSig = null
        job = null
        bitmap = ByteArray(0)
        conflicts = 0
        failCounts.clear()
    }

    private fun persist(j: Job?) {
        // The fails map is copied so the serialized value is a snapshot of this moment.
        val root = Jo().put("v", 1).put("conflicts", conflicts).put("fails", LinkedHashMap<String, Int>(failCounts))
        root.put(
            "job", j?.let {
                Jo().put("file", it.file).put("table", it.table).put("size", it.size)
                    .put("chunk", it.chunk).put("nchunks", it.nchunks).put("version", it.version)
                    .put("code", it.code).put("abi", it.abi).put("name", it.name)
                    .put("epoch", it.epoch).put("seq", it.seq).put("state", it.state)
            },
        )
        // The in-memory job changes only after the write succeeded. A failed write leaves the
        // previous job in place.
        writeAtomic(stateFile, root.toString().toByteArray(Charsets.UTF_8))
        job = j
    }

    /** Durable atomic replace: tmp write + data sync + rename + directory sync. The data sync
     *  makes the contents durable before the rename can land; the directory sync makes the
     *  rename durable. A failed rename removes the temp file and throws; the target keeps
     *  whatever it had.
     */
    private fun writeAtomic(f: File, data: ByteArray) {
        dir.mkdirs()
        // The temp file sits in the same directory so the rename stays within one directory. A
        // crash leaves only "<name>.tmp", which load() deletes.
        val tmp = File(dir, "${f.name}.tmp")
        tmp.outputStream().use {
            it.write(data)
            it.flush()
            it.fd.sync()
        }
        if (!tmp.renameTo(f)) {
            tmp.delete()
            throw java.io.IOException("rename ${f.name}")
        }
        syncDir(dir)
    }
}
