/*
 * Decides whether a string is an http or https URL that does not point at a local host, using only
 * string checks and no URL library. ok limits length and characters, strips the scheme, cuts out
 * the authority, rejects userinfo, splits host from port, then requires hostOk, not hostLocal, and
 * portOk, in that order. hostLocal parses bracketed IPv6 through v6Groups and v6GroupsGrp and
 * checks numeric IPv4 through v4Local, which looks only at the first two octets. Other names are
 * checked against LOCAL_ZONES. All members are stateless.
 */
package chat.aster.app

/**
 * http(s) URL の軽い検証: 文字種・authority・host/port を確かめ、ローカル宛ての host を拒否する。
 */
object WebUrlGate {
    private const val MAX_LEN = 2048

    private const val URL_EXTRA = "-._~:/?#[]@!$&'()*+,;=%"

    private fun urlChar(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in URL_EXTRA

    /**
     * Syntax only: bracketed hosts take hex digits, colons and dots, while other hosts must
     * already be lowercase, so "Example.com" fails here.
     */
    private fun hostOk(h: String): Boolean {
        if (h.isEmpty() || h.length > 253) return false
        if (h.startsWith("[") && h.endsWith("]")) {
            val v6 = h.substring(1, h.length - 1)
            return v6.length in 2..45 && v6.all { c ->
                c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' || c == ':' || c == '.'
            }
        }
        return h.all { c ->
            c in 'a'..'z' || c in '0'..'9' || c == '.' || c == '-' || c == '_'
        }
    }

    /**
     * IPv6 アドレス → 8 groups (標準 hex groups / "::" 省略 / dotted-quad tail)。
     * それ以外は null。
     */
    private fun v6Groups(s0: String): IntArray? {
        var s = s0
        val lastColon = s0.lastIndexOf(':')
        if (lastColon >= 0 && s0.indexOf('.', lastColon) >= 0) {
            // dotted-quad tail: a.b.c.d → 下位 2 group へ展開
            val v4 = s0.substring(lastColon + 1).split('.')
            if (v4.size != 4) return null
            if (v4.any { it.isEmpty() || it.length > 3 || !it.all { c -> c in '0'..'9' } || it.toInt() > 255 }) return null
            val b = v4.map { it.toInt() }
            s = s0.substring(0, lastColon + 1) +
                Integer.toHexString(b[0] shl 8 or b[1]) + ":" +
                Integer.toHexString(b[2] shl 8 or b[3])
        }
        val dc = s.split("::")
        if (dc.size > 2) return null
        val head = v6GroupsGrp(dc[0]) ?: return null
        val tail = if (dc.size == 2) v6GroupsGrp(dc[1]) ?: return null else emptyList()
        val n = head.size + tail.size
        // With "::" at most 7 explicit groups are allowed, because the gap must stand for at least
        // one group; without "::" exactly 8 are needed.
        if (if (dc.size == 2) n > 7 else n != 8) return null
        val g = IntArray(8)
        for ((i, v) in head.withIndex()) g[i] = v
        // Tail groups are right-aligned: "fe80::1" gives head [0xfe80] and tail [1], so g is
        // fe80,0,0,0,0,0,0,1.
        for ((i, v) in tail.withIndex()) g[8 - tail.size + i] = v
        return g
    }

    private fun v6GroupsGrp(s: String): List<Int>? {
        // An empty side of "::" means no groups, which lets "::1" and "fe80::" parse.
        if (s.isEmpty()) return emptyList()
        return s.split(':').map { grp ->
            if (grp.isEmpty() || grp.length > 4 || !grp.all { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' }) {
                // The inline map lets this return leave v6GroupsGrp itself with null on the first
                // bad group, such as an empty one from ":::".
                return null
            }
            grp.toInt(16)
        }
    }

    /**
     * host 文字列が loopback / link-local / site-local (ULA・RFC1918・CGNAT) /
     * TLD なし / ローカル用ゾーンか。private/reserved 拒否の近似。
     */
    fun hostLocal(h: String): Boolean {
        if (h.startsWith("[")) {
            val ip6: IntArray? = if (h.endsWith("]")) v6Groups(h.substring(1, h.length - 1)) else null
            // Bracketed text that cannot be parsed counts as local, so ok rejects it.
            if (ip6 == null) return true
            val mid = (2..5).any { ip6[it] != 0 }
            return if (ip6[0] == 0 && ip6[1] == 0 && !mid) {
                // ::/96 IPv4-compatible: 下位 32bit の v4 で判定
                v4Local(ip6[6] shr 8, ip6[6] and 0xff)
            } else if ((0..4).all { ip6[it] == 0 } && ip6[5] == 0xffff) {
                // ::ffff:0:0/96 mapped IPv4
                v4Local(ip6[6] shr 8, ip6[6] and 0xff)
            } else if (ip6[0] == 0x64 && ip6[1] == 0xff9b && !mid) {
                // 64:ff9b::/96: 下位 32bit の v4 で判定
                v4Local(ip6[6] shr 8, ip6[6] and 0xff)
            } else {
                // fe80::/10, fec0::/10 site-local, fc/fd ULA → private 拒否
                ip6[0] and 0xfe00 == 0xfc00 || ip6[0] and 0xffc0 == 0xfe80 || ip6[0] and 0xffc0 == 0xfec0
            }
        }
        // Trailing dots are dropped so "localhost." is matched like "localhost".
        val lo = h.lowercase().trimEnd('.')
        val last = lo.substringAfterLast('.')
        val hexTail = last.startsWith("0x") && last.substring(2).all { it in '0'..'9' || it in 'a'..'f' }
        val decTail = last.isNotEmpty() && last.all { it in '0'..'9' }
        if (hexTail || decTail) {
            // 数値形式の v4 (0x7f.1 / 2130706433 等) は hostOk を通るため、
            // canonical 4-octet 以外は local 扱いで拒否
            val octs = lo.split('.')
            if (octs.size != 4) return true
            if (octs.any { it != "0" && (it.length !in 1..3 || it[0] == '0' || it.any { c -> c !in '0'..'9' } || it.toInt() > 255) }) return true
            return v4Local(octs[0].toInt(), octs[1].toInt())
        }
        if (!lo.contains('.')) return true // TLD なし / "localhost"
        // Matches a whole zone or a label-boundary suffix: "a.lan" is local, "mylan.com" is not.
        return LOCAL_ZONES.any { lo == it || lo.endsWith(".$it") }
    }

    private val LOCAL_ZONES = listOf(
        "localhost", "local", "internal", "lan", "localdomain", "home.arpa", "home", "corp",
    )

    /**
     * The length cap keeps toInt from overflowing, and port 0 is accepted.
     */
    private fun portOk(p: String): Boolean =
        p.isNotEmpty() && p.length <= 5 && p.all { it in '0'..'9' } && p.toInt() <= 65535

    fun ok(s: String): Boolean {
        // The character whitelist runs first, so later indexing only sees URL characters.
        if (s.isEmpty() || s.length > MAX_LEN || s.any { !urlChar(it) }) return false
        val rest = when {
            s.startsWith("https://") -> s.substring(8)
            s.startsWith("http://") -> s.substring(7)
            else -> return false
        }
        // The authority ends at the first '/', '?' or '#', whichever comes first.
        val cut = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (cut >= 0) rest.substring(0, cut) else rest
        if ('@' in authority) return false
        val host: String
        val port: String?
        if (authority.startsWith("[")) {
            val br = authority.indexOf(']')
            if (br < 0) return false
            host = authority.substring(0, br + 1)
            val tail = authority.substring(br + 1)
            if (tail.isEmpty()) {
                port = null
            } else if (tail.startsWith(":")) {
                port = tail.substring(1)
            } else {
                return false
            }
        } else {
            // The last colon separates the port, so an unbracketed IPv6 host keeps colons and then
            // fails hostOk.
            val c = authority.lastIndexOf(':')
            host = if (c < 0) authority else authority.substring(0, c)
            port = if (c >= 0) authority.substring(c + 1) else null
        }
        // hostOk runs before hostLocal, so hostLocal only sees hosts that passed the syntax check.
        return hostOk(host) && !hostLocal(host) && (port == null || portOk(port))
    }

    // 0/8, 10/8, 127/8, 169.254/16, 172.16/12, 192.168/16, 100.64/10 (CGNAT)
    private fun v4Local(a: Int, b: Int): Boolean =
        a == 0 || a == 10 || a == 127 || a == 169 && b == 254 || a == 172 && b in 16..31 ||
            a == 192 && b == 168 || a == 100 && b in 64..127
}
