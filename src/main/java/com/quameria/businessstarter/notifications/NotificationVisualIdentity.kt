/*
 * Maps a notification kind to drawable resources: the three order kinds and the three kitchen
 * kinds get the order and ticket icons, and any other kind gets the general app icons. largeBitmap
 * rasterizes the chosen large icon at 96 by 96 pixels and returns null if the drawable is missing
 * or conversion throws.
 */
package com.quameria.businessstarter.notifications

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.quameria.businessstarter.R

/** Iconos locales de las notificaciones según su tipo. */
object NotificationVisualIdentity {
    private val kitchenKinds = setOf(
        "ORDER_CREATED", "ORDER_READY", "ORDER_DELIVERED_UNPAID",
        "KITCHEN_NEW", "KITCHEN_PREPARING", "KITCHEN_DONE",
    )

    fun isKitchen(kind: String): Boolean = kind in kitchenKinds

    fun smallIcon(kind: String): Int = if (isKitchen(kind)) {
        R.drawable.ic_stat_order
    } else {
        R.drawable.ic_stat_quameria
    }

    fun largeIcon(kind: String): Int = if (isKitchen(kind)) {
        R.drawable.ic_notification_ticket_large
    } else {
        R.drawable.ic_quameria_mobile
    }

    fun largeBitmap(context: Context, kind: String): Bitmap? =
        runCatching {
            ContextCompat.getDrawable(context, largeIcon(kind))?.toBitmap(96, 96)
        }.getOrNull()
}
