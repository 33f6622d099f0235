/*
 * Handles Firebase Cloud Messaging callbacks: a new token marks registration pending and requests
 * it, while a data-only message is matched to the signed-in account, workspace and branch, then
 * stored as an order or inventory notice in NotificationInbox and BusinessDeviceAlerts.
 */
package com.quameria.businessstarter.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quameria.businessstarter.BusinessStarterApplication
import com.quameria.businessstarter.inventory.InventoryNotice
import com.quameria.businessstarter.organization.MobileBranchSession
import org.json.JSONObject

class QuameRiaFirebaseService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The pending flag is saved before requestNow runs, so it is set whatever that call then
        // does.
        getSharedPreferences("quameria_fcm_registration_v1", MODE_PRIVATE).edit().putBoolean("registration_pending", true).apply()
        FcmDeviceRegistration.requestNow(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Only data-only messages are handled here.
        if (message.notification != null) return
        val data = message.data
        // Any missing link from the application down to the workspace id ends handling silently
        // and stores nothing.
        val app = application as? BusinessStarterApplication ?: return
        val container = app.container ?: return
        val store = container.accountStore ?: return
        val account = store.current() ?: return
        val workspace = account.workspace?.id ?: return
        val actor = account.id
        val branch = MobileBranchSession.branchFor(actor, workspace)
        // If PushEnvelope.accepts rejects the message, given the current epoch milliseconds, it is
        // dropped before any payload field is read.
        if (!PushEnvelope.accepts(data, actor, workspace, branch, System.currentTimeMillis())) return
        val kind = data["kind"].orEmpty()
        val eventId = data["eventId"].orEmpty()
        val message = data["message"].orEmpty()
        // A missing or non-numeric createdAt drops the message; for example "abc" gives null and
        // returns.
        val createdAt = data["createdAt"]?.toLongOrNull() ?: return
        when (kind) {
            "ORDER_CREATED", "ORDER_READY", "ORDER_DELIVERED_UNPAID" -> {
                val order = JSONObject()
                    .put("id", eventId).put("kind", kind).put("documentId", data["documentId"].orEmpty())
                    .put("message", message).put("createdAt", createdAt).put("canReceive", true).put("receivedHere", false)
                NotificationInbox.order(this, actor, workspace, order)
                BusinessDeviceAlerts.order(this, actor, workspace, order)
            }
            "INVENTORY_ALERT" -> {
                // A blank title falls back to the Spanish default, and the notice state is always
                // OPEN.
                val item = InventoryNotice(eventId, data["itemId"].orEmpty(), "OPEN", data["title"].orEmpty().ifBlank { "Aviso de inventario" }, message)
                NotificationInbox.inventory(this, actor, workspace, item)
                BusinessDeviceAlerts.inventory(this, actor, workspace, item)
            }
        }
    }
}
