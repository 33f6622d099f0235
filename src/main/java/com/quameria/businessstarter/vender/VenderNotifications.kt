/*
 * Posts one system notification for a business alert given as JSON, reading its id, documentId,
 * kind and message. The hash of the alert id is both the pending intent request code and the
 * notification id, so a later alert with the same id replaces the earlier one rather than
 * stacking. Tapping opens the app's launch activity with the document and notification ids as
 * extras. The alert must contain an id, since getString throws JSONException when it is absent.
 */
package com.quameria.businessstarter.vender

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quameria.businessstarter.notifications.NotificationVisualIdentity
import org.json.JSONObject

object VenderNotifications {
    fun show(
        context: Context,
        alert: JSONObject,
        logo: ByteArray? = null
    ) {
        val manager = NotificationManagerCompat.from(context)
        // Returns before any channel or notification is built when the user has turned
        // notifications off for the app.
        if (!manager.areNotificationsEnabled()) return
        val channel = "vender_kitchen"
        // Channels exist only from Android O onward, and registering the same channel id again on
        // each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channel, "Pedidos y operaciones", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // This is null when the package has no launch activity, and then the notification has no
        // tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            putExtra("vender_document", alert.optString("documentId"))
            putExtra("quameria_notification_id", alert.optString("id"))
        }
        val pending = launch?.let {
            // FLAG_UPDATE_CURRENT refreshes the extras of an earlier intent with the same request
            // code, and FLAG_IMMUTABLE is required when targeting Android 12 or later.
            PendingIntent.getActivity(
                context,
                alert.getString("id").hashCode(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        // An absent kind gives an empty string, which selects the generic title.
        val kind = alert.optString("kind")
        val logoBitmap = NotificationVisualIdentity.largeBitmap(context, kind)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(NotificationVisualIdentity.smallIcon(kind))
            .setLargeIcon(logoBitmap)
            .setColor(Color.rgb(128, 0, 32))
            .setContentTitle(
                when (kind) {
                    "ORDER_CREATED" -> "Nuevo pedido registrado"
                    "ORDER_READY" -> "Pedido listo para entregar"
                    "ORDER_DELIVERED_UNPAID" -> "Pedido pendiente de cobro"
                    else -> "Aviso del negocio"
                }
            )
            .setContentText(alert.optString("message"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(alert.optString("message")))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        try {
            // A SecurityException, such as a denied notification permission, is swallowed, so the
            // alert is dropped silently.
            manager.notify(alert.getString("id").hashCode(), notification)
        } catch (_: SecurityException) {
        }
    }
}
