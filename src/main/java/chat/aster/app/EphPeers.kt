package chat.aster.app

import java.util.Locale

/**
 * Circle-B (ephemeral) peering policy. Pure; nothing here touches the network:
 * it builds the ephemeral pool from the baked build-time snapshot, filtering
 * anything in the Circle-A defaults so an operator is never in both circles.
 */
object EphPeers {

    /**
     * Group 1 keeps an IPv6 host's brackets; the port is matched by digit count only; the key must
     * be exactly 64 hex digits.
     */
    private val KEYED_TLS =
        Regex("""^tls://([A-Za-z0-9.\-]+|\[[0-9A-Fa-f:]+\]):([0-9]{1,5})\?key=([0-9a-fA-F]{64})$""")
    private val V4 = Regex("""^[0-9]{1,3}(\.[0-9]{1,3}){3}$""")
    /**
     * The key must be followed by '&' or the end, so a longer hex run after key= does not match.
     */
    private val KEY = Regex("""[?&]key=([0-9a-fA-F]{64})(?:&|$)""")

    /** Reserved **Circle-B** keys (lowercase). Peers carrying one of these keys are never stored in the
     *  main pool; their operators are derived from the snapshot by [reservedOps]. */
    val RESERVED_KEYS = setOf(
        "0009e16b9e3afe7b13c3612560410434d3dfc70c8a8a0a63e51e0470cb8124f6",
        "f91b909f43829f8b20732b3bcf80cbc4bb078dd47b41638379a078e35984c9a4",
        "a3d411280dfc350a4484aa3da5feb0407518c5820cbb011d5620347769b26665",
        "0000000023fc6ffb62afb79448aefb0943df2e4472cf08bd489f5407378300a2",
    )

    /** Reserved operators of the baked snapshot, computed once. */
    private val bakedReservedOps: Set<String> by lazy { reservedOps(YggNode.FSKY_SNAPSHOT) }

    /** `tls://host:port?key=<64hex>` → (host,key) lowercased; else null (not a dialable peer). */
    fun parse(uri: String): Pair<String, String>? {
        // Whole-string match, so any extra query parameter after the key makes the URI not
        // dialable here.
        val m = KEYED_TLS.matchEntire(uri) ?: return null
        // Group 2, the port, is dropped; only host and key are compared.
        return m.groupValues[1].lowercase() to m.groupValues[3].lowercase()
    }

    /** Any peer's key (`?key=` / `&key=`), lowercased; null if keyless. */
    fun keyOf(uri: String): String? =
        KEY.find(uri)?.groupValues?.get(1)?.lowercase()

    /**
     * Registrable-eTLD-ish operator of [host]: the last two labels, lowercased.
     * `a.b.example` → `b.example`; IPv4 and IPv6 literals are returned as they are.
     * Imperfect on 3-label suffixes (`co.uk`).
     */
    fun operator(host: String): String {
        val h = host.lowercase().removePrefix("[").removeSuffix("]")
        // After unbracketing, any colon means IPv6; an address literal is its own operator.
        if (':' in h || V4.matches(h)) return h
        // A single-label host comes back unchanged.
        return h.split('.').takeLast(2).joinToString(".")
    }

    /** Reserved operator set derived FROM the snapshot: operators of baked peers whose KEY is reserved. */
    fun reservedOps(snapshot: List<String>): Set<String> =
        snapshot.mapNotNull(::parse)
            .filter { it.second in RESERVED_KEYS }
            .map { operator(it.first) }.toSet()

    /** May Circle A (the persisted main pool) store this peer? Denies on EITHER axis: the reserved KEY,
     *  or the host's OPERATOR. A peer without a host is allowed unless its key is reserved. */
    fun mainMay(uri: String, ops: Set<String> = bakedReservedOps): Boolean {
        val k = keyOf(uri)
        if (k != null && k in RESERVED_KEYS) return false
        // Only reached with no key or an unreserved key; a URI without "://" then passes.
        val h = hostOf(uri) ?: return true
        return operator(h) !in ops
    }

    /** Host authority of a peer URI (bracket-aware); null if it has no `://` part. */
    private fun hostOf(uri: String): String? {
        // Empty when "://" is missing or nothing follows it.
        val rest = uri.substringAfter("://", "").ifEmpty { return null }
        val authority = rest.substringBefore('?').substringBefore('/')
        return if (authority.startsWith("[")) authority.substringBefore(']') + "]"
        else authority.substringBeforeLast(':')
    }

    /**
     * The baked pool for logic purposes. Defaults are matched by KEY and OPERATOR
     * (never by exact URI), so pointing the ephemeral mirror at a default's
     * ipv4/ipv6 alias still excludes it. Snapshot entries that don't parse are dropped.
     */
    fun pool(
        snapshot: List<String> = YggNode.FSKY_SNAPSHOT,
        defaults: List<String> = YggNode.DEFAULT_PEERS,
    ): List<String> {
        val defaultKeys = defaults.mapNotNull(::keyOf).toSet()
        // Defaults need not parse as keyed TLS; a keyless default still blocks its operator.
        val defaultOps = defaults.mapNotNull(::hostOf).map(::operator).toSet()
        return snapshot
            .filter { u ->
                val p = parse(u) ?: return@filter false
                // Dropped when either the key or the operator matches a default.
                p.second !in defaultKeys && operator(p.first) !in defaultOps
            }
            .distinct()
    }

    /** `pool` as a JSON array literal; escapes nothing, as only parseable peer URIs are kept. */
    fun poolJson(pool: List<String> = pool()): String =
        pool.filter { parse(it) != null }.joinToString(",", "[", "]") { "\"$it\"" }
}
