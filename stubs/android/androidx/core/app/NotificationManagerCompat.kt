// Stand-in for androidx.core.app.NotificationManagerCompat (androidx.core AAR not reachable here).
// Only the members the app calls; it posts through Android's own NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()
    fun createNotificationChannel(channel: NotificationChannel) = manager.createNotificationChannel(channel)
    fun notify(id: Int, notification: Notification) = manager.notify(null, id, notification)

    companion object {
        @JvmStatic
        fun from(context: Context): NotificationManagerCompat =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
