/*
 * Stand-in for the mail relay that MailWatch watches (an outside server that cannot be had here): a small working
 * WebSocket server on loopback that is the Noise_NK_25519_ChaChaPoly_BLAKE2s responder with its own static key
 * ([priv]; the watch config names its public key). Each session reads the initiator's e/es message, answers with
 * e/ee, then takes the hello (frame 1) and watch (frame 2), acknowledges the watch, answers pings with pongs, and
 * gets a mail-activity hit (frame 0) when [hit] is called. Run by the start (`Relay.start`, `Relay.hit`) and the tests.
 */
package mailrelay

import chat.aster.app.Blake2s
import chat.aster.app.NoiseCipher
import com.google.crypto.tink.subtle.X25519
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class MailRelay(private val priv: ByteArray, port: Int = 0) : Closeable {
    val pub: ByteArray = X25519.publicFromPrivate(priv)
    private val server = ServerSocket(port, 16, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /** Sessions whose watch has arrived. */
    val watching = CopyOnWriteArrayList<Session>()

    init {
        thread(isDaemon = true, name = "mailrelay") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { try { Session(s).run() } catch (_: Exception) {} finally { s.close() } }
            }
        }
    }

    /** Sends a hit for watch slot [idx] with [tail] (16 bytes) to every watching session, waiting up to [waitMs]
     *  for one; returns how many got it. */
    fun hit(idx: Int, tail: ByteArray, waitMs: Long = 30_000): Int {
        val end = System.currentTimeMillis() + waitMs
        while (watching.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        val body = byteArrayOf(RESP_MAIL_ACTIVITY, 1) + varint(idx) + tail
        return watching.count { runCatching { it.send(0, body) }.isSuccess }
    }

    override fun close() {
        server.close()
        for (s in watching) runCatching { s.sock.close() }
    }

    /** The responder's half of the NK handshake: `<- s`, then `-> e, es` read and `<- e, ee` written. */
    class Responder(private val s: ByteArray) {
        private var h = Blake2s.hash("Noise_NK_25519_ChaChaPoly_BLAKE2s".toByteArray())
        private var ck = h.copyOf()
        private var k: NoiseCipher? = null
        private var re = ByteArray(0)

        init { mixHash(ByteArray(0)); mixHash(X25519.publicFromPrivate(s)) }

        private fun mixHash(d: ByteArray) { h = Blake2s.hash(h, d) }
        private fun hkdf(ikm: ByteArray): Pair<ByteArray, ByteArray> {
            val t = Blake2s.hmac(ck, ikm)
            val o1 = Blake2s.hmac(t, byteArrayOf(1))
            return o1 to Blake2s.hmac(t, o1, byteArrayOf(2))
        }
        private fun mixKey(ikm: ByteArray) { val (c, kk) = hkdf(ikm); ck = c; k = NoiseCipher(kk) }

        fun read1(msg: ByteArray): ByteArray {
            re = msg.copyOfRange(0, 32)
            mixHash(re)
            mixKey(X25519.computeSharedSecret(s, re))
            val ct = msg.copyOfRange(32, msg.size)
            return k!!.open(h, ct).also { mixHash(ct) }
        }

        fun write2(): ByteArray {
            val e = X25519.generatePrivateKey()
            val ep = X25519.publicFromPrivate(e)
            mixHash(ep)
            mixKey(X25519.computeSharedSecret(e, re))
            val ct = k!!.seal(h, ByteArray(0))
            mixHash(ct)
            return ep + ct
        }

        /** (receive from the initiator, send to it). */
        fun split(): Pair<NoiseCipher, NoiseCipher> = hkdf(ByteArray(0)).let { NoiseCipher(it.first) to NoiseCipher(it.second) }
    }

    inner class Session(val sock: Socket) {
        private val inp = DataInputStream(sock.getInputStream())
        private val out: OutputStream = sock.getOutputStream()
        private var tx: NoiseCipher? = null
        var hello = ByteArray(0)
        var watch = ByteArray(0)

        fun run() {
            upgrade()
            val noise = Responder(priv)
            noise.read1(recv() ?: return)
            wsWrite(2, noise.write2())
            val (rx, t) = noise.split()
            tx = t
            while (true) {
                val m = recv() ?: break
                val pt = rx.open(ByteArray(0), m)
                val id = (pt[0].toInt() and 0xff) or ((pt[1].toInt() and 0xff) shl 8) or
                    ((pt[2].toInt() and 0xff) shl 16) or ((pt[3].toInt() and 0xff) shl 24)
                val body = pt.copyOfRange(4, pt.size)
                when {
                    id == 1 -> hello = body
                    id == 2 -> { watch = body; send(2, byteArrayOf(0)); watching.add(this) }
                    body[0].toInt() == 0 -> send(id, byteArrayOf(0)) // ping -> pong
                }
            }
            watching.remove(this)
        }

        @Synchronized fun send(id: Int, body: ByteArray) {
            val f = ByteArray(4) { (id ushr (8 * it)).toByte() } + body
            wsWrite(2, tx!!.seal(ByteArray(0), f))
        }

        private fun upgrade() {
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(inp.readUnsignedByte().toChar())
            val key = Regex("(?im)^Sec-WebSocket-Key:\\s*(\\S+)").find(head)!!.groupValues[1]
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            out.flush()
        }

        /** The next data message (pings answered here); null once the peer closes. */
        private fun recv(): ByteArray? {
            var msg = ByteArray(0)
            while (true) {
                val b0 = inp.readUnsignedByte()
                val b1 = inp.readUnsignedByte()
                var n = (b1 and 127).toLong()
                if (n == 126L) n = inp.readUnsignedShort().toLong() else if (n == 127L) n = inp.readLong()
                val mask = ByteArray(4).also { if (b1 and 128 != 0) inp.readFully(it) }
                val p = ByteArray(n.toInt()).also { inp.readFully(it) }
                if (b1 and 128 != 0) for (i in p.indices) p[i] = (p[i].toInt() xor mask[i and 3].toInt()).toByte()
                when (b0 and 15) {
                    8 -> { runCatching { wsWrite(8, p.copyOf(minOf(2, p.size))) }; return null }
                    9 -> wsWrite(10, p)
                    0, 1, 2 -> { msg += p; if (b0 and 128 != 0) return msg }
                }
            }
        }

        @Synchronized private fun wsWrite(op: Int, p: ByteArray) {
            val len = when {
                p.size < 126 -> byteArrayOf(p.size.toByte())
                p.size < 65536 -> byteArrayOf(126, (p.size shr 8).toByte(), p.size.toByte())
                else -> byteArrayOf(127) + ByteArray(8) { (p.size.toLong() shr (56 - 8 * it)).toByte() }
            }
            out.write(byteArrayOf((0x80 or op).toByte()) + len + p)
            out.flush()
        }
    }

    companion object {
        private const val RESP_MAIL_ACTIVITY: Byte = 14

        private fun varint(v: Int): ByteArray {
            var x = v.toLong() and 0xFFFF_FFFFL
            val out = ArrayList<Byte>()
            while (x >= 0x80) { out.add((x and 0x7f or 0x80).toByte()); x = x ushr 7 }
            out.add(x.toByte())
            return out.toByteArray()
        }
    }
}
