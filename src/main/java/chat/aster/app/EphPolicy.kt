package chat.aster.app

/**
 * Circle-B ephemeral-node lifecycle policy — PURE, so the network/idle/rotation
 * decisions and their time constants live in ONE place and can be tested without
 * Android machinery or a live mesh.
 *
 * Constants:
 *  - [NET_SETTLE_MS] 3s: how long to wait out a network change before acting.
 *  - [IDLE_STOP_MS] 10min: idle time without streams before the node is stopped.
 *  - [ROTATE_MS] 1d: key age after which the node is rotated when idle.
 *  - [ROTATE_HARD_MS] 25h: key age after which the node is rotated regardless of streams.
 */
object EphPolicy {
    /**
     * Also the upper clamp of settleWaitMs: 1s since the change leaves 2s; a negative elapsed time
     * still waits only 3s.
     */
    const val NET_SETTLE_MS = 3_000L
    const val IDLE_STOP_MS = 10 * 60_000L
    /**
     * One hour below ROTATE_HARD_MS, so a node kept busy by streams keeps its key at most one hour
     * past the soft age.
     */
    const val ROTATE_MS = 24 * 60 * 60_000L
    const val ROTATE_HARD_MS = 25 * 60 * 60_000L

    /**
     * Did the observed network snapshot change between start and now? Both must be
     * known; an unknown snapshot never triggers a rotation.
     */
    fun networkRotate(atStart: String?, now: String?): Boolean =
        atStart != null && now != null && atStart != now

    /** Remaining settle wait so [NET_SETTLE_MS] is measured from the LAST observed
     *  change, clamped to 0..[NET_SETTLE_MS]. */
    fun settleWaitMs(sinceChangeMs: Long): Long = (NET_SETTLE_MS - sinceChangeMs).coerceIn(0, NET_SETTLE_MS)

    /** Tear an idle node down? Only without streams and after [IDLE_STOP_MS]. */
    fun idleStop(sinceUseMs: Long, streams: Int): Boolean =
        streams == 0 && sinceUseMs >= IDLE_STOP_MS

    /** Cycle the node's key? Hard age always wins. Soft age changes key only when idle. */
    fun rotateDue(ageMs: Long, streams: Int): Boolean =
        ageMs >= ROTATE_HARD_MS || (ageMs >= ROTATE_MS && streams == 0)
}
