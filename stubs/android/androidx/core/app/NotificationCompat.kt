// Stand-in for androidx.core.app.NotificationCompat (androidx.core is an AAR on Google's Maven, not reachable here).
// Only the members the app calls; it builds a real android.app.Notification through the platform builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap

class NotificationCompat private constructor() {
    abstract class Style {
        internal abstract fun platform(): Notification.Style
    }

    class BigTextStyle : Style() {
        private var text: CharSequence? = null
        fun bigText(cs: CharSequence?): BigTextStyle = apply { text = cs }
        override fun platform(): Notification.Style = Notification.BigTextStyle().bigText(text)
    }

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }
        fun setLargeIcon(icon: Bitmap?): Builder = apply { builder.setLargeIcon(icon) }
        fun setColor(argb: Int): Builder = apply { builder.setColor(argb) }
        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }
        /**
         * The style is converted to the platform style when it is set, so a bigText call made
         * after setStyle is lost here; the real builder applies its style at build time.
         */
        fun setStyle(style: Style?): Builder = apply { builder.setStyle(style?.platform()) }
        fun setContentIntent(intent: PendingIntent?): Builder = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { builder.setAutoCancel(autoCancel) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean): Builder = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setVisibility(visibility: Int): Builder = apply { builder.setVisibility(visibility) }
        fun setCategory(category: String?): Builder = apply { builder.setCategory(category) }
        fun build(): Notification = builder.build()
    }

    companion object {
        const val VISIBILITY_PRIVATE: Int = Notification.VISIBILITY_PRIVATE
        const val CATEGORY_STATUS: String = Notification.CATEGORY_STATUS
    }
}
