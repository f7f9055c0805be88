package chat.aster.app

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.LinkedHashMap

/**
 * Update engine: manifest offers, chunked download, verification and install planning.
 * Android-dependent points are isolated behind [UpdDevice].
 */
class UpdEngine(
    private val store: UpdStore,
    private val dev: UpdDevice,
    private val keys: NativeRelease.KeyTable?,
) {

    /** Result of an engine call: success flag and JSON body. */
    class Reply(val ok: Boolean, val json: String) {
        val bytes: ByteArray get() = json.toByteArray(Charsets.UTF_8)
    }

    private var manifest: NativeRelease.Manifest? = null
    private var floorId: String? = null

    val floor get() = store.floor
    val job get() = store.job
    val batchOpen get() = store.batchOpen

    fun load() {
        store.load()
        manifest = null
        floorId = null
        cacheTable = null
        // Re-verify the stored floor; the manifest is kept only if it matches the floor exactly.
        val js = store.floorJson
        val sg = store.floorSig
        if (keys != null && js != null && sg != null) {
            try {
                // The floor's own epoch is passed in, and the result must then match the stored
                // epoch, seq and digest exactly, or the stored manifest is not used.
                val vf = NativeRelease.verify(js, sg, keys, store.floor.epoch)
                if (
                    vf.epoch == store.floor.epoch && vf.seq == store.floor.seq &&
                    MessageDigest.isEqual(vf.digest, store.floor.hash)) {
                    manifest = vf.manifest
                    floorId = NativeRelease.hex(vf.id)
                }
            } catch (_: NativeRelease.Refused) { /* floor stays */ }
        }
        // Without a verified manifest a job cannot be rechecked against it, so any stored job is
        // dropped.
        if (manifest == null && store.job != null) store.cancelJob()
    }

    private fun target() = NativeRelease.Target(dev.appId, dev.abis, dev.installedCode())
    private fun err(code: String) = Reply(false, Jo.err(code))

    /** Disk budget for an artifact: `size * 5/2`. */
    private fun need(size: Long) = size * 5 / 2

    fun offer(body: ByteArray): Reply {
        val (manRaw, sigRaw) = NetFrames.parseOffer(body) ?: return err("invalid")
        // With no key table, every offer is refused as `sig`.
        val kt = keys ?: return err("sig")
        val cur = store.floor
        val (vf, reason) = try { NativeRelease.offer(manRaw, sigRaw, kt, cur) }
            catch (x: NativeRelease.Refused) { return err(x.code) }
        when (reason) {
            "conflict" -> { store.addConflict(); return err(reason) }
            "older" -> return err(reason)
            "same" -> if (manifest == null) adopt(vf, cur, manRaw, sigRaw)
            else -> adopt(vf, NativeRelease.Floor.of(vf), manRaw, sigRaw)
        }
        return evaluate(target())
    }

    private fun adopt(v: NativeRelease.Verified, f: NativeRelease.Floor,
                      json: ByteArray, sig: ByteArray) {
        store.saveFloor(f, json, sig)
        manifest = v.manifest; floorId = NativeRelease.hex(v.id)
    }

    /** Selects the artifact and checks the device constraints (minSdk, installed signer). */
    private fun assess(m: NativeRelease.Manifest, t: NativeRelease.Target): NativeRelease.Pick {
        val p = NativeRelease.select(m, t)
        val a = p.artifact ?: return p
        // An artifact needing a higher SDK is reported as `nomatch`, not with a separate verdict.
        if (a.minSdk > dev.sdkInt) return NativeRelease.Pick(null, "nomatch")
        val signer = dev.installedSigner()
        // A missing installed signer is refused the same way as a rejected one.
        if (signer == null || !NativeRelease.androidSignerOk(a, dev.sdkInt, signer))
            return NativeRelease.Pick(null, E_SIGNER)
        return p
    }

    /**
     * All four fields must agree for a job to resume. A different chunk size or table would make
     * the stored chunks and bitmap meaningless.
     */
    private fun sameFile(j: UpdStore.Job, a: NativeRelease.Artifact) =
        j.file == a.sha256 && j.table == a.table && j.chunk == a.chunk && j.size == a.size

    /** Picks the artifact for the target and resumes its job or starts a new one. */
    private fun evaluate(t: NativeRelease.Target): Reply {
        val m = manifest ?: return err("nomatch")
        val p = assess(m, t)
        val a = p.artifact
        if (a == null) { store.cancelJob(); return err(p.verdict!!) }
        val fl = store.floor
        val j = store.job
        if (j != null && sameFile(j, a)) {
            // The same file under a newer floor keeps its progress and state. Only the job's epoch
            // and seq move forward.
            if (j.epoch != fl.epoch || j.seq != fl.seq) {
                store.setJob(j.with(epoch = fl.epoch, seq = fl.seq)); return descriptor(m, t, a, j.state)
            } else return descriptor(m, t, a, j.state)
        }
        // Any other job is dropped before a new one starts. The table cache is keyed by file, so
        // it is cleared with it.
        store.cancelJob(); cacheTable = null
        // An artifact with FAILS_MAX failures is reported as failed, and no job is started.
        if ((store.fails[a.sha256] ?: 0) >= FAILS_MAX)
            return descriptor(m, t, a, ST_FAILED)
        // Free space is checked only when starting a job, not when resuming one. For example, a
        // 40,000,000-byte artifact needs 100,000,000 free bytes.
        if (dev.freeBytes() < need(a.size)) return err(E_SPACE)
        return descriptor(m, t, a, store.startJob(a, fl.epoch, fl.seq).state)
    }

    private fun descriptor(m: NativeRelease.Manifest, t: NativeRelease.Target,
                           a: NativeRelease.Artifact, state: String) = Reply(
        true, progress(artifact(summary(m, t), a).put("state", state), a.nchunks)
            .put("fails", store.fails[a.sha256] ?: 0).toString())

    private fun summary(m: NativeRelease.Manifest, t: NativeRelease.Target): Jo {
        val fl = store.floor
        return Jo().put("epoch", fl.epoch).put("seq", fl.seq).put("id", floorId)
            .put("product", m.product).put("urgency", m.urgency)
            .put("rollout_h", m.rolloutH)
            .put("created", m.created).put("expires", m.expires)
            .put("expired", m.isExpired(dev.nowUnix()))
            .put("outdated", NativeRelease.isOutdated(m, t))
            .put("notes", Jo().put("ru", m.notesRu).put("en", m.notesEn))
    }

    private fun artifact(o: Jo, a: NativeRelease.Artifact) = o
        .put("version", a.version).put("code", a.code)
        .put("abi", a.abi).put("size", a.size).put("chunk", a.chunk)
        .put("nchunks", a.nchunks).put("file", a.sha256)
        .put("table", a.table).put("name", a.name).put("need", need(a.size))

    private fun progress(o: Jo, total: Int) = o
        .put("have", if (store.job != null) NetFrames.b64enc(store.have()) else "")
        .put("got", store.got()).put("total", total)

    /** Download progress of the current job. */
    private fun haveJson() = Reply(true, progress(Jo(), store.job?.nchunks ?: 0).toString())

    /**
     * Holds (file hash, table) for one job. It is only used when the hash equals the current job's
     * file.
     */
    private var cacheTable: Pair<String, ByteArray>? = null

    fun table(body: ByteArray): Reply {
        val j = store.job ?: return err(E_NOJOB)
        if (j.state != "table") {
            // Repeating the stored table is accepted; any other table is `bad-table`.
            val cur = tableOf(j)
            return if (cur != null && cur.contentEquals(body)) haveJson() else err(E_BADTABLE)
        }
        if (!NativeRelease.tableOk(j.nchunks, j.table, body)) return err(E_BADTABLE)
        store.saveTable(j, body)
        // The cache keeps its own copy, so the cached table cannot change if the caller reuses the
        // body array.
        cacheTable = j.file to body.copyOf()
        return haveJson()
    }

    private fun tableOf(j: UpdStore.Job): ByteArray? {
        cacheTable?.let { if (it.first == j.file) return it.second }
        return store.loadTable(j)?.also { cacheTable = j.file to it }
    }

    fun put(body: ByteArray): Reply {
        val j = store.job ?: return err(E_NOJOB)
        if (j.state == "table")
            return err(E_NOJOB)  // chunks are accepted only after the table
        val idx = NetFrames.putIndex(body) ?: return err(E_BADCHUNK)
        val span = NativeRelease.chunkSpan(j.size, j.chunk, j.nchunks, idx)
            ?: return err(E_BADCHUNK)
        // If the stored table is gone, the job goes back to the table state, so the next table
        // call is accepted.
        val t = tableOf(j) ?: run {
            store.setJob(j.with(state = "table"))  // the table is missing -> ask for it again
            return err(E_NOJOB)
        }
        // The body holds a 4-byte index followed by the chunk data.
        val chunkLen = body.size - 4
        if (!NativeRelease.checkChunk(j.size, j.chunk, j.nchunks, t, idx, body, 4, chunkLen))
            return err(E_BADCHUNK)
        // Chunks are verified in any non-table state but written only while downloading. Repeats
        // are not rewritten, so resending a chunk is harmless.
        if (j.state == "download" && !store.has(idx.toInt()))
            store.writeChunk(j, idx.toInt(), span[0], body, 4, chunkLen)
        return haveJson()
    }

    /** Rechecks the job against the current manifest; a non-null verdict cancels the job. */
    private fun recheckJob(): NativeRelease.Pick {
        val m = manifest
        val j = store.job
        val p = when {
            // Having no manifest and no job is not an error, and nothing is cancelled.
            m == null -> if (j == null) NativeRelease.Pick(null, null)
            else NativeRelease.Pick(null, "stale")
            j == null -> {
                val sel = NativeRelease.select(m, target())
                // Without a job, `nomatch` is reported as `stale`. Other verdicts pass through
                // unchanged.
                if (sel.verdict == "nomatch") NativeRelease.Pick(null, "stale")
                else NativeRelease.Pick(null, sel.verdict)
            }
            else -> {
                val pick = NativeRelease.recheck(m, target(), j.file)
                val a = pick.artifact
                // a different artifact makes the current job stale
                if (a == null || sameFile(j, a)) pick
                else NativeRelease.Pick(null, "stale")
            }
        }
        // Any verdict cancels the job, so finish and install never proceed on an outdated
        // manifest.
        if (p.verdict != null) { store.cancelJob(); cacheTable = null }
        return p
    }

    /** Flushes pending writes of the store. */
    fun flush() = store.flush()

    /** Verifies the downloaded file and marks the job ready. */
    fun finish(): Reply {
        // Pending chunk writes must reach the file before it is scanned.
        flush()
        val p = recheckJob()
        p.verdict?.let { return err(it) }
        val j = store.job ?: return err(E_NOJOB)
        val a = p.artifact!!
        // A ready job is answered again without rescanning.
        if (j.state == "ready") return readyReply(j)
        if (j.state != "download" || store.got() < j.nchunks) return err(E_INCOMPLETE)
        val t = tableOf(j) ?: run {
            store.setJob(j.with(state = "table"))
            return err(E_INCOMPLETE)
        }
        val bad = scan(j, t) ?: run {
            // Every chunk matched its table entry, yet the whole file is wrong. Downloading again
            // would give the same bytes, so the artifact is failed at once.
            store.addFail(j.file, FAILS_MAX)
            store.cancelJob(); cacheTable = null
            return err(E_HASH)
        }
        // Only the bad chunks are cleared for download again. The job stays in the download state.
        if (bad.isNotEmpty()) { store.clearBits(j, bad); return err(E_HASH) }
        val arch = dev.archiveCheck(store.apk(j.file), a)
        if (arch != null) {
            // the archive contradicts the manifest: the release counts as failed
            store.addFail(j.file, FAILS_MAX)
            store.cancelJob(); cacheTable = null
            return err(arch)
        }
        val done = j.with(state = "ready")
        store.setJob(done)
        return readyReply(done)
    }

    private fun readyReply(j: UpdStore.Job) = Reply(true, Jo()
        .put("ready", true).put("version", j.version).put("code", j.code)
        .put("file", j.file).put("size", j.size).toString())

    /**
     * Checks every chunk of the file against the table and the whole file against its hash.
     * Returns the bad chunk indices (empty when the file is intact), or null when all chunks
     * pass but the whole-file hash does not match.
     */
    private fun scan(j: UpdStore.Job, table: ByteArray): List<Int>? {
        val f = store.apk(j.file)
        // trim bytes beyond the expected size
        if (f.length() > j.size)
            // Extra trailing bytes would change the whole-file hash, so the file is cut to the job
            // size first.
            RandomAccessFile(f, "rw").use { it.setLength(j.size) }
        val sha = MessageDigest.getInstance("SHA-256")
        val bad = mutableListOf<Int>()
        f.inputStream().buffered(256 * 1024).use { s ->
            val buf = ByteArray(j.chunk)
            for (i in 0 until j.nchunks) {
                // Element 1 gives the byte count of chunk `i`. The buffer holds `j.chunk` bytes,
                // so no chunk may be longer.
                val len = NativeRelease.chunkSpan(j.size, j.chunk, j.nchunks, i.toLong())!![1].toInt()
                var filled = 0
                while (filled < len) {
                    val r = s.read(buf, filled, len - filled)
                    // A negative read means end of stream. The shortfall is handled below.
                    if (r < 0) break
                    filled += r
                }
                if (filled < len) {
                    bad.addAll(i until j.nchunks)  // file ends early: the rest is missing too
                    return bad
                }
                sha.update(buf, 0, len)
                if (!NativeRelease.checkChunk(j.size, j.chunk, j.nchunks, table, i.toLong(), buf, 0, len))
                    bad.add(i)
            }
        }
        if (bad.isNotEmpty()) return bad
        // The hex digest is compared as a string, so its letter case must match the form stored in
        // `j.file`.
        if (NativeRelease.hex(sha.digest()) == j.file) return bad
        return null
    }

    /** Rescans the file and returns the job to the download state. */
    fun demote() {
        flush()  // writes before the check
        val j = store.job ?: return
        val t = tableOf(j) ?: run { store.cancelJob(); return }
        // A whole-file hash mismatch fails the artifact here too, as in finish.
        val bad = scan(j, t); if (bad == null) { store.addFail(j.file, FAILS_MAX); store.cancelJob(); cacheTable = null; return }
        store.clearBits(j, bad)
        // The job returns to download even when no chunk was bad, so finish must verify it again
        // before install.
        store.setJob(j.with(state = "download"))
    }

    /** The verified archive to install and its identity. */
    class Plan(val file: File, val size: Long, val sha256: String, val version: String)

    /** Returns a [Plan] for a ready job after rechecking it, or an error [Reply]. */
    fun installPlan(): Any {
        flush()
        /**
         * The job is rechecked against the manifest right before install, which may cancel it.
         */
        recheckJob().verdict?.let { return err(it) }
        val j = store.job ?: return err(E_NOTREADY)
        if (j.state != "ready") return err(E_NOTREADY)
        return Plan(store.apk(j.file), j.size, j.file, j.version)
    }

    /** Counts one failed install of the given file, if it is the job's file or already has failures. */
    fun noteInstallFailure(sha: String) {
        val j = store.job
        // Other hashes are ignored, so unknown values never enter the fails map.
        if (j?.file != sha && !store.fails.containsKey(sha)) return
        // Install failures count one at a time, unlike hash failures, which reach FAILS_MAX at
        // once.
        store.addFail(sha, 1)
    }

    fun clear(): Reply {
        store.cancelJob()
        cacheTable = null
        return Reply(true, "{\"ok\":true}")
    }

    /** Drops all stored state, including the floor. */
    fun wipe() {
        store.wipe()
        manifest = null; floorId = null; cacheTable = null
    }

    /** Cancels the job once the installed version has reached the job's version. */
    fun onPackageReplaced() {
        val j = store.job ?: return
        // Any installed code at or above the job's code ends the job, including a newer install.
        if (dev.installedCode() >= j.code) { store.cancelJob(); cacheTable = null }
    }

    fun status(extra: Map<String, Any?>): Reply {
        val fresh = store.floor
        val t = target(); var j = Jo()
            .put("code", t.versionCode).put("abis", dev.abis).put("sdk", dev.sdkInt)
        for ((k, v) in extra) j = j.put(k, v)
        j = j.put("floor", Jo().put("epoch", fresh.epoch).put("seq", fresh.seq).put("id", floorId))
        val m = manifest
        j = j.put("manifest", if (m == null) null else {
            val p = assess(m, t); val a = p.artifact
            if (a == null) summary(m, t).put("verdict", p.verdict)
            else summary(m, t).let { o ->
                val failed = (store.fails[a.sha256] ?: 0) >= FAILS_MAX
                // The verdict stays null unless the artifact has reached FAILS_MAX failures.
                artifact(o.put("verdict", if (failed) ST_FAILED else null), a)
            }
        })
        val jb = store.job
        j = j.put("job", if (jb == null) null else progress(Jo()
            .put("file", jb.file).put("version", jb.version).put("code", jb.code)
            .put("abi", jb.abi).put("size", jb.size).put("chunk", jb.chunk)
            .put("nchunks", jb.nchunks).put("table", jb.table).put("state", jb.state),
            jb.nchunks).put("epoch", jb.epoch).put("seq", jb.seq))
        j = j.put("fails", LinkedHashMap(store.fails)).put("conflicts", store.conflicts)
        return Reply(true, j.toString())
    }

    companion object {
        const val E_NOJOB = "no-job"        // put/table without a job
        const val E_BADCHUNK = "bad-chunk"  // chunk index out of range or chunk hash mismatch
        const val E_INCOMPLETE = "incomplete" // finish before all chunks arrived
        const val E_SPACE = "space"         // free space below need
        const val E_SIGNER = "signer"       // installed signer missing or not accepted
        const val E_HASH = "hash"           // chunk or whole-file hash mismatch
        const val E_BADTABLE = "bad-table"  // the table does not match
        const val E_NOTREADY = "not-ready"  // install without a ready archive
        const val ST_FAILED = "failed"      // reported once an artifact reached FAILS_MAX failures
        /** Failures after which an artifact is no longer downloaded. */
        const val FAILS_MAX = 3
    }
}
