/*
 * Defines the binary framing and the validation rules for a link that multiplexes streams between
 * a client and a node, without doing any I/O itself. Each frame is a one-byte type, a 32-bit
 * little-endian stream id and a payload. frame and parse build and split that layout, and the
 * u16le/u32le helpers encode integers inside payloads. Builders and parsers cover close and error
 * reasons, reqId-tagged requests and results, and update offers and chunks. parseOpen turns OPEN
 * json into a checked OpenRequest using the host and address-range checks, and StreamFsm tracks
 * one stream's lifecycle so the caller can decide what to send.
 */
package chat.aster.app

import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

// Wire protocol primitives; no I/O here. All multi-byte integers are little-endian.
object NetFrames {
    // ── handshake ────────────────────────────────────────────────────────────
    const val VER = 1
    const val HELLO = 5
    /**
     * Capability values are distinct powers of two, so several can be ORed into the single caps
     * byte that readyPayload writes.
     */
    const val CAP_YGG = 1
    const val CAP_AB = 4
    const val CAP_EPH = 8
    const val CAP_DIAG = 32
    const val CAP_UPD = 64         // update lane offered
    /**
     * Policy flags are also single bits, combined into the one flags byte of policyPayload.
     */
    const val PF_PROXY = 1
    const val PF_PROXY_UP = 2
    const val PF_YGG = 4

    // ── client → node ────────────────────────────────────────────────────────
    const val OPEN = 1; const val SEND = 2; const val CLOSE = 3; const val CREDIT = 4
    const val CONFIG_SECRET = 6
    const val GETCFG = 7; const val SETCFG = 8
    const val MAX_CFG_JSON = 8192
    const val MAX_SECRET = 255
    const val PROBE = 9
    const val FETCH = 10
    const val MAX_FETCH_URL = 2048
    const val STATUS = 11
    const val UPD_STATUS = 12; const val UPD_OFFER = 13; const val UPD_TABLE = 14
    const val UPD_PUT = 15; const val UPD_FINISH = 16; const val UPD_INSTALL = 17
    const val UPD_CLEAR = 18

    // ── node → client ────────────────────────────────────────────────────────
    const val OPENED = 129; const val MSG = 130; const val CLOSED = 131
    const val ERR = 132; const val READY = 133; const val POLICY = 134
    const val RESULT = 135

    // ── limits ───────────────────────────────────────────────────────────────
    const val MAX_FRAME = 262144        // 256 KiB payload
    /**
     * One type byte followed by the four sid bytes written by frame.
     */
    const val HEADER = 5
    const val REQ_HEADER = 4            // FETCH/RESULT: reqId u32le
    const val PUT_HEADER = 4
    const val REASON_MAX = 120
    const val MAX_STREAMS = 64
    const val CREDIT_WINDOW = 64
    const val RECV_BUF_FRAMES = 64
    const val RECV_BUF_BYTES = 1024L * 1024
    const val RECV_BUF_FULL_MS = 10_000L
    const val SEND_QUEUE_FRAMES = 256
    const val SEND_QUEUE_BYTES = 2L * 1024 * 1024
    const val NODE_WAIT_MS = 15_000L
    const val OPEN_DEADLINE_MS = 40_000L
    const val BYPASS_SOS = "sos"

    // ── close/error codes ────────────────────────────────────────────────────
    const val E_VALIDATE = 1; const val E_NODE = 2; const val E_PROXY = 3
    const val E_TLS = 4; const val E_HANDSHAKE = 5; const val E_TIMEOUT = 6
    const val E_LIMIT = 7; const val E_IO = 8

    /**
     * One decoded frame: type in 0..255, stream id as an unsigned 32-bit value held in a Long, and
     * the payload bytes after the header.
     */
    class Frame(val t: Int, val sid: Long, val payload: ByteArray)

    /**
     * Writes only the low 32 bits of sid, so higher bits are silently dropped. For example, sid
     * 0x01020304 yields header bytes t, 04, 03, 02, 01.
     */
    fun frame(t: Int, sid: Long, payload: ByteArray = ByteArray(0)): ByteArray {
        val out = ByteArray(HEADER + payload.size)
        out[0] = t.toByte()
        out[1] = (sid and 0xff).toByte(); out[2] = ((sid shr 8) and 0xff).toByte()
        out[3] = ((sid shr 16) and 0xff).toByte(); out[4] = ((sid shr 24) and 0xff).toByte()
        System.arraycopy(payload, 0, out, HEADER, payload.size)
        return out
    }

    /**
     * Returns null for null input, input shorter than the header, or a payload above MAX_FRAME.
     * Otherwise the payload is copied out, so the Frame does not alias b.
     */
    fun parse(b: ByteArray?): Frame? {
        if (b == null || b.size < HEADER || b.size > MAX_FRAME + HEADER) return null
        return Frame(b[0].toInt() and 0xff, readU32le(b, 1), b.copyOfRange(HEADER, b.size))
    }

    /**
     * Reads only the type and sid and applies no upper size bound. This suits a caller that needs
     * routing information before it looks at the payload.
     */
    fun parseHeader(b: ByteArray?): Frame? {
        if (b == null || b.size < HEADER) return null
        return Frame(b[0].toInt() and 0xff, readU32le(b, 1), ByteArray(0))
    }

    fun u16le(v: Int) = byteArrayOf((v and 0xff).toByte(), ((v ushr 8) and 0xff).toByte())
    fun readU16le(p: ByteArray, off: Int = 0): Int =
        (p[off].toInt() and 0xff) or ((p[off + 1].toInt() and 0xff) shl 8)

    fun u32le(v: Long) = byteArrayOf(
        (v and 0xff).toByte(), ((v shr 8) and 0xff).toByte(),
        ((v shr 16) and 0xff).toByte(), ((v shr 24) and 0xff).toByte())
    /**
     * Each byte is masked before shifting into a Long, so values up to 0xFFFFFFFF stay
     * non-negative instead of sign-extending.
     */
    fun readU32le(p: ByteArray, off: Int = 0): Long =
        (p[off].toLong() and 0xff) or
        ((p[off + 1].toLong() and 0xff) shl 8) or
        ((p[off + 2].toLong() and 0xff) shl 16) or
        ((p[off + 3].toLong() and 0xff) shl 24)

    fun b64enc(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    /**
     * Both a null string and malformed Base64 yield null, so callers cannot tell the two cases
     * apart.
     */
    fun b64dec(s: String?): ByteArray? = try { s?.let { Base64.getDecoder().decode(it) } } catch (_: Exception) { null }

    // ── node → client payload builders ───────────────────────────────────────
    private fun utf8Capped(s: String): ByteArray {
        // Caps reasons at REASON_MAX bytes of UTF-8 without splitting a character: code points are
        // appended while their encoded width still fits. For example, 119 ASCII characters
        // followed by "é" (2 bytes) stops at 119 bytes.
        val all = s.toByteArray(Charsets.UTF_8)
        if (all.size <= REASON_MAX) return all
        var n = 0; val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val w = when { cp < 0x80 -> 1; cp < 0x800 -> 2; cp < 0x10000 -> 3; else -> 4 }
            if (n + w > REASON_MAX) break
            sb.appendCodePoint(cp); n += w; i += Character.charCount(cp)
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }
    /**
     * CLOSED payload: u16le code, then the capped reason; the reason's length is implied by the
     * frame size.
     */
    fun closedPayload(code: Int, reason: String) = u16le(code) + utf8Capped(reason)
    /**
     * ERR payload: the class (one of the E_ codes) as one byte, then the capped reason.
     */
    fun errPayload(cls: Int, reason: String) = byteArrayOf(cls.toByte()) + utf8Capped(reason)
    fun readyPayload(caps: Int) = byteArrayOf(VER.toByte(), caps.toByte())
    fun policyPayload(modeCode: Int, flags: Int) = byteArrayOf(modeCode.toByte(), flags.toByte())

    // ── client → node command payloads ───────────────────────────────────────
    // FETCH/RESULT carry a 4-byte reqId prefix.
    class Req(val reqId: Long, val body: ByteArray)
    /**
     * Returns null when the 4-byte reqId prefix is missing; an empty body after it is allowed.
     */
    fun parseReq(payload: ByteArray?): Req? {
        if (payload == null || payload.size < REQ_HEADER) return null
        return Req(readU32le(payload, 0), payload.copyOfRange(REQ_HEADER, payload.size))
    }
    /**
     * RESULT payload: reqId echoed back, one ok byte (1 or 0), then the body.
     */
    fun resultPayload(reqId: Long, ok: Boolean, payload: ByteArray) =
        u32le(reqId) + byteArrayOf(if (ok) 1 else 0) + payload
    /**
     * Backslashes and double quotes are removed from code so that it cannot end the JSON string
     * early.
     */
    fun resultErr(code: String): ByteArray =
        "{\"error\":\"${code.replace("\\", "").replace("\"", "")}\"}".toByteArray(Charsets.UTF_8)

    // ── update lane payloads ─────────────────────────────────────────────────
    // Offer body = u32le jsonLen ++ json ++ signature; put body = u32le idx ++ chunk.
    fun parseOffer(body: ByteArray): Pair<ByteArray, ByteArray>? {
        // jl is compared as a Long against the remaining size, so a huge declared length is
        // rejected rather than overflowing. For example, a 78-byte body with jl 10 splits into
        // json bytes 4..13 and a 64-byte signature; the signature may be empty.
        if (body.size < 4) return null
        val jl = readU32le(body, 0)
        if (jl > body.size - 4) return null
        val j = 4 + jl.toInt()
        return body.copyOfRange(4, j) to body.copyOfRange(j, body.size)
    }
    fun offerBody(json: ByteArray, sig: ByteArray) = u32le(json.size.toLong()) + json + sig
    /**
     * Returns null when the body is too short to hold the chunk index.
     */
    fun putIndex(body: ByteArray): Long? =
        if (body.size < PUT_HEADER) null else readU32le(body, 0)
    fun putBody(idx: Long, chunk: ByteArray) = u32le(idx) + chunk

    // Split values are constrained to a fixed vocabulary before they enter the OPEN json.
    private val SPLIT_RE = Regex("^(off|sni|fixed([1-9][0-9]{0,3})?)$")
    const val IDENT_MAIN = "main"
    const val IDENT_EPH = "eph"
    /**
     * Trims and lowercases the input, then accepts "off", "sni", "fixed" or "fixed" followed by 1
     * to 9999 with no leading zero. Any other value, null included, becomes "", which toJson then
     * leaves out.
     */
    fun splitToken(raw: String?): String {
        val s = raw?.trim()?.lowercase().orEmpty()
        return if (SPLIT_RE.matches(s)) s else ""
    }

    enum class CloseAction { NONE, CANCEL, CLOSE_NOW }
    /**
     * Returns a refusal reason or null. Ygg requests depend only on yggEnabled, while every other
     * kind is refused in ygg-only mode unless the request carries the sos bypass.
     */
    fun policyRefusal(req: OpenRequest, yggEnabled: Boolean, yggOnly: Boolean): String? {
        if (req.kind == "ygg") {
            if (!yggEnabled) return "ygg disabled"
            return null
        }
        if (yggOnly && !req.sosBypass) return "ygg only"
        return null
    }

    // ── validation ───────────────────────────────────────────────────────────
    class Reject(msg: String) : Exception(msg)
    /**
     * toJson interpolates fields without escaping, so every field must be free of quotes and
     * backslashes. The values that parseOpen produces meet this rule through its regex and
     * vocabulary checks.
     */
    class OpenRequest(val kind: String, val host: String, val port: Int, val sni: String, val path: String, val route: String, val sosBypass: Boolean = false, val split: String = "", val ident: String = IDENT_MAIN) {
        // split is validated vocabulary, so it round-trips through toJson.
        val eph: Boolean get() = ident == IDENT_EPH
        fun toJson(): String =
            "{\"kind\":\"$kind\",\"host\":\"$host\",\"port\":$port,\"sni\":\"$sni\",\"path\":\"$path\",\"route\":\"$route\"${if (split.isEmpty()) "" else ",\"split\":\"$split\""}${if (eph) ",\"ident\":\"eph\"" else ""}}"
    }

    /**
     * A label is 1 to 63 characters of letters, digits and inner hyphens; it cannot start or end
     * with a hyphen.
     */
    private val HOST_LABEL = Regex("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$")
    /**
     * The path must start with "/" and is at most 1024 characters from a small set that excludes
     * quotes, backslashes and spaces.
     */
    private val PATH_RE = Regex("^/[A-Za-z0-9_\\-./?=&%~]{0,1023}$")
    private val V4_RE = Regex("^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])$")

    fun isHostname(h: String): Boolean {
        // An empty label, as in "a..b", fails HOST_LABEL, and a trailing dot is refused up front.
        if (h.isEmpty() || h.length > 253 || h.endsWith(".")) return false
        val labels = h.split(".")
        for (l in labels) {
            if (!HOST_LABEL.matches(l)) return false
            // No hex-IP notation (curl reads 0x7f.0.0.1 as 127.0.0.1).
            if (l.length > 1 && l[0] == '0' && (l[1] == 'x' || l[1] == 'X')) return false
        }
        if (labels.last().all { it.isDigit() }) return false
        return true
    }
    fun isIpv4(h: String) = V4_RE.matches(h)
    /**
     * Only hex groups and colons are accepted, so embedded IPv4 and zone suffixes return null. The
     * result is 16 bytes with each group big-endian, unlike the little-endian wire integers.
     */
    fun parseIpv6(h: String): ByteArray? {
        if (h.isEmpty() || h.length > 45) return null
        if (h.any { !it.isLetterOrDigit() && it != ':' }) return null
        if (h.contains(":::")) return null
        val dc = h.indexOf("::")
        if (dc >= 0 && h.indexOf("::", dc + 1) >= 0) return null
        val head: List<String>; val tail: List<String>
        if (dc >= 0) {
            head = h.substring(0, dc).split(":").filter { it.isNotEmpty() }
            tail = h.substring(dc + 2).split(":").filter { it.isNotEmpty() }
            if (h.substring(0, dc).endsWith(":") || h.substring(dc + 2).startsWith(":")) return null
            // With "::" at most 7 explicit groups are allowed, so the gap always stands for at
            // least one zero group.
            if (head.size + tail.size > 7) return null
        } else {
            head = h.split(":")
            tail = emptyList()
            if (head.size != 8) return null
        }
        val groups = IntArray(8)
        var i = 0
        for (g in head) { groups[i] = parseIpv6Grp(g); if (groups[i] < 0) return null; i++ }
        i = 0
        // Tail groups are right-aligned. For "fe80::1", groups[0] is 0xfe80, groups[7] is 1 and
        // the groups in between stay 0.
        for (g in tail) { groups[8 - tail.size + i] = parseIpv6Grp(g); if (groups[8 - tail.size + i] < 0) return null; i++ }
        val b = ByteArray(16)
        for (k in 0..7) { b[k * 2] = (groups[k] ushr 8).toByte(); b[k * 2 + 1] = groups[k].toByte() }
        return b
    }
    private fun parseIpv6Grp(s: String): Int {
        if (s.isEmpty() || s.length > 4) return -1
        for (c in s) if (Character.digit(c, 16) < 0) return -1
        return s.toInt(16)
    }
    /**
     * Tests the 200::/7 prefix by masking off the low bit of the first byte.
     */
    fun isYggAddr(v6: ByteArray) = (v6[0].toInt() and 0xfe) == 0x02
    /**
     * Expects addr that already matched V4_RE; other input can throw from toInt or the
     * destructuring. It denies 0/8, 10/8, 127/8, 100.64/10, 169.254/16, 172.16/12, 192.168/16 and
     * everything from 224 up.
     */
    fun isDeniedV4(addr: String): Boolean {
        val (a, b) = addr.split(".").map { it.toInt() }
        return a == 0 || a == 10 || a == 127 ||
               (a == 100 && b in 64..127) || (a == 169 && b == 254) ||
               (a == 172 && b in 16..31) || (a == 192 && b == 168) || a >= 224
    }
    /**
     * In order it denies unspecified and loopback, fe80::/10, fc00::/7, IPv4-mapped ::ffff:0:0/96,
     * ff00::/8 and the ygg range.
     */
    fun isDeniedV6(v6: ByteArray): Boolean {
        if ((0..14).all { v6[it].toInt() == 0 } && (v6[15].toInt() == 0 || v6[15].toInt() == 1)) return true
        if ((v6[0].toInt() and 0xff) == 0xfe && (v6[1].toInt() and 0xc0) == 0x80) return true
        if ((v6[0].toInt() and 0xfe) == 0xfc) return true
        if ((0..9).all { v6[it].toInt() == 0 } && (v6[10].toInt() and 0xff) == 0xff && (v6[11].toInt() and 0xff) == 0xff) return true
        if ((v6[0].toInt() and 0xff) == 0xff) return true
        if (isYggAddr(v6)) return true
        return false
    }
    /**
     * Narrower than isDeniedV4: only loopback and the three RFC 1918 ranges count, which is what
     * plain ws may target.
     */
    private fun isPrivateV4(addr: String): Boolean {
        val (a, b) = addr.split(".").map { it.toInt() }
        return a == 127 || a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
    }

    fun parseOpen(payload: ByteArray, diag: Boolean): OpenRequest {
        // The size is checked before JSON parsing, so oversized input never reaches JSONObject.
        if (payload.size > 4096) throw Reject("open: too long")
        val j = try { JSONObject(String(payload, Charsets.UTF_8)) } catch (_: Exception) { throw Reject("open: bad json") }
        val host = j.optString("host", "").trim()
        // A missing or non-numeric port becomes 0 and is rejected below.
        val port = j.optInt("port", 0)
        val sni = j.optString("sni", "").trim()
        val path = j.optString("path", "").trim()
        val routeIn = j.optString("route", "").trim().lowercase()
        val bypassIn = j.optString("bypass", "").trim().lowercase()
        val sosBypass = bypassIn == BYPASS_SOS
        val split = splitToken(j.optString("split", ""))
        val identIn = j.optString("ident", "").trim().lowercase()
        // An empty ident means the main identity, and any value other than the two names is
        // rejected.
        val eph = when (identIn) {
            IDENT_MAIN, "" -> false
            IDENT_EPH -> true
            else -> throw Reject("open: bad ident")
        }
        // Ephemeral identity never carries bypass.
        if (sosBypass && eph) throw Reject("open: eph has no bypass")
        var kind = (j.optString("kind", "")).trim().lowercase()
        if (host.isEmpty() || host.length > 253) throw Reject("open: bad host")
        val addr = if (host.startsWith("[") && host.endsWith("]")) host.substring(1, host.length - 1) else host
        val v6 = parseIpv6(addr)
        if (v6 == null && addr.length != host.length) throw Reject("open: bad host")
        val isV4 = v6 == null && isIpv4(addr)
        val isHost = v6 == null && !isV4 && isHostname(addr)
        // The host must be exactly one of IPv6, IPv4 or hostname, tried in that order.
        if (v6 == null && !isV4 && !isHost) throw Reject("open: bad host")
        // Absent kind is chosen by the host's address family.
        if (kind.isEmpty()) kind = if (v6 != null && isYggAddr(v6)) "ygg" else "wss"
        if (kind != "ygg" && kind != "wss" && kind != "ws") throw Reject("open: bad kind")
        if (port < 1 || port > 65535) throw Reject("open: bad port")
        val pathOut = if (path.isEmpty()) "/" else path
        if (!PATH_RE.matches(pathOut)) throw Reject("open: bad path")
        val routeOut = if (routeIn.isEmpty()) "auto" else routeIn
        // The route is checked only against its own vocabulary and is not cross-checked with kind.
        if (routeOut != "auto" && routeOut != "proxy" && routeOut != "direct" && routeOut != "ygg") throw Reject("open: bad route")
        if (sni.isNotEmpty() && !isHostname(sni) && !isIpv4(sni) && parseIpv6(sni) == null) throw Reject("open: bad sni")
        // Kind-specific rules: ygg needs a 200::/7 host and an explicit sni, wss refuses the
        // denied ranges, and plain ws needs a diag build and a private target.
        when (kind) {
            "ygg" -> {
                if (v6 == null || !isYggAddr(v6)) throw Reject("open: ygg host must be 200::/7")
                if (sni.isEmpty()) throw Reject("open: ygg needs sni")
            }
            "wss" -> {
                if (v6 != null && isDeniedV6(v6)) throw Reject("open: address denied")
                if (isV4 && isDeniedV4(addr)) throw Reject("open: address denied")
            }
            else -> { // plain ws: diag build and private addresses only
                if (!diag) throw Reject("open: plain ws needs diag build")
                // Hostnames never qualify here, since okPlain is false when neither isV4 nor v6
                // holds. For IPv6, only ::1 and fc00::/7 pass, because && binds tighter than ||.
                val okPlain = if (isV4) isPrivateV4(addr)
                              else (v6 != null && ((0..14).all { v6[it].toInt() == 0 } && v6[15].toInt() == 1 || (v6[0].toInt() and 0xfe) == 0xfc))
                if (!okPlain) throw Reject("open: plain ws only to private addresses")
            }
        }
        // Host and sni are returned lowercased; a hostname without sni serves as its own sni.
        return OpenRequest(kind, addr.lowercase(), port,
            if (kind == "ygg") sni.lowercase() else if (kind == "wss") (if (sni.isEmpty() && isHost) addr.lowercase() else sni.lowercase()) else "",
            pathOut, routeOut, sosBypass, split, if (eph) IDENT_EPH else IDENT_MAIN)
    }

    /**
     * Maps native ygg errors onto the wire error classes used by errPayload. Any other throwable
     * falls back to E_IO.
     */
    fun errClass(e: Throwable): Int = when (e) {
        is uniffi.aster_ygg.YggException.Denied,
        is uniffi.aster_ygg.YggException.Unconfigured,
        is uniffi.aster_ygg.YggException.BadConfig,
        is uniffi.aster_ygg.YggException.BadKey -> E_VALIDATE
        is uniffi.aster_ygg.YggException.NoNode,
        is uniffi.aster_ygg.YggException.AlreadyRunning -> E_NODE
        is uniffi.aster_ygg.YggException.ProxyException -> E_PROXY
        is uniffi.aster_ygg.YggException.Tls -> E_TLS
        is uniffi.aster_ygg.YggException.WsHandshake -> E_HANDSHAKE
        is uniffi.aster_ygg.YggException.Timeout -> E_TIMEOUT
        is uniffi.aster_ygg.YggException.Limit -> E_LIMIT
        else -> E_IO
    }

    // Request-class frames: CONFIG_SECRET..UPD_CLEAR. OPEN/SEND/CLOSE/CREDIT are the
    // stream lane.
    fun isRequestType(t: Int) = t in CONFIG_SECRET..UPD_CLEAR

    /**
     * OPENING can move to OPEN or stay until terminate, OPEN moves to CLOSING on close, and any
     * state ends in GONE through terminate.
     */
    enum class St { OPENING, OPEN, CLOSING, GONE }

    // Stream lifecycle state machine. Only decisions here; effects are the caller's.
    class StreamFsm {
        @Volatile var state: St = St.OPENING
            private set
        @Volatile var cancelled = false
            private set
        /**
         * Defaults to 1000 and is replaced only by the first close that onClose accepts.
         */
        @Volatile var closeCode = 1000
            private set
        /**
         * Kept apart from state so that terminate can decide the single winner without taking the
         * lock.
         */
        private val terminal = AtomicBoolean(false)

        // Node OPENED: OPENING→OPEN only if not cancelled; otherwise false.
        fun onOpened(): Boolean = synchronized(this) {
            // If a close arrived while opening, this returns false and leaves the state at
            // OPENING. The caller then has to terminate the stream itself.
            if (state != St.OPENING || cancelled) false else { state = St.OPEN; true }
        }

        // App CLOSE(code).
        fun onClose(code: Int): CloseAction = synchronized(this) { when (state) {
            // The first close during OPENING records the code and returns CANCEL; a repeated close
            // returns NONE, so a cancel is acted on only once.
            St.OPENING -> if (cancelled) CloseAction.NONE
                          else { cancelled = true; closeCode = code; CloseAction.CANCEL }
            // Only an OPEN stream yields CLOSE_NOW, and it moves to CLOSING at once, so later
            // closes return NONE.
            St.OPEN -> { state = St.CLOSING; closeCode = code; CloseAction.CLOSE_NOW }
            St.CLOSING, St.GONE -> CloseAction.NONE
        } }

        // True at most once. GONE is set under the same lock onClose checks.
        fun terminate(): Boolean {
            // compareAndSet makes only the first caller see true, even when several threads race
            // to end the stream.
            val won = terminal.compareAndSet(false, true)
            if (won) synchronized(this) { state = St.GONE }
            return won
        }
        val isTerminal: Boolean get() = terminal.get()
        // OPENING streams count toward the limit as well as OPEN ones.
        val countsForLimit: Boolean get() = state == St.OPENING || state == St.OPEN
    }
}
