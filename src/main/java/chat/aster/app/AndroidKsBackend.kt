/*
 * Creates and uses HMAC-SHA256 keys in the Android Keystore: generate makes a signing-only key
 * under an alias, and mac computes a 32-byte tag over data with that key. mac returns null when
 * the alias holds no secret key and maps a permanently invalidated key to KsBackend.Invalid.
 */
package chat.aster.app

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Collections
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

// Android Keystore backend for HMAC-SHA256 keys. StrongBox only on request,
// a permanently invalidated key → Invalid.
class AndroidKsBackend : KsBackend {
  private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  override fun aliases(): List<String> = Collections.list(ks().aliases())

  override fun mac(alias: String, data: ByteArray): ByteArray? {
    // An absent alias and a non-secret entry both give null rather than an exception.
    val key = ks().getKey(alias, null) as? SecretKey ?: return null
    val mac = Mac.getInstance("HmacSHA256")
    try { mac.init(key) } catch (e: KeyPermanentlyInvalidatedException) { throw KsBackend.Invalid() }
    return mac.doFinal(data)
  }

  override fun generate(alias: String, strongBox: Boolean) {
    // Requesting StrongBox below API 28 fails instead of creating a key without it.
    if (strongBox && Build.VERSION.SDK_INT < 28) error("no StrongBox API")
    val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setKeySize(256)
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(false)
    if (strongBox && Build.VERSION.SDK_INT >= 28) spec.setIsStrongBoxBacked(true)
    // The key algorithm must match the HmacSHA256 algorithm that mac initialises.
    val kgen = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore")
    kgen.init(spec.build())
    kgen.generateKey()
  }

  override fun level(alias: String, sb: Boolean?): String = ksLevel(ks(), alias, sb)
  /**
   * After this, aliases no longer lists the alias and mac returns null for it.
   */
  override fun delete(alias: String) = ks().deleteEntry(alias)
}
