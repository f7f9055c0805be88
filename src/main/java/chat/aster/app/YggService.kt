/*
 * Keeps the app process alive in the background by running as a foreground service with an
 * ongoing, low-importance notification whose tap reopens MainActivity. Callers use start(), which
 * asks the system for a foreground start. onCreate then creates the notification channel, builds
 * the notification and calls startForeground. START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package chat.aster.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Тонкий foreground-сервис, чтобы Android не душил процесс, пока приложение
 * на фоне и принимает сообщения через mesh.
 */
class YggService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel is created before the notification is built because on API 26+ a
        // notification posted to channel CH needs that channel to exist.
        ensureChannel()
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Фоновая связь")
            .setContentText("Фоновая связь: приём сообщений через меш")
            .setOngoing(true)
            .setContentIntent(tapIntent)
            .build()
        // On API 34 and above, the remote-messaging foreground type is passed explicitly; older
        // versions use the plain call.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(this, ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        START_STICKY

    private fun ensureChannel() {
        // Any failure while creating the channel is swallowed, so onCreate still goes on to call
        // startForeground.
        try {
            // Notification channels exist only from Android O, so earlier versions return here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = getSystemService(NotificationManager::class.java) ?: return
            mgr.createNotificationChannel(
                NotificationChannel(CH, "Фоновая связь", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Приём сообщений через меш, пока приложение в фоне"
                }
            )
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val CH = "aster_fg"
        private const val ID = 7717

        /** Запустить сервис как foreground. */
        @JvmStatic
        fun start(ctx: Context) {
            try {
                val intent = Intent(ctx.applicationContext, YggService::class.java)
                // startForegroundService requires the service to call startForeground shortly
                // after it starts, and onCreate does that.
                ContextCompat.startForegroundService(ctx.applicationContext, intent)
            } catch (_: Exception) {
                // Ошибки запуска игнорируются.
            }
        }
    }
}
