package chat.aster.app

import com.google.crypto.tink.subtle.X25519
import java.util.Arrays

/**
 * Initiator side of Noise_NK_25519_ChaChaPoly_BLAKE2s, built on Blake2s + HMAC
 * and Tink's X25519. `rs` is the relay's static public key.
 */
class NoiseNK(private val rs: ByteArray, private val ePriv: ByteArray = X25519.generatePrivateKey()) {
  private var ck: ByteArray
  private var h: ByteArray
  private var k: NoiseCipher? = null

  init {
    require(rs.size == 32) { "relay key" }
    val proto = "Noise_NK_25519_ChaChaPoly_BLAKE2s".toByteArray(Charsets.UTF_8)
    // The protocol name is 33 bytes, so it is hashed rather than zero-padded.
    h = if (proto.size <= 32) Arrays.copyOf(proto, 32) else Blake2s.hash(proto)
    ck = h.copyOf()
    // Both sides must mix the same (here empty) prologue or their h values differ.
    mixHash(ByteArray(0)) // prologue
    mixHash(rs)           // pre-message: <- s
  }

  private fun mixHash(d: ByteArray) { h = Blake2s.hash(h, d) }

  /**
   * Noise HKDF: temp=HMAC(ck,ikm), o1=HMAC(temp,0x01), o2=HMAC(temp,o1||0x02).
   */
  private fun hkdf2(chain: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
    val temp = Blake2s.hmac(chain, ikm)
    val o1 = Blake2s.hmac(temp, byteArrayOf(1))
    val o2 = Blake2s.hmac(temp, o1, byteArrayOf(2))
    return o1 to o2
  }

  private fun mixKey(ikm: ByteArray) {
    val (nck, kk) = hkdf2(ck, ikm)
    ck = nck
    k = NoiseCipher(kk)
  }

  /** Write msg1 (e, es) carrying [payload]. */
  fun write1(payload: ByteArray): ByteArray {
    val e = X25519.publicFromPrivate(ePriv)
    mixHash(e)
    mixKey(X25519.computeSharedSecret(ePriv, rs))
    // h as associated data binds the ciphertext to the transcript so far.
    val sealed = k!!.seal(h, payload)
    mixHash(sealed)
    return Blake2s.cat(e, sealed)
  }

  /** Read msg2 (e, ee); returns the payload. */
  fun read2(msg: ByteArray): ByteArray {
    // 48 = 32-byte ephemeral key + 16-byte tag with an empty payload.
    require(msg.size >= 48) { "msg2 short" }
    val re = msg.copyOfRange(0, 32)
    mixHash(re)
    mixKey(X25519.computeSharedSecret(ePriv, re))
    val ct = msg.copyOfRange(32, msg.size)
    val pt = k!!.open(h, ct)
    mixHash(ct)
    return pt
  }

  /** Derived data keys: (init->resp, resp->init). */
  fun split(): Pair<NoiseCipher, NoiseCipher> {
    // The first key protects initiator-to-relay traffic.
    val (k1, k2) = hkdf2(ck, ByteArray(0))
    return NoiseCipher(k1) to NoiseCipher(k2)
  }
}
