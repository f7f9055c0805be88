/*
 * Seals or opens one direction's messages with ChaCha20-Poly1305, drawing each nonce from a
 * counter that every call advances.
 */
package chat.aster.app

import com.google.crypto.tink.aead.internal.InsecureNonceChaCha20Poly1305

/** A Noise CipherState: one direction's AEAD with a 64-bit packet counter. */
class NoiseCipher(private val key: ByteArray) {
  private var n = 0L
  private val aead = InsecureNonceChaCha20Poly1305(key)
  private fun nonce(): ByteArray {
    val nb = ByteArray(12)
    // The counter fills bytes 4-11 little-endian, and bytes 0-3 stay zero.
    for (i in 0 until 8) nb[4 + i] = (n ushr (8 * i)).toByte()
    n += 1
    return nb
  }
  fun seal(ad: ByteArray, pt: ByteArray): ByteArray = aead.encrypt(nonce(), pt, ad)
  fun open(ad: ByteArray, ct: ByteArray): ByteArray = aead.decrypt(nonce(), ct, ad)
}
