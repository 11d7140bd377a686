/*
 * Stand-in for androidx.core.app.NotificationCompat, which no reachable registry serves: its
 * Builder builds through the platform's android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

object NotificationCompat {
    const val PRIORITY_LOW = -1

    class Builder(private val context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setPriority(priority: Int) = apply {
            @Suppress("DEPRECATION")
            builder.setPriority(priority)
        }
        /**
         * This stub still builds a resource Icon when the icon is 0, whereas the library's
         * NotificationCompat action uses no icon for 0.
         */
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply {
            builder.addAction(
                Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build()
            )
        }
        fun build(): Notification = builder.build()
    }
}
