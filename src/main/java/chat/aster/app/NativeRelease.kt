/*
 * Checks signed native release manifests and chooses what to install from them. verify and offer
 * first split a detached signature into lines and accept the highest table epoch, at or above the
 * floor, whose strict Ed25519 signature covers CONTEXT plus the SHA-512 of the raw JSON. Only then
 * is that JSON parsed into a typed Manifest by fail-fast helpers that throw a private exception.
 * Floor compares the result with the last accepted (epoch, seq, digest). select and recheck pick
 * an Android artifact for a Target or return a refusal verdict, and the chunk helpers check a
 * download piece by piece against a per-chunk SHA-256 table pinned by the manifest's table hash.
 */
package chat.aster.app

import com.google.crypto.tink.subtle.Ed25519Verify
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest

/**
 * Parses and verifies Ed25519-signed native release manifests and selects
 * the artifact to install.
 */
object NativeRelease {

    // ── Baked-in trust anchors ──────────────────────────────────────────
    class NativeKey(val epoch: Int, key: ByteArray) {
        /**
         * The key bytes are copied, so later changes to the caller's array cannot alter a trusted
         * key.
         */
        val key: ByteArray = key.copyOf()
    }

    /** Epoch-indexed table of trusted release keys. */
    class KeyTable private constructor(
        val keys: List<NativeKey>,
        val minEpoch: Int,
    ) {
        /**
         * Linear lookup by exact epoch; null when the table has no key for it, which bestEpoch
         * treats as a line to skip.
         */
        operator fun get(epoch: Int): NativeKey? = keys.firstOrNull { it.epoch == epoch }

        companion object {
            /** Strictly increasing epochs in minEpoch..255, pairwise distinct 32-byte keys. */
            @JvmStatic
            fun of(keys: List<NativeKey>, minEpoch: Int): KeyTable? {
                // An epoch floor below NATIVE_MIN_EPOCH or above 255 yields null rather than a
                // table.
                if (minEpoch !in NATIVE_MIN_EPOCH..255) return null
                for ((index, key) in keys.withIndex()) {
                    if (key.key.size != 32) return null
                    // Each epoch must be within minEpoch..255, and with the next check epochs
                    // strictly increase: 1,2,5 passes, while 2,2 or 3,1 returns null. Gaps are
                    // allowed here, unlike in bakedTableOk.
                    if (key.epoch < minEpoch || key.epoch >= 256) return null
                    if (index > 0 && key.epoch <= keys[index - 1].epoch) return null
                    // Compares against every earlier entry, so the same 32 bytes cannot be trusted
                    // under two epochs.
                    for (prior in 0 until index) {
                        if (keys[prior].key.contentEquals(key.key)) return null
                    }
                }
                // Defensive copy: a KeyTable must not change trust ground
                // underneath the updater mid-run.
                return KeyTable(keys.map { NativeKey(it.epoch, it.key) }, minEpoch)
            }
        }
    }

    // ── Wire constants ──────────────────────────────────────────────────
    const val KIND = "aster-native-release"
    const val APP_ID_ANDROID = "chat.aster.app"
    const val APP_ID_WINDOWS = "chat.aster.desktop"
    const val PLATFORM_ANDROID = "android"
    const val PLATFORM_WINDOWS = "windows"
    const val CHANNEL_STABLE = "stable"
    const val ABI_UNIVERSAL = "universal"
    const val ARCH_DEFAULT = "x86_64"
    const val MIN_SDK_DEFAULT = 24
    /**
     * ISO-8859-1 gives one byte per character, so the 23-character context plus a 64-byte SHA-512
     * makes the 87 bytes of SIGNED_MSG_LEN.
     */
    val CONTEXT: ByteArray = "aster-native-release-v1".toByteArray(Charsets.ISO_8859_1)
    val APP_IDS: List<String> = listOf(APP_ID_ANDROID, APP_ID_WINDOWS)
    val ANDROID_ABIS: List<String> = listOf(ABI_UNIVERSAL, "arm64-v8a", "armeabi-v7a", "x86_64")

    // ── JSON frame + structural caps ────────────────────────────────────
    const val MAX_JSON_LEN = 16 * 1024
    const val MAX_SIG_LEN = 1024
    const val MAX_ARTIFACTS = 8
    const val MAX_LIST = 8
    const val NOTES_MAX_CHARS = 600
    const val MAX_ARTIFACT_SIZE = 120 * 1024 * 1024L
    /**
     * Largest integer a JSON double holds exactly; uint refuses anything above it.
     */
    const val SEQ_MAX = (1L shl 53) - 1
    const val CHUNK_MIN = 4096
    const val CHUNK_MAX = 65024
    const val CHUNK_V1 = 65024
    const val MAX_SIG_LINES = 4
    const val SIGNED_MSG_LEN = 87
    const val URGENCY_MAX = 2
    const val ROLLOUT_H_MAX = 72
    const val ROLLOUT_H_DEFAULT = 12

    const val E_SCHEMA = "schema"
    const val E_SIG = "sig"

    // Refusal verdicts of select and recheck.
    const val V_NOMATCH = "nomatch"
    const val V_HELD = "held"
    const val V_NOTNEWER = "notnewer"
    const val V_STALE = "stale"

    // Floor.order results.
    const val O_OLDER = "older"
    const val O_SAME = "same"
    const val O_NEWER = "newer"
    const val O_CONFLICT = "conflict"

    // ── Ed25519 small-order blocklist ───────────────────────────────────
    //
    // A small-order key or R lets a signature verify for messages the key
    // holder never signed, so such encodings are refused up front.
    private val GROUP_ORDER = BigInteger.ONE.shiftLeft(252) +
        BigInteger("27742317777372353535851937790883648493")

    /**
     * isSmallOrder compares against each 32-byte entry; the !! makes object initialization fail if
     * an entry is not valid lowercase hex.
     */
    private val SMALL_ORDER: List<ByteArray> = listOf(
        "0000000000000000000000000000000000000000000000000000000000000000",
        "0100000000000000000000000000000000000000000000000000000000000000",
        "26e8958fc2b227b045c3f489f2ef98f0d5dfac05d3c63339b13802886d53fc05",
        "c7176a703d4dd84fba3c0b760d10670f2a2053fa2c39ccc64ec7fd7792ac037a",
        "ecffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff7f",
        "edffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff7f",
        "eeffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff7f",
    ).map { unhex(it)!! }

    /** True for a 32-byte encoding of a small-order point, ignoring the sign bit. */
    internal fun isSmallOrder(p: ByteArray): Boolean =
        p.size == 32 && SMALL_ORDER.any {
            (0 until 31).all { i -> p[i] == it[i] } && (p[31].toInt() and 0x7F) == it[31].toInt()
        }

    /**
     * Strict Ed25519 verifier: rejects small-order keys and R values and a
     * non-canonical S before the Ed25519 check itself.
     */
    internal fun verifyStrict(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        // Sizes are checked first so the copyOfRange calls stay in bounds; both the public key and
        // R, the first 32 signature bytes, go through the small-order test.
        if (pub.size != 32 || sig.size != 64 || isSmallOrder(pub) || isSmallOrder(sig.copyOfRange(0, 32))) {
            return false
        }
        // S is stored little-endian in signature bytes 32..63, so it is reversed before
        // BigInteger(1, …) reads it as unsigned big-endian. Refusing S at or above the group order
        // leaves one accepted S encoding per valid signature.
        val s = BigInteger(1, sig.copyOfRange(32, 64).reversedArray())
        if (s >= GROUP_ORDER) return false
        return try {
            // Tink's verify reports failure by throwing GeneralSecurityException, so reaching the
            // next line means the signature checked out.
            Ed25519Verify(pub).verify(sig, msg)
            true
        } catch (_: GeneralSecurityException) {
            false
        } catch (_: RuntimeException) {
            // Runtime exceptions from the verifier also map to false, so verifyStrict returns a
            // boolean instead of throwing.
            false
        }
    }

    // ═══ Decode support ═════════════════════════════════════════════════

    private class Bad : Exception(E_SCHEMA)

    /**
     * Every decode helper fails by throwing Bad, which verify turns into Refused(E_SCHEMA).
     */
    private fun ensure(ok: Boolean) { if (!ok) throw Bad() }
    private fun obj(v: Any?): Map<String, Any?> = v as? Map<String, Any?> ?: throw Bad()
    private fun arr(v: Any?): List<Any?> = v as? List<Any?> ?: throw Bad()
    private fun text(v: Any?): String = v as? String ?: throw Bad()
    private fun bool(v: Any?): Boolean = v as? Boolean ?: throw Bad()

    /**
     * Reads only the raw digit text of a JSON number: "0" and "42" pass, while "042", "-1", "1.0"
     * and "1e3" fail. The 16-digit cap keeps toLong from overflowing, and SEQ_MAX then refuses
     * 16-digit values above 2^53-1.
     */
    private fun uint(v: Any?): Long { // refuses floats, negatives, > 2^53-1
        val n = (v as? StrictJson.Num ?: throw Bad()).raw
        ensure(n.isNotEmpty() && n.length <= 16 && n.all { it in '0'..'9' } &&
                (n.length == 1 || n[0] != '0'))
        val l = n.toLong()
        ensure(l <= SEQ_MAX)
        return l
    }

    /**
     * Builds a checker for lowercase hex of exactly n characters; uppercase digits are refused,
     * matching what hex() emits.
     */
    private fun hexf(n: Int): (Any?) -> String = { v ->
        val s = text(v)
        ensure(s.length == n && s.all { it in '0'..'9' || it in 'a'..'f' })
        s
    }

    private fun version3(v: Any?): String {
        val s = text(v)
        ensure(parseVersion3(s) != null)
        return s
    }

    private fun note(v: Any?): String {
        val s = text(v)
        // The limit counts code points, so a character stored as two UTF-16 units counts once.
        ensure(s.codePointCount(0, s.length) <= NOTES_MAX_CHARS)
        return s
    }

    private fun token(s: String, underscore: Boolean): String {
        // Tokens are 1 to 16 lowercase ASCII letters or digits; underscore only when asked, as for
        // arch values like x86_64.
        ensure(s.length in 1..16 && s.all { it in 'a'..'z' || it in '0'..'9' || (underscore && it == '_') })
        return s
    }

    /**
     * An absent key gives null without calling f; a present value goes through f, which throws Bad
     * on the wrong type.
     */
    private fun <T> opt(o: Map<String, Any?>, k: String, f: (Any?) -> T): T? = o[k]?.let(f)
    private fun req(o: Map<String, Any?>, k: String): Any = o[k] ?: throw Bad()

    /**
     * A missing list becomes empty; a present one must be an array of at most MAX_LIST entries,
     * each converted by f.
     */
    private fun <T> list(o: Map<String, Any?>, k: String, f: (Any?) -> T): List<T> {
        val v = o[k] ?: return emptyList()
        val a = arr(v); ensure(a.size <= MAX_LIST); return a.map(f)
    }

    // ═══ Typed manifest ═════════════════════════════════════════════════

    class Artifact(
        val platform: String,
        val appId: String,
        val version: String,
        val size: Long,
        val sha256: String,
        val chunk: Int,
        val nchunks: Int,
        val table: String,
        val code: Long?,
        val signer: String?,
        val signerLegacy: String?,
        val signerLineage: List<String>,
        val abi: String,
        val minSdk: Int,
        val arch: String,
        val authenticode: String?,
        val name: String?,
    )

    class Manifest(
        val seq: Long,
        val created: Long,
        val expires: Long,
        /** Optional product version. */
        val product: String?,
        val urgency: Int,
        val rolloutH: Int,
        val hold: List<String>,
        val minAndroidCode: Long,
        val minWindows: String,
        val notesRu: String?,
        val notesEn: String?,
        val artifacts: List<Artifact>,
    ) {
        /**
         * Exact match against the hold tokens; select consults it only for PLATFORM_ANDROID.
         */
        fun isHeld(platform: String): Boolean = platform in hold
        /**
         * The manifest counts as expired from the expires second itself onward.
         */
        fun isExpired(nowUnix: Long): Boolean = nowUnix >= expires
    }

    /** verify()'s success value. */
    class Verified(
        val epoch: Int,
        /** SHA-512 of the raw manifest bytes — the signed object itself. */
        val digest: ByteArray,
        /** First 16 bytes of SHA-256 of the raw manifest bytes. */
        val id: ByteArray,
        val manifest: Manifest,
    ) {
        val seq: Long get() = manifest.seq
    }

    class Target(val appId: String, val abis: List<String>, val versionCode: Long)

    class Floor(val epoch: Int, val seq: Long, hash: ByteArray) {
        /**
         * Copied so the stored digest stays fixed even if the source array changes later.
         */
        val hash: ByteArray = hash.copyOf()

        companion object {
            @JvmStatic
            fun initial(minEpoch: Int) = Floor(minEpoch, 0L, ByteArray(64))

            // Records the same (epoch, seq, digest) triple that order compares against.
            @JvmStatic
            fun of(v: Verified) = Floor(v.epoch, v.seq, v.digest)
        }

        /** byte-strict (epoch, seq) order */
        fun order(v: Verified): String {
            // Epoch is compared before seq, so epoch 3 seq 1 is newer than epoch 2 seq 900; only
            // when both match does the digest decide, and different bytes under the same pair give
            // O_CONFLICT.
            if (v.epoch != epoch) return if (v.epoch < epoch) O_OLDER else O_NEWER
            if (v.seq != seq) return if (v.seq < seq) O_OLDER else O_NEWER
            return if (MessageDigest.isEqual(v.digest, hash)) O_SAME else O_CONFLICT
        }
    }

    // ═══ Parser (schema version 1) ═══════════════════════════════════════

    internal fun parseManifest(json: ByteArray): Manifest {
        // The top level must be an object, and v, kind and channel are fixed before anything else
        // is read.
        val o = obj(StrictJson.parse(json))
        ensure(uint(req(o, "v")) == 1L && text(req(o, "kind")) == KIND)
        ensure(text(req(o, "channel")) == CHANNEL_STABLE)
        val seq = uint(req(o, "seq"))
        val created = uint(req(o, "created"))
        val expires = uint(req(o, "expires"))
        // seq starts at 1 and the validity window must be non-empty: created 100 with expires 100
        // is refused.
        ensure(seq >= 1 && created < expires)
        // When absent, urgency defaults to 0 and the rollout to 12 hours; both are still capped,
        // at 2 and at 72.
        val urgency = opt(o, "urgency") { uint(it) } ?: 0L
        val rolloutH = opt(o, "rollout_h") { uint(it) } ?: ROLLOUT_H_DEFAULT.toLong()
        ensure(urgency <= URGENCY_MAX && rolloutH <= ROLLOUT_H_MAX)
        val hold = list(o, "hold") { token(text(it), false) }
        val mv = opt(o, "min") { obj(it) }
        // android_code and windows default to 0 and "0.0.0" when either the min object or the key
        // inside it is missing.
        val minAndroid = mv?.let { opt(it, "android_code") { c -> uint(c) } } ?: 0L
        val minWindows = mv?.let { opt(it, "windows") { s -> version3(s) } } ?: "0.0.0"
        val notes = opt(o, "notes") { obj(it) }
        val notesRu = notes?.let { opt(it, "ru") { s -> note(s) } }
        val notesEn = notes?.let { opt(it, "en") { s -> note(s) } }
        // The source block is type- and format-checked, then discarded; none of it reaches
        // Manifest.
        opt(o, "source") {
            val s = obj(it); opt(s, "aster", hexf(40)); opt(s, "engine", hexf(40)); opt(s, "dirty") { b -> bool(b) }
        }
        val artifacts = arr(req(o, "artifacts"))
        ensure(artifacts.size in 1..MAX_ARTIFACTS)
        val arts = artifacts.map { artifact(it) }
        // No two artifacts may share a sha256 or a selectionKey, so pick never sees two Android
        // artifacts with the same app id and ABI.
        for (i in arts.indices) for (j in 0 until i) {
            ensure(arts[i].sha256 != arts[j].sha256 &&
                    selectionKey(arts[i]) != selectionKey(arts[j]))
        }
        val product = opt(o, "product") { version3(it) }
        return Manifest(seq, created, expires, product, urgency.toInt(), rolloutH.toInt(),
            hold, minAndroid, minWindows, notesRu, notesEn, arts)
    }

    private fun artifact(v: Any?): Artifact {
        val o = obj(v)
        val platform = token(text(req(o, "platform")), false)
        val appId = text(req(o, "app_id"))
        // app_id must be one of the two known ids whatever the platform.
        ensure(appId in APP_IDS)
        val size = uint(req(o, "size"))
        val chunk = uint(req(o, "chunk"))
        val nchunks = uint(req(o, "nchunks"))
        ensure(size in 1..MAX_ARTIFACT_SIZE)
        ensure(chunk in CHUNK_MIN.toLong()..CHUNK_MAX.toLong())
        // nchunks must equal the ceiling of size/chunk, and its 32-byte rows must fit in one
        // chunk. Size 100000 with chunk 65024 gives 2 chunks and a 64-byte table; chunk 4096
        // allows at most 128 chunks, capping size at 524288 bytes, while chunk 65024 allows 2032,
        // enough for MAX_ARTIFACT_SIZE.
        ensure(nchunks == (size + chunk - 1) / chunk && 32 * nchunks <= chunk)
        val code = opt(o, "code") { c -> uint(c).also { ensure(it >= 1) } }
        val signer = opt(o, "signer", hexf(64))
        // abi defaults to universal and is checked against ANDROID_ABIS for every artifact,
        // Windows ones included.
        val abi = opt(o, "abi") { text(it) } ?: NativeRelease.ABI_UNIVERSAL
        ensure(abi in NativeRelease.ANDROID_ABIS)
        val minSdk = opt(o, "min_sdk") { uint(it) } ?: NativeRelease.MIN_SDK_DEFAULT.toLong()
        ensure(minSdk in 1..65535)
        // arch defaults to x86_64 and, unlike platform, may contain underscores.
        val arch = token(opt(o, "arch") { text(it) } ?: ARCH_DEFAULT, true)
        val name = opt(o, "name") { text(it) }
        ensure(name == null || fileNameOk(name))
        // Android artifacts must carry a version code and a signer, which select and
        // androidSignerOk rely on.
        ensure(platform != PLATFORM_ANDROID || (code != null && signer != null))
        // version, sha256 and table are validated inline while building the result; a failure
        // there still throws Bad.
        return Artifact(platform, appId, version3(req(o, "version")), size, hexf(64)(req(o, "sha256")),
            chunk.toInt(), nchunks.toInt(), hexf(64)(req(o, "table")), code, signer,
            opt(o, "signer_legacy", hexf(64)), list(o, "signer_lineage", hexf(64)),
            abi, minSdk.toInt(), arch, opt(o, "authenticode", hexf(64)), name)
    }

    /**
     * 1 to 64 ASCII letters, digits, dots, underscores or hyphens, not starting with a dot; no
     * path separator can appear, and "." and ".." are refused.
     */
    private fun fileNameOk(s: String) = s.length in 1..64 && !s.startsWith(".") &&
            s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }

    /** Android artifacts are told apart by ABI, Windows ones by arch. */
    private fun selectionKey(artifact: Artifact): String = when (artifact.platform) {
        // Android keys leave arch empty and Windows keys leave abi empty, so two Windows artifacts
        // differing only in abi collide and the manifest is refused.
        PLATFORM_ANDROID -> "${artifact.platform}|${artifact.appId}|${artifact.abi}|"
        PLATFORM_WINDOWS -> "${artifact.platform}|${artifact.appId}||${artifact.arch}"
        else -> "${artifact.platform}|${artifact.appId}|${artifact.abi}|${artifact.arch}"
    }

    // ═══ pick ═════════════════════════════════════════════════════════════

    /** Android selection: exact app id, then the target's ABI order, then universal. */
    fun pick(m: Manifest, t: Target): Artifact? {
        val candidates = m.artifacts.filter {
            it.platform == PLATFORM_ANDROID && it.appId == t.appId
        }
        // ABIs are tried in the target's order and the first match wins: abis [arm64-v8a,
        // armeabi-v7a] with artifacts for armeabi-v7a and universal picks armeabi-v7a. Universal
        // is the fallback, so an empty list gives universal or null.
        return t.abis.firstNotNullOfOrNull { preferred ->
            candidates.firstOrNull { it.abi == preferred }
        } ?: candidates.firstOrNull { it.abi == NativeRelease.ABI_UNIVERSAL }
    }

    /** True if the installed version code is below the manifest's minimum. */
    fun isOutdated(m: Manifest, t: Target): Boolean = t.versionCode < m.minAndroidCode

    /**
     * Android signer compatibility. On API 28+ the installed signer must equal
     * `signer` or appear in `signerLineage`; below that it must equal
     * `signerLegacy`, or `signer` when no legacy signer is given.
     */
    fun androidSignerOk(a: Artifact, sdkInt: Int, installedHex: String): Boolean {
        // An artifact without a signer never passes.
        val current = a.signer ?: return false
        // Below API 28 the lineage is ignored: with signerLegacy L, only L matches even when the
        // install is signed by the current signer; with no legacy signer, only the current one
        // matches.
        return if (sdkInt >= 28) {
            current == installedHex || installedHex in a.signerLineage
        } else {
            (a.signerLegacy ?: current) == installedHex
        }
    }

    // ── Baked key table ──────────────────────────────────────────────────

    const val NATIVE_MIN_EPOCH: Int = 1

    /** Keys that must never appear in the baked table. */
    private val NEVER_BAKED: List<ByteArray> = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
    ).map { unhex(it)!! }

    val NATIVE_RELEASE_KEYS: List<NativeKey> = listOf(
        baked(1, ""),
        baked(2, ""),
    )

    /** A key that is not 32 bytes of valid hex becomes an empty key. */
    private fun baked(epoch: Int, hex: String): NativeKey =
        NativeKey(epoch, unhex(hex)?.takeIf { it.size == 32 } ?: ByteArray(0))

    /** The baked key table, or null if the baked keys fail [bakedTableOk] or [KeyTable.of]. */
    val BAKED_TABLE: KeyTable? by lazy {
        // Both checks must pass, or BAKED_TABLE stays null instead of throwing; lazy evaluates
        // this once, on first access.
        if (bakedTableOk(NATIVE_RELEASE_KEYS, NATIVE_MIN_EPOCH)) {
            KeyTable.of(NATIVE_RELEASE_KEYS, NATIVE_MIN_EPOCH)
        } else {
            null
        }
    }

    /** Dense epochs starting at minEpoch, and no never-baked or small-order key. */
    internal fun bakedTableOk(keys: List<NativeKey>, minEpoch: Int): Boolean {
        // Epochs must be dense: the key at index i needs epoch minEpoch + i, so with minEpoch 1,
        // epochs 1,2 pass and 1,3 fail.
        for ((index, key) in keys.withIndex()) {
            val expectedEpoch = minEpoch + index
            val epochMatches = key.epoch == expectedEpoch
            if (!epochMatches || NEVER_BAKED.any { it.contentEquals(key.key) } || isSmallOrder(key.key)) {
                return false
            }
        }
        return true
    }

    /** SHA-512 digest of the exact signed manifest bytes. */
    fun manifestDigest(json: ByteArray): ByteArray = sha512(json)

    /** First 16 bytes of SHA-256 of the manifest bytes. */
    fun manifestId(json: ByteArray): ByteArray = sha256(json).copyOf(16)

    /** The message release keys sign: CONTEXT followed by SHA-512 of the manifest. */
    fun signedMessage(json: ByteArray): ByteArray = CONTEXT + sha512(json)

    fun verify(json: ByteArray, sig: ByteArray, table: KeyTable, floorEpoch: Int): Verified {
        // Size caps are checked before any hashing or parsing work.
        if (json.size > MAX_JSON_LEN || sig.size > MAX_SIG_LEN) throw Refused(E_SIG)
        val digest = sha512(json)
        // The signature is checked before the JSON is parsed, so unsigned input never reaches the
        // parser and the two refusal codes stay distinct.
        val epoch = bestEpoch(digest, sig, table, floorEpoch) ?: throw Refused(E_SIG)
        // Any exception, from StrictJson.parse as well as Bad, becomes E_SCHEMA.
        val manifest = try { parseManifest(json) } catch (_: Exception) { throw Refused(E_SCHEMA) }
        return Verified(epoch, digest, sha256(json).copyOf(16), manifest)
    }

    fun offer(json: ByteArray, sig: ByteArray, table: KeyTable, floor: Floor): Pair<Verified, String> {
        // The floor's epoch becomes floorEpoch, so lines signed under older epochs are ignored;
        // the order verdict is returned, not acted on.
        val v = verify(json, sig, table, floor.epoch)
        return v to floor.order(v)
    }

    class Refused(val code: String) : Exception(code)

    private fun bestEpoch(digest: ByteArray, sig: ByteArray, table: KeyTable, floorEpoch: Int): Int? {
        val messages = sigLines(sig) ?: return null
        /**
         * The effective floor is the larger of the caller's floor and the table's minEpoch.
         */
        val floor = maxOf(floorEpoch, table.minEpoch)
        var bestEpoch = 0
        val msg = CONTEXT + digest
        for (line in messages) {
            val (epoch, signature) = parseSigLine(line) ?: continue
            // Only epochs above the best so far are tried, so the result is the highest verifying
            // epoch in any line order: lines for 2 and 1 that both verify give 2, and if 2 fails
            // the result is 1.
            if (epoch < floor || epoch <= bestEpoch) continue
            val candidate = table[epoch] ?: continue
            if (verifyStrict(candidate.key, msg, signature)) bestEpoch = epoch
        }
        /**
         * Accepted epochs are at least 1, so 0 means no line verified.
         */
        return if (bestEpoch > 0) bestEpoch else null
    }

    /** 1..4 LF-separated lines; one trailing empty line is dropped and a trailing CR is stripped from each. */
    private fun sigLines(sig: ByteArray): List<ByteArray>? {
        val lines = mutableListOf<ByteArray>()
        var start = 0
        // The loop includes sig.size, so the text after the last LF becomes a line and lines is
        // never empty; "a\nb\n" gives a, b and an empty line, which the next step drops.
        for (i in 0..sig.size) {
            val eol = i == sig.size || sig[i] == '\n'.code.toByte()
            if (eol) { lines += sig.copyOfRange(start, i); start = i + 1 }
        }
        // Only one trailing empty line is dropped: "a\n\n" leaves a and an empty line, which
        // parseSigLine rejects; an empty sig leaves no lines and returns null.
        if (lines.last().isEmpty()) lines.removeAt(lines.size - 1)
        if (lines.size !in 1..MAX_SIG_LINES) return null
        // One trailing CR is stripped per line, so CRLF-separated lines parse like LF ones.
        return lines.map { if (it.isNotEmpty() && it.last() == '\r'.code.toByte()) it.copyOf(it.size - 1) else it }
    }

    /** Three fields: tag, canonical epoch 1..255, 88-char base64 of a 64-byte signature. */
    private fun parseSigLine(line: ByteArray): Pair<Int, ByteArray>? {
        // ISO-8859-1 maps each byte to one char, so length checks count bytes; a doubled space
        // yields an extra empty field and the line is skipped.
        val fields = String(line, Charsets.ISO_8859_1).split(' ')
        if (fields.size != 3 || fields[0] != "ed25519") return null
        // 88 base64 characters with "==" padding decode to 64 bytes; other lengths are refused
        // before decoding.
        if (fields[2].length != 88) return null
        val epoch = decCanonical(fields[1]) ?: return null
        // decCanonical refuses leading zeros, so "01" fails while "1" passes.
        if (epoch !in 1..255) return null
        val sig = b64Strict(fields[2]) ?: return null
        if (sig.size != 64) return null
        return epoch.toInt() to sig
    }

    // ═══ Selection ════════════════════════════════════════════════════════

    fun select(m: Manifest, t: Target): Pick {
        // Refusals come in a fixed order: no matching artifact, then an Android hold, then a code
        // not above the installed one.
        val artifact = pick(m, t) ?: return Pick(null, V_NOMATCH)
        if (m.isHeld(PLATFORM_ANDROID)) return Pick(null, V_HELD)
        val available = artifact.code ?: return Pick(null, V_NOTNEWER)
        // An equal code counts as not newer: available 42 with installed 42 gives V_NOTNEWER.
        return if (available > t.versionCode) Pick(artifact, null) else Pick(null, V_NOTNEWER)
    }

    /** Re-runs [select]; stale if nothing matches or the chosen artifact's hash differs from jobSha256. */
    fun recheck(m: Manifest, t: Target, jobSha256: String): Pick {
        val decision = select(m, t)
        // A vanished match becomes V_STALE; V_HELD and V_NOTNEWER pass through unchanged.
        decision.verdict?.let { return Pick(null, if (it == V_NOMATCH) V_STALE else it) }
        // With no verdict, select always returns an artifact, so the !! holds.
        val artifact = decision.artifact!!
        // Exact string comparison, so jobSha256 must be in the lowercase hex form the parser
        // requires.
        return if (artifact.sha256 != jobSha256) Pick(null, V_STALE) else decision
    }

    /**
     * In every Pick built here exactly one of artifact and verdict is non-null.
     */
    class Pick(val artifact: Artifact?, val verdict: String?)

    // ═══ Chunks ═══════════════════════════════════════════════════════════

    /** Offset and length of chunk idx; null if out of range. */
    fun chunkSpan(size: Long, chunk: Int, nchunks: Int, idx: Long): LongArray? {
        /**
         * For size 100000, chunk 65024 and nchunks 2: idx 0 gives (0, 65024), idx 1 gives (65024,
         * 34976), and idx 2 is out of range.
         */
        if (idx < 0 || idx >= nchunks) return null
        val off = idx * chunk
        val rem = size - off
        /**
         * An offset at or past size returns null, which happens only when nchunks exceeds what
         * size needs.
         */
        if (rem <= 0) return null
        return longArrayOf(off, minOf(rem, chunk.toLong()))
    }

    /** Accepted table length is nchunks * 32 and SHA-256(bytes) equals table. */
    fun tableOk(a: Artifact, bytes: ByteArray): Boolean = tableOk(a.nchunks, a.table, bytes)

    /**
     * One 32-byte row per chunk, and the lowercase hex of its SHA-256 must equal the manifest's
     * table string.
     */
    fun tableOk(nchunks: Int, tableHex: String, bytes: ByteArray): Boolean =
        bytes.size.toLong() == 32L * nchunks && hex(sha256(bytes)) == tableHex

    /** Checks a chunk's length and its SHA-256 against its table row. */
    fun checkChunk(
        size: Long, chunk: Int, nchunks: Int, table: ByteArray,
        idx: Long, data: ByteArray, off: Int = 0, len: Int = data.size - off,
    ): Boolean {
        val span = chunkSpan(size, chunk, nchunks, idx) ?: return false
        // Each chunk must be exactly its span's length, so only the last chunk may be short.
        if (len.toLong() != span[1]) return false
        val slot = idx.toInt()
        // A table too short to hold row idx fails instead of reading out of bounds.
        if (table.size < (slot + 1) * 32) return false
        val md = MessageDigest.getInstance("SHA-256")
        md.update(data, off, len)
        val h = md.digest()
        val row = slot * 32
        // Compares the digest with table bytes idx*32 through idx*32+31.
        for (i in 0 until 32) if (h[i] != table[row + i]) return false
        return true
    }

    /** Three canonical u16 fields. */
    fun parseVersion3(s: String): IntArray? {
        // "1.2.3" gives [1, 2, 3]; "1.02.3", "1.2" and "1.2." are refused, the last because split
        // yields an empty field; "70000.0.0" passes the digit check but fails the 0xFFFF cap.
        val parts = s.split('.')
        if (parts.size != 3) return null
        val out = IntArray(3)
        for (k in 0..2) {
            val f = parts[k]
            if (f.isEmpty() || f.length > 5 || !f.all { it in '0'..'9' }) return null
            if (f.length > 1 && f[0] == '0') return null
            val n = f.toInt()
            if (n > 0xFFFF) return null
            out[k] = n
        }
        return out
    }

    /**
     * At most 18 digits always fits in a Long, so toLong cannot overflow.
     */
    private fun decCanonical(s: String): Long? {
        if (s.isEmpty() || s.length > 18 || s.any { it !in '0'..'9' }) return null
        if (s.length > 1 && s[0] == '0') return null
        return s.toLong()
    }

    // ── strict base64 (padded, canonical) ───────────────────────────────
    fun b64Strict(s: String): ByteArray? {
        if (s.length % 4 != 0) return null
        val out = ByteArrayOutputStream(s.length / 4 * 3)
        for (g in 0 until s.length / 4) {
            val grp = s.substring(g * 4, g * 4 + 4)
            // Padding is counted only in the last group; an '=' anywhere else reaches b64Val and
            // fails.
            val pad = if (g == (s.length / 4) - 1)
                grp.reversed().takeWhile { it == '=' }.length else 0
            if (pad > 2) return null
            var n = 0
            for (i in 0..3) {
                // Padded positions contribute zero bits, and -1 from b64Val for any other
                // character returns null at once.
                n = (n shl 6) or (if (i < 4 - pad) b64Val(grp[i]) else 0).also { v -> if (v < 0) return null }
            }
            // Canonical-bits rule: padding bits must be zero or the message
            // carries non-canonical encodings the decoder would launder.
            val trailing = if (pad == 1) n and 0xFF else if (pad == 2) n and 0xFFFF else 0
            // With one '=' the low 8 bits must be zero, with two the low 16: "QQ==" decodes to the
            // byte 0x41, while "QR==" sets a bit in the low 16 and is refused.
            if (trailing != 0) return null
            // Writes 3, 2 or 1 bytes for 0, 1 or 2 padding characters.
            out.write(byteArrayOf((n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()), 0, 3 - pad)
        }
        return out.toByteArray()
    }

    /**
     * Standard alphabet only; the URL-safe '-' and '_' give -1.
     */
    private fun b64Val(c: Char): Int = when (c) {
        in 'A'..'Z' -> c - 'A'
        in 'a'..'z' -> c - 'a' + 26
        in '0'..'9' -> c - '0' + 52
        '+' -> 62
        '/' -> 63
        else -> -1
    }

    // ── hashing / hex ─────────────────────────────────────────────────────
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun sha512(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(b)
    /**
     * Two lowercase digits per byte, the form hexf and unhex accept.
     */
    fun hex(b: ByteArray): String = StringBuilder(b.size * 2).also { s ->
        for (x in b) { s.append("0123456789abcdef"[(x.toInt() ushr 4) and 15])
            s.append("0123456789abcdef"[x.toInt() and 15]) }
    }.toString()

    /** Lowercase hex only; null on odd length or any other character. */
    fun unhex(s: String): ByteArray? {
        // Uppercase hex digits make nib return -1, so such input gives null.
        if (s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            val hi = nib(s[2 * i]); val lo = nib(s[2 * i + 1])
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private fun nib(c: Char) = when (c) { in '0'..'9' -> c - '0'; in 'a'..'f' -> c - 'a' + 10; else -> -1 }
}
