package chat.aster.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import com.google.crypto.tink.subtle.XChaCha20Poly1305
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

object YggCrypto {
    const val KEK_ALIAS = "aster-ygg-kek"
    const val DEK_BYTES = 32

    // Level at which the KEK was generated during this run; null until recorded.
    @Volatile private var createdLevel: String? = null

    /** Reports the KEK level: the recorded level if known, otherwise a KeyInfo probe. */
    fun kekLevel(appCtx: Context? = null): String {
        // The in-memory level wins over the level file, and the file wins over the keystore probe.
        createdLevel?.let { return it }
        // Prefer the level recorded when the KEK was generated.
        if (appCtx != null) {
            try {
                val rec = File(appCtx.filesDir, LEVEL_FILE)
                // A missing file, a failed read or an unknown value falls through to the probe.
                when (val s = rec.readText().trim()) {
                    "strongbox", "tee", "software" -> return s
                }
            } catch (e: Exception) { }
        }
        return try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (!ks.containsAlias(KEK_ALIAS)) return "missing"
            var locked = false
            // A UserNotAuthenticatedException here is reported as locked-hw instead of being
            // probed further.
            try { ks.getKey(KEK_ALIAS, null) } catch (e: UserNotAuthenticatedException) { locked = true }
            if (locked) return "locked-hw"   // KEK exists, user not yet authenticated
            var hw = false
            try {
                val f = SecretKeyFactory.getInstance("AES", "AndroidKeyStore")
                val ki = f.getKeySpec(ks.getKey(KEK_ALIAS, null) as SecretKey,
                    KeyInfo::class.java) as KeyInfo
                hw = ki.isInsideSecureHardware
            } catch (e: Exception) { /* unknown detail — report without claiming */ }
            // KeyInfo alone does not separate StrongBox from TEE, so both report as one value.
            if (hw) "tee-or-strongbox" else "software"
        } catch (e: Exception) { "unavailable" }
    }

    private const val LEVEL_FILE = "aster_kek_level"

    private fun recordLevel(appCtx: Context?, level: String) {
        createdLevel = level
        // With a null context the level is kept only in memory for this run.
        try { File(appCtx?.filesDir ?: return, LEVEL_FILE).writeText(level) } catch (e: Exception) { }
    }

    fun clearLevel(appCtx: Context?) {
        createdLevel = null
        try { File(appCtx?.filesDir ?: return, LEVEL_FILE).delete() } catch (e: Exception) { }
    }

    fun ensureKek(appCtx: Context? = null): Boolean {
        if (Build.VERSION.SDK_INT < 30) return false
        return try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // An existing KEK returns true without recording a level again.
            if (ks.containsAlias(KEK_ALIAS)) return true
            // Any failure of StrongBox generation retries without StrongBox. If that retry also
            // throws, the outer catch returns false.
            try { genKek(strongBox = true); recordLevel(appCtx, "strongbox") }
            catch (e: StrongBoxUnavailableException) {
                genKek(strongBox = false); recordLevel(appCtx, hwOrSoftware())
            } catch (e: Exception) { genKek(strongBox = false); recordLevel(appCtx, hwOrSoftware()) }
            true
        } catch (e: Exception) { false }
    }

    // A non-StrongBox KEK is either inside secure hardware (tee) or software.
    private fun hwOrSoftware(): String {
        return try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            var hw = false
            try {
                val f = SecretKeyFactory.getInstance("AES", "AndroidKeyStore")
                val ki = f.getKeySpec(ks.getKey(KEK_ALIAS, null) as SecretKey,
                    KeyInfo::class.java) as KeyInfo
                hw = ki.isInsideSecureHardware
            } catch (e: Exception) { }
            if (hw) "tee" else "software"
        } catch (e: Exception) { "software" }
    }

    private fun genKek(strongBox: Boolean) {
        val kg = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        val b = KeyGenParameterSpec.Builder(KEK_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            // rand-enc required: the keystore generates the IV on encrypt.
            .setRandomizedEncryptionRequired(true)
            // Biometric/credential-gated; timeout 0 = authentication per use.
            .setUserAuthenticationRequired(true)
        // ensureKek only runs on API 30+, so this branch is always taken on that path.
        if (Build.VERSION.SDK_INT >= 30) {
            b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        }
        if (strongBox && Build.VERSION.SDK_INT >= 28) b.setIsStrongBoxBacked(true)
        kg.init(b.build()); kg.generateKey()
    }

    fun deleteKek() {
        // Deleting the KEK leaves the recorded level alone, so clearLevel must be called
        // separately.
        try { val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }; ks.deleteEntry(KEK_ALIAS) } catch (e: Exception) { }
    }

    // ---- Hardware-KEK wrap/unwrap (AES-GCM, rand-enc IV) ----
    private const val GCM_IV = 12
    private const val GCM_TAG_BITS = 128
    private fun kekKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return (ks.getKey(KEK_ALIAS, null) ?: throw RuntimeException("no KEK")) as SecretKey
    }
    /** A cipher bound to the hardware KEK, primed for ENCRYPT (wrap). */
    fun newWrapCipher(): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, kekKey()) }
    /** A cipher primed for DECRYPT (unwrap) with the stored 12-byte IV. */
    fun newUnwrapCipher(iv12: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.DECRYPT_MODE, kekKey(), GCMParameterSpec(GCM_TAG_BITS, iv12))
    }
    /** Wrap a DEK with an (already-authenticated) encrypt cipher → blob v1 = 1 || iv12 || ct+tag. */
    fun wrapDekHw(dek: ByteArray, cipher: Cipher): ByteArray {
        require(dek.size == DEK_BYTES)
        // The IV is read only after doFinal because randomized encryption lets the keystore choose
        // it. The cipher must come from newWrapCipher.
        val ct = cipher.doFinal(dek); val iv = cipher.iv ?: throw RuntimeException("no iv")
        require(iv.size == GCM_IV)
        return byteArrayOf(1) + iv + ct
    }
    fun unwrapDekHw(blob: ByteArray, cipher: Cipher): ByteArray {
        // A version-1 blob is exactly 61 bytes: 1 version byte, a 12-byte IV, the 32-byte DEK as
        // ciphertext and a 16-byte tag.
        require(blob.size == 1 + GCM_IV + DEK_BYTES + 16 && blob[0] == 1.toByte())
        // Only the ciphertext and tag are decrypted here. The IV at bytes 1..12 must already have
        // been given to newUnwrapCipher.
        val dek = cipher.doFinal(blob, 1 + GCM_IV, blob.size - (1 + GCM_IV))
        require(dek.size == DEK_BYTES)
        return dek
    }
    /** Wrap the DEK under a password-derived 32-byte key with XChaCha20-Poly1305.
     *  Doc = JSON {"v":1,"c":b64(xnonce||ct+tag16)}. */
    fun wrapDekPw(dek: ByteArray, passwordKek32: ByteArray): String {
        require(dek.size == DEK_BYTES); require(passwordKek32.size == 32)
        val blob = sealX(PW_AAD, dek, passwordKek32)
        // The sealed blob is 24 + 32 + 16 = 72 bytes, which is 96 Base64 characters.
        return "{\"v\":1,\"c\":\"" + Base64.getEncoder().encodeToString(blob) + "\"}"
    }
    /** Unwrap a password doc → DEK. Throws on a bad doc or wrong password. */
    fun unwrapDekPw(doc: String, passwordKek32: ByteArray): ByteArray {
        // Only the exact layout that wrapDekPw writes is accepted. Added whitespace or reordered
        // keys is treated as a bad doc.
        if (!(doc.startsWith("{\"v\":1,\"c\":\"") && doc.endsWith("\"}"))) throw RuntimeException("bad pw doc")
        val raw = try { Base64.getDecoder().decode(doc.substring("{\"v\":1,\"c\":\"".length, doc.length - "\"}".length)) }
                  catch (e: Exception) { throw RuntimeException("bad pw doc") }
        // A wrong password and a tampered doc both fail here and cannot be told apart.
        val dek = openX(PW_AAD, raw, passwordKek32) ?: throw RuntimeException("pw unwrap failed")
        require(dek.size == DEK_BYTES); return dek
    }
    /**
     * Binding this AAD means a blob sealed for another purpose will not open as a password doc.
     */
    private val PW_AAD = "aster-dek-pw-v1".toByteArray(Charsets.UTF_8)

    // ---- x_aead (XChaCha20-Poly1305) password-doc wrap ----
    const val X_NONCE = 24
    /** XChaCha20-Poly1305 seal under a 32-byte key.
     *  Returns xnonce(24) || ct+tag16. */
    fun sealX(aad: ByteArray, pt: ByteArray, key32: ByteArray): ByteArray {
        require(key32.size == 32)
        return xAead(key32).encrypt(pt, aad)   // random 24-byte nonce
    }
    /** Inverse of [sealX]; null on tamper / wrong key (tag mismatch). */
    fun openX(aad: ByteArray, blob: ByteArray, key32: ByteArray): ByteArray? {
        // A blob shorter than 40 bytes (24-byte nonce plus 16-byte tag) cannot hold a valid seal,
        // so it is rejected before decryption.
        if (key32.size != 32 || blob.size < X_NONCE + 16) return null
        return try { xAead(key32).decrypt(blob, aad) } catch (e: Exception) { null }
    }
    private fun xAead(key32: ByteArray): XChaCha20Poly1305 =
        XChaCha20Poly1305(key32)
    /** Self-test — XChaCha20-Poly1305 round trip plus tamper, wrong-key and wrong-AAD rejection. */
    fun selfTest(): Boolean {
        return try {
            val dek = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val aad = "test".toByteArray(); val pt = "aster-selftest-payload".toByteArray()
            val sealed = sealX(aad, pt, dek)
            if (!openX(aad, sealed, dek).contentEquals(pt)) return false
            // Byte 30 lies past the 24-byte nonce, inside the 22-byte ciphertext (62 bytes in
            // all), so the tag check must fail.
            val tampered = sealed.copyOf(); tampered[30] = (tampered[30] + 1).toByte()
            if (openX(aad, tampered, dek) != null) return false
            val other = ByteArray(32).also { SecureRandom().nextBytes(it) }
            if (openX(aad, sealed, other) != null) return false
            openX("other".toByteArray(), sealed, dek) == null
        } catch (e: Exception) { false }
    }
}
