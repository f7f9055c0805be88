/*
 * Plain JUnit tests with no Android runner. They feed hand-built byte arrays to WatchCodec and
 * check either the decoded values or a null rejection. They then run a NoiseNK initiator against
 * MailRelay's Responder using a Tink X25519 key pair.
 */
package chat.aster.app

import com.google.crypto.tink.subtle.X25519
import java.security.GeneralSecurityException
import mailrelay.MailRelay
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The watch wire: WatchCodec's framing, error and hit decoding and ring decision, and NoiseNK against a responder. */
class WatchCodecTest {
    /**
     * Each int becomes a byte by truncation, so values such as 0xff and 0x96 become negative
     * bytes.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Sixteen bytes, 1 through 16, used as the tag in hits and as a handshake payload.
     */
    private val tail = ByteArray(16) { (it + 1).toByte() }

    @Test fun framesAndUnframes() {
        // A 1-byte body is padded so the frame is 512 bytes. A 70000-byte body gets only the
        // 4-byte id in front, giving 70004.
        val f = WatchCodec.frame(0x01020304, b(9))
        assertEquals(512, f.size)
        assertEquals(70_004, WatchCodec.frame(1, ByteArray(70_000)).size)
        val (id, body) = WatchCodec.unframe(f)!!
        assertEquals(0x01020304, id)
        // The 512-byte frame minus its 4-byte id leaves a 508-byte body, padding included.
        assertEquals(508, body.size)
        // The id is read as a signed Int, so 0xffffffff becomes -1. Four bytes with no body give
        // null.
        assertEquals(-1, WatchCodec.unframe(b(0xff, 0xff, 0xff, 0xff, 0))!!.first)
        assertNull(WatchCodec.unframe(b(1, 0, 0, 0)))
    }

    @Test fun errorTexts() {
        assertNull(WatchCodec.errorText(b(0)))
        // Byte 5, then length 15, then exactly 15 bytes of text.
        assertEquals("watch: capacity", WatchCodec.errorText(b(5, 15) + "watch: capacity".toByteArray()))
        assertTrue(WatchCodec.isFull("watch: capacity"))
        assertEquals("", WatchCodec.errorText(b(5, 10, 65)))                // length past the body
        assertEquals("", WatchCodec.errorText(b(5, 0x81, 0x04) + ByteArray(513))) // over 512 bytes
        // An empty text and "bad request" both count as an old relay; "busy" does not.
        assertTrue(WatchCodec.isOldRelay("") && WatchCodec.isOldRelay("bad request") && !WatchCodec.isOldRelay("busy"))
    }

    @Test fun hitDecoding() {
        // Byte 14 marks mail activity, and 2 is the count. Each index is a varint followed by a
        // 16-byte tag: 0, then 0x96 0x01 = 22 + 1×128 = 150.
        val two = WatchCodec.hits(b(14, 2, 0) + tail + b(0x96, 0x01) + tail)!!
        assertEquals(listOf(0, 150), two.map { it.first })
        assertArrayEquals(tail, two[1].second)
        assertNull(WatchCodec.hits(b(5, 1, 0) + tail))                       // not mail activity
        assertNull(WatchCodec.hits(b(14, 1, 0) + tail.copyOf(15)))           // short tail
        // 0x81 0x20 decodes to 1 + 32×128 = 4097, one past the limit.
        assertNull(WatchCodec.hits(b(14, 0x81, 0x20)))                       // count over 4096
        assertNull(WatchCodec.hits(b(14, 1, 0x80, 0x80, 0x80, 0x80, 0x08) + tail)) // index over Int.MAX_VALUE
        assertNull(WatchCodec.hits(b(14, 1, 0xff, 0xff, 0xff, 0xff, 0x1f) + tail)) // over 32 bits
        assertNull(WatchCodec.hits(b(14, 1, 0x80, 0x80, 0x80, 0x80, 0x80, 0) + tail)) // six bytes
    }

    @Test fun ringDecision() {
        val expect = tail + ByteArray(16)
        // The rung set persists across calls, which is why the identical second call does not
        // ring.
        val rung = HashSet<Long>()
        assertTrue(WatchCodec.decide(expect, listOf(0 to tail), rung, false).ring)
        assertFalse(WatchCodec.decide(expect, listOf(0 to tail), rung, false).ring)          // already rung
        assertFalse(WatchCodec.decide(expect, listOf(0 to ByteArray(16), 5 to tail), rung, true).ring) // no match
        assertFalse(WatchCodec.decide(expect, listOf(1 to tail), rung, false).ring)          // queue slot, not allowed
        // With the final flag true, index-1 hits ring and set queue even with tags not found in
        // expect, unlike the flag-false call above.
        val q = WatchCodec.decide(expect, listOf(1 to ByteArray(16) { 7 }, 1 to ByteArray(16) { 8 }), rung, true)
        assertTrue(q.ring && q.queue)
        assertEquals(4, rung.size)
    }

    @Test fun noiseNkTalksToItsResponder() {
        // The initiator knows only the public key; the responder holds the private one.
        val s = X25519.generatePrivateKey()
        val pub = X25519.publicFromPrivate(s)
        val init = NoiseNK(pub)
        val resp = MailRelay.Responder(s)
        // The first message carries tail to the responder. The second carries an empty payload
        // back.
        assertArrayEquals(tail, resp.read1(init.write1(tail)))
        assertArrayEquals(ByteArray(0), init.read2(resp.write2()))
        // The initiator's (send, receive) pair lines up with the responder's (receive, send), so
        // each side opens what the other seals.
        val (iSend, iRecv) = init.split()
        val (rRecv, rSend) = resp.split()
        assertArrayEquals(tail, rRecv.open(ByteArray(0), iSend.seal(ByteArray(0), tail)))
        assertArrayEquals(b(1, 2), iRecv.open(ByteArray(0), rSend.seal(ByteArray(0), b(1, 2))))
        // A relay with another static key cannot read the first message; a short answer is refused.
        assertThrows(GeneralSecurityException::class.java) { MailRelay.Responder(X25519.generatePrivateKey()).read1(NoiseNK(pub).write1(tail)) }
        // A 47-byte second message is too short to be read and is refused.
        assertThrows(IllegalArgumentException::class.java) { NoiseNK(pub).apply { write1(tail) }.read2(ByteArray(47)) }
    }
}
