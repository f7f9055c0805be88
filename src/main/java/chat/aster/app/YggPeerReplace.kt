package chat.aster.app

import kotlin.collections.ArrayDeque

/**
 * Decision core of the dead-peer replacement loop: hands out held-out spare peers
 * to dial in place of peers that dropped out, up to [cap] replacements.
 */
internal class YggPeerReplace(
    spares: List<String>,
    start: List<String>,
    private val cap: Int = MAX_REPLACE,
) {
    companion object {
        private fun String.ep() = substringBefore('?')
        /** Hard cap on replacements this instance makes. */
        const val MAX_REPLACE = 8
        /** Live round-trip above which a departed peer is replaced. */
        const val MAX_PING_MS = 150.0
    }

    /** One sample of a peer's state and live RTT. */
    data class Seen(val uri: String, val up: Boolean, val latencyMs: Double)

    private var added = 0
    private val removed = HashSet<String>()
    // Keyed spares, one per endpoint, excluding endpoints already among the start peers.
    private val pool = ArrayDeque(
        start.map { it.ep() }.toHashSet().let { seen ->
            spares.filter { YggNode.isKeyedObfuscated(it) && seen.add(it.ep()) }
        },
    )

    /** True once this session can make no more replacements. */
    val exhausted: Boolean
        get() = added >= cap || pool.isEmpty()

 /**
 * Given this tick's peer set, return held-out spares to dial for peers that were
 * present last tick, are absent from [now], and were last seen up with a live
 * round-trip above [MAX_PING_MS].
 */
 fun onPeers(now: List<Seen>): List<String> {
        val nowSet = now.map { it.uri.ep() }.toHashSet()
        // Only peers seen last tick can count as dropped, so the first call never returns spares;
        // endpoints are compared without the `?` part.
        val died = last.filter {
     it.uri.ep() !in nowSet && it.up && it.latencyMs > MAX_PING_MS
 }
 // Must follow the filter above, which reads the previous tick's set.
 last = now
 val dialed = ArrayList<String>()
        for (gone in died) {
            // A departed endpoint is never handed out later as a spare.
            removed.add(gone.uri.ep())
            val replacement = nextSpare(nowSet)
            if (replacement != null) {
                dialed.add(replacement)
                nowSet.add(replacement.ep())
            }
        }
        return dialed
    }

    private fun nextSpare(present: Set<String>): String? {
        // Checked before popping, so reaching the cap leaves the pool intact; skipped entries
        // leave the pool without counting against the cap.
        while (added < cap) {
            val raw = pool.removeFirstOrNull() ?: return null
            if (raw.ep() in removed) continue
            if (raw.ep() in present) continue
            added++
            return raw
        }
        return null
    }

 private var last: List<Seen> = emptyList()
}
