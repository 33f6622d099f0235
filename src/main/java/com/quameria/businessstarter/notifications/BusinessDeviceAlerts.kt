/*
 * Posts order and inventory alerts as Android notifications for one actor and workspace, showing
 * each event at most once. Both public entry points first record the event with NotificationInbox,
 * then check notification permission and a per-pair list of already-seen events before posting.
 * That list is one SharedPreferences string per hashed actor/workspace pair, holding comma-joined
 * SHA-256 event keys trimmed to the newest MAX_SEEN. claim and seedInventory are synchronized on
 * the object, so their read-modify-write of that string cannot interleave.
 */
package com.quameria.businessstarter.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quameria.businessstarter.inventory.InventoryNotice
import com.quameria.businessstarter.vender.VenderNotifications
import java.security.MessageDigest
import org.json.JSONObject

object BusinessDeviceAlerts {
    private const val INVENTORY_CHANNEL = "quameria_inventory_events_v1"

    private const val PREFS = "quameria_device_alert_ids_v55"
    private const val MAX_SEEN = 450
    /**
     * 48 hours, which is 172,800,000 ms.
     */
    private const val RECENT_ALERT_MS = 48L * 60L * 60L * 1000L

    /**
     * createdAt must fall within [now − 48 h, now + 60 s]. A missing createdAt defaults to 0,
     * which fails the lower bound for any current clock. For example, with now =
     * 1,000,000,000,000, a createdAt of 999,900,000,000 (100 s ago) passes.
     */
    internal fun shouldDeliverOrder(alert: JSONObject, now: Long): Boolean {
        val created = alert.optLong("createdAt", 0L)
        return alert.optString("id").isNotBlank() &&
                alert.optString("message").isNotBlank() &&
                alert.optBoolean("canReceive", false) &&
                !alert.optBoolean("receivedHere", false) &&
                created <= now + 60_000L &&
                now - RECENT_ALERT_MS <= created
    }

    /**
     * From API 33 the runtime POST_NOTIFICATIONS grant is required as well; below that, only the
     * app-level notification switch is checked.
     */
    private fun enabled(context: Context): Boolean {
        if (
            Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Blank arguments make require throw IllegalArgumentException. The hash keeps the raw actor
     * and workspace out of preference keys.
     */
    internal fun storageKey(actor: String, workspace: String): String {
        require(actor.isNotBlank() && workspace.isNotBlank())
        return hash("actor:$actor|workspace:$workspace")
    }

    /**
     * The category prefix keeps equal ids from the vender and inventory sources from producing the
     * same key.
     */
    internal fun eventKey(category: String, id: String): String {
        require(category.isNotBlank() && id.isNotBlank())
        return hash("$category:$id")
    }

    // Lowercase hex SHA-256 of the UTF-8 bytes.
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns true only when the event was not seen yet and the commit succeeded. Appending and
     * then keeping the last 450 entries evicts the oldest keys, so an evicted event could be
     * claimed again.
     */
    @Synchronized
    private fun claim(
        context: Context,
        actor: String,
        workspace: String,
        category: String,
        id: String
    ): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = storageKey(actor, workspace)
        val eventKey = eventKey(category, id)
        // An empty stored value splits to a single empty string, which the filter drops.
        val seen = prefs.getString(key, "").orEmpty().split(',').filter(String::isNotBlank)
        if (eventKey in seen) return false
        return prefs.edit()
            .putString(key, (seen + eventKey).takeLast(MAX_SEEN).joinToString(","))
            .commit()
    }

    @Synchronized
    fun seedInventory(
        context: Context,
        actor: String,
        workspace: String,
        notices: List<InventoryNotice>
    ) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = storageKey(actor, workspace)
        // This flag is set for each pair. Once set, later calls return immediately, so only the
        // first call's notices are pre-marked as seen.
        val baseline = "baseline_inventory_$key"
        if (prefs.getBoolean(baseline, false)) return

        val seen = prefs.getString(key, "").orEmpty().split(',').filter { it.isNotBlank() }
        // Notices with blank ids are skipped. The distinct call below stops keys that are already
        // stored from being added twice.
        val additions = notices.mapNotNull { notice ->
            notice.id.takeIf { it.isNotBlank() }?.let { eventKey("inventory", it) }
        }
        prefs.edit()
            .putString(key, (seen + additions).distinct().takeLast(MAX_SEEN).joinToString(","))
            .putBoolean(baseline, true)
            .commit()
    }

    fun order(
        context: Context,
        actor: String,
        workspace: String,
        alert: JSONObject,
        logo: ByteArray? = null
    ): Boolean {
        // The inbox is only updated for alerts that pass shouldDeliverOrder. It is updated even
        // when the notification is later skipped as disabled or duplicate.
        if (!shouldDeliverOrder(alert, System.currentTimeMillis())) return false
        NotificationInbox.order(context, actor, workspace, alert)
        // enabled is checked first, so on a device with notifications off the id is not claimed.
        // It can still be shown later, within the 48 h window, once notifications are enabled.
        if (!enabled(context) || !claim(context, actor, workspace, "vender", alert.optString("id"))) {
            return false
        }
        VenderNotifications.show(context, alert, logo)
        return true
    }

    @Suppress("DEPRECATION")
    fun inventory(
        context: Context,
        actor: String,
        workspace: String,
        notice: InventoryNotice
    ): Boolean {
        NotificationInbox.inventory(context, actor, workspace, notice)
        if (!enabled(context) || notice.id.isBlank()) return false
        // Closed states return before claim, so they are never marked as seen.
        if (notice.state in setOf("RESOLVED", "CLOSED", "DISMISSED")) return false
        if (!claim(context, actor, workspace, "inventory", notice.id)) return false

        val manager = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                INVENTORY_CHANNEL,
                "Avisos de inventario",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            manager.createNotificationChannel(channel)
        }
        val launch = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.apply {
                putExtra("quameria_open_notifications", false)
                putExtra("quameria_notification_id", notice.id)
                putExtra("quameria_item_id", notice.itemId)
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            }
        // Using the id hash as the request code gives each notice its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the code repeats. Without a launch intent,
        // the notification has no tap action.
        val pending = launch?.let {
            PendingIntent.getActivity(
                context,
                notice.id.hashCode(),
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val notification = NotificationCompat.Builder(context, INVENTORY_CHANNEL)
            .setSmallIcon(
                NotificationVisualIdentity.smallIcon("INVENTORY_ALERT")
            )
            .setLargeIcon(
                NotificationVisualIdentity.largeBitmap(
                    context,
                    "INVENTORY_ALERT"
                )
            )
            .setColor(0xFF800020.toInt())
            .setContentTitle(notice.title.take(90))
            .setContentText(notice.message.take(400))
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.message.take(400)))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        return try {
            // The same notice id always maps to the same notification id, so a repost replaces the
            // earlier one. If permission is revoked after the check, this returns false, but the
            // event stays claimed.
            manager.notify("inventory:${notice.id}".hashCode(), notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

}
