package chat.aster.app

// One per notification kind. Timer claims and display admissions are
// synchronized so concurrent callers share one state.
class NotifSlot(val tag: String, val id: Int, val dedupeMs: Long) {
  private var dueAt = 0L
  private var lastShown = 0L

  companion object {
    // Message content is strongly debounced: one ping per 2 minutes.
    val MSG = NotifSlot("aster", 1, 120_000L)
    // The wallet event uses its own id and a 5 s dedupe window.
    val WALLET = NotifSlot("aster-wallet", 2, 5_000L)
  }

  @Synchronized fun claim(at: Long): Boolean {
    // A dueAt of 0 means nothing is claimed. A held claim due at or before at wins, and an earlier
    // at replaces it.
    if (dueAt != 0L && dueAt <= at) return false
    dueAt = at
    return true
  }

  @Synchronized fun release() { dueAt = 0L }

  @Synchronized fun pending(): Boolean = dueAt != 0L

  @Synchronized fun admit(now: Long): Boolean {
    // For MSG last shown at 1 000, now 60 000 is rejected and now 121 000 is admitted. A negative
    // difference, from a clock set back, is admitted.
    if (now - lastShown in 0L until dedupeMs) return false
    lastShown = now
    return true
  }
}
