package chat.aster.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

// App notifications, posted through androidx.core NotificationManagerCompat.
//
// All posting funnels through NotifSlot (at most one fire per kind per
// window; every fire is gated by notification permission) and runs on a
// main-thread Handler.
object Notif {
  const val CH = "aster_msg2"           // v2: high importance
  // The previous channel. A channel's importance is immutable after creation,
  // so it is deleted once aster_msg2 has been created in its place.
  private const val OLD_CH = "aster_msg"
  private val MSG = NotifSlot.MSG
  private val WALLET = NotifSlot.WALLET
  private val main = Handler(Looper.getMainLooper())

  // Idempotent; safe to call repeatedly. Content is hidden on the lock screen.
  fun ensureChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    try {
      val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
      // An existing channel returns early here, so the old channel is deleted only in the call
      // that creates the new one.
      if (nm.getNotificationChannel(CH) != null) return
      val ch = NotificationChannel(CH, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
      ch.description = "Новые сообщения"
      ch.lockscreenVisibility = Notification.VISIBILITY_SECRET
      nm.createNotificationChannel(ch)
      nm.deleteNotificationChannel(OLD_CH)
    } catch (_: Exception) {}
  }

  fun schedule(ctx: Context, title: String?, body: String?, delayMs: Int) {
    schedule(MSG, ctx, title, body, delayMs)
  }

  fun scheduleWallet(ctx: Context, title: String?, body: String?, delayMs: Int) {
    schedule(WALLET, ctx, title, body, delayMs)
  }

  // Coalesces a burst into one ping on the main thread. A due time is claimed
  // for the kind; a later signal is dropped while an earlier fire is still
  // pending, an earlier one re-arms the timer.
  private fun schedule(slot: NotifSlot, ctx: Context, title: String?, body: String?, delayMs: Int) {
    val app = ctx.applicationContext
    // The delay is clamped to 0..120 000 ms: -5 fires at once, and 300 000 waits 120 s.
    val delay = delayMs.coerceIn(0, 120_000).toLong()
    if (!slot.claim(System.currentTimeMillis() + delay)) return
    // The slot is the callback token, so only this kind's queued fire is removed before
    // re-posting, and at most one fire stays queued per kind.
    main.removeCallbacksAndMessages(slot)
    main.postAtTime({
      // The slot is released before the permission check, so a fire that shows nothing still frees
      // it for the next signal.
      slot.release()
      // Permission is read when the fire runs, not when it is scheduled.
      if (granted(app)) {
        show(slot, app, title, body)
      }
    }, slot, SystemClock.uptimeMillis() + delay)
  }

  // Releases any armed fire of every kind.
  fun cancelPending() {
    for (slot in arrayOf(MSG, WALLET)) {
      slot.release()
      main.removeCallbacksAndMessages(slot)
    }
  }

  // Whether notifications are enabled for the app; false if that can't be read.
  fun granted(ctx: Context): Boolean = try {
    NotificationManagerCompat.from(ctx).areNotificationsEnabled()
  } catch (_: Exception) { false }

  // Never let a notification failure (e.g. permission revoked) crash.
  fun show(ctx: Context, title: String?, body: String?) {
    show(MSG, ctx, title, body)
  }

  private fun show(slot: NotifSlot, ctx: Context, title: String?, body: String?) {
    try {
      // The dedupe window also applies to direct show calls, not only to scheduled fires.
      if (!slot.admit(System.currentTimeMillis())) return
      val app = ctx.applicationContext
      ensureChannel(app)
      val safeTitle = if (title.isNullOrEmpty()) "Aster" else title
      val safeBody = (body ?: "").take(120)
      val tap = Intent(app, MainActivity::class.java).apply {
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
      }
      // Both kinds use request code 0 and so share one PendingIntent, which FLAG_UPDATE_CURRENT
      // refreshes on each post.
      val pi = PendingIntent.getActivity(
        app, 0, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val n = NotificationCompat.Builder(app, CH)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(safeTitle)
        .setContentText(safeBody)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET) // hidden on lockscreen
        .setAutoCancel(true)
        .setContentIntent(pi)
        .build()
      // Tag and id come from the slot, so each kind replaces only its own notification.
      NotificationManagerCompat.from(app).notify(slot.tag, slot.id, n)
    } catch (_: Exception) {}
  }
}
