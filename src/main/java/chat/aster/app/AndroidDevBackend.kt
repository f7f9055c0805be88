/*
 * Keeps AES-256-GCM keys in the Android Keystore under caller-chosen aliases: generate creates a
 * key, seal encrypts with it and returns the IV followed by ciphertext and tag, and open splits
 * that same layout apart to decrypt. Both seal and open return null when the alias holds no secret
 * key, and both report a permanently invalidated key as DevBackend.Invalid. Each operation reopens
 * the keystore, so no state is kept between calls.
 */
package chat.aster.app

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Collections
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Android Keystore backend: AES-256-GCM keys, StrongBox and unlocked-device binding
// only on request, a permanently invalidated key → Invalid.
class AndroidDevBackend(private val ctx: Context) : DevBackend {
  /**
   * Opens the keystore anew on each call; load(null) must run before any lookup.
   */
  private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  /**
   * Gives null both when the alias is absent and when its entry is not a secret key.
   */
  private fun key(alias: String): SecretKey? = ks().getKey(alias, null) as? SecretKey
  private fun kg() = ctx.getSystemService(KeyguardManager::class.java)

  /**
   * Lists every alias in the app's keystore, whatever the key type.
   */
  override fun aliases(): List<String> = Collections.list(ks().aliases())

  override fun generate(alias: String, strongBox: Boolean, udr: Boolean) {
    // Asking for StrongBox or unlocked-device binding on an older API fails here instead of
    // producing a key without them.
    if ((strongBox || udr) && Build.VERSION.SDK_INT < 28) error("api")
    val spec = KeyGenParameterSpec.Builder(alias,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setKeySize(256)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .setUserAuthenticationRequired(false)
    // Unlocked-device binding and StrongBox need API 28.
    if (Build.VERSION.SDK_INT >= 28) {
      spec.setUnlockedDeviceRequired(udr)
      if (strongBox) spec.setIsStrongBoxBacked(true)
    }
    val kgen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    kgen.init(spec.build())
    kgen.generateKey()
  }

  override fun seal(alias: String, plain: ByteArray, aad: ByteArray): ByteArray? {
    val k = key(alias) ?: return null
    val c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding")
    try { c.init(Cipher.ENCRYPT_MODE, k) }
    catch (e: KeyPermanentlyInvalidatedException) { throw DevBackend.Invalid() }
    // The AAD must be fed in before doFinal, and open must pass the same bytes or the tag check
    // fails.
    c.updateAAD(aad)
    val ct = c.doFinal(plain)
    // Randomized encryption is required, so the keystore picks the IV and it is read back from the
    // cipher; doFinal returns the ciphertext with the tag appended.
    return c.iv + ct
  }

  override fun open(alias: String, blob: ByteArray, aad: ByteArray): ByteArray? {
    // Blob is a 12-byte IV followed by ciphertext and tag; only 60-byte blobs are accepted.
    if (blob.size != DevKs.BLOB) {
      // A wrong-length blob is reported as a tag failure before the key is looked up, so malformed
      // and tampered input look the same to callers.
      throw DevBackend.BadTag()
    }
    val k = key(alias) ?: return null
    val c = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/GCM/NoPadding")
    // The first 12 bytes are the IV, and the tag is taken as 128 bits.
    try { c.init(Cipher.DECRYPT_MODE, k,
      GCMParameterSpec(128, blob, 0, 12)) }
    catch (e: KeyPermanentlyInvalidatedException) { throw DevBackend.Invalid() }
    c.updateAAD(aad)
    // Decrypts everything after the IV; for a 60-byte blob that is 48 bytes, the last 16 being the
    // tag, leaving 32 bytes of plaintext. A wrong key, wrong AAD or altered bytes all become
    // BadTag.
    return try { c.doFinal(blob, 12, blob.size - 12) }
    catch (e: AEADBadTagException) { throw DevBackend.BadTag() }
  }

  override fun level(alias: String, sb: Boolean?): String = ksLevel(ks(), alias, sb)
  override fun delete(alias: String) = ks().deleteEntry(alias)
  override fun sdk() = Build.VERSION.SDK_INT
  override fun hasStrongBox(): Boolean {
    if (Build.VERSION.SDK_INT < 28) return false
    return ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
  }
  /**
   * A missing KeyguardManager counts as not secure here and as not locked on the next line.
   */
  override fun deviceSecure() = kg()?.isDeviceSecure ?: false
  override fun deviceLocked() = kg()?.isDeviceLocked ?: false
}
