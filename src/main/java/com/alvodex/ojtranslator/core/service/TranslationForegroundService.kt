/*
 * Runs continuous translation as a foreground service of microphone type, so audio capture can go
 * on behind a visible, ongoing notification. Callers use the companion start and stop helpers,
 * which send ACTION_START or ACTION_STOP intents into onStartCommand. The notification channel is
 * created in onCreate, before any start command is handled. The notification opens MainActivity
 * when tapped and has a Stop action that sends ACTION_STOP back to this service.
 */
package com.alvodex.ojtranslator.core.service

import android.app.Notification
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
import com.alvodex.ojtranslator.MainActivity

class TranslationForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "ojt_translation_service_channel"
        const val NOTIFICATION_ID = 1001
        const val ACTION_START = "com.alvodex.ojtranslator.action.START"
        const val ACTION_STOP = "com.alvodex.ojtranslator.action.STOP"

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onStartCommand does for ACTION_START.
         */
        fun start(context: Context) {
            val intent = Intent(context, TranslationForegroundService::class.java).apply {
                action = ACTION_START
            }
            context.startForegroundService(intent)
        }

        /**
         * Plain startService is enough because handling ACTION_STOP never calls startForeground;
         * if the service is not running, it is created only to stop itself.
         */
        fun stop(context: Context) {
            val intent = Intent(context, TranslationForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other non-null action matches no branch, so nothing changes and START_STICKY is
        // still returned.
        when (intent?.action) {
            ACTION_STOP -> {
                stopForegroundService()
                // START_NOT_STICKY keeps the system from recreating the service after a deliberate
                // stop.
                return START_NOT_STICKY
            }
            // A missing action (e.g. a sticky restart) also starts the service
            ACTION_START, null -> startForegroundWithNotification()
        }
        // After a kill, START_STICKY makes the system recreate the service with a null intent,
        // which the null branch above treats as a start.
        return START_STICKY
    }

    private fun startForegroundWithNotification() {
        val notification = buildNotification()
        // The startForeground overload that takes a service type exists only from Android Q, so
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopForegroundService() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep this activity PendingIntent and the Stop service
        // PendingIntent distinct, and FLAG_IMMUTABLE keeps their intents from being altered.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            contentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, TranslationForegroundService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("OJ Translator")
            .setContentText("Kontinuierliche Offline-Übersetzung aktiv")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stopp", stopPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * The channel must exist before a notification naming CHANNEL_ID is posted, and creating it
     * again on each onCreate does not reset settings the user changed.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Übersetzungsdienst",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Benachrichtigung für kontinuierliche Audioaufnahme und Übersetzung"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also removes the notification when the service is destroyed without going through
        // ACTION_STOP.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }
}
