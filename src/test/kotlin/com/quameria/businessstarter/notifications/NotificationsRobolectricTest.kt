package com.quameria.businessstarter.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import cloudstandin.Cloud
import cloudstandin.NotificationRoutes
import com.quameria.businessstarter.BusinessStarterApplication
import com.quameria.businessstarter.billing.signedInOwner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BusinessStarterApplication::class)
class NotificationsRobolectricTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * An order alert in the shape BusinessDeviceAlerts and NotificationInbox take, with createdAt
     * in epoch milliseconds.
     */
    private fun alert(id: String, createdAt: Long) = JSONObject().put("id", id).put("kind", "ORDER_READY")
        .put("message", "Mesa 4").put("createdAt", createdAt).put("canReceive", true).put("receivedHere", false)

    /** Starts the messaging service with a MESSAGING_EVENT intent, as the system hands it a data message. */
    private fun deliver(data: Map<String, String>) {
        // The extras carry the data message's key-value pairs, with "from" set as a sender would
        // set it.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "standin")
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // create() and startCommand() run the service's onCreate and onStartCommand for this
        // intent.
        Robolectric.buildService(QuameRiaFirebaseService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun pushForTheSignedInWorkspaceBecomesInboxEntryAndNotificationOnceOthersAreDropped() {
        // Grants the notification permission so the service may post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val account = signedInOwner().current()!!
        val workspace = account.workspace!!.id
        val now = System.currentTimeMillis()
        val push = mapOf("actorId" to account.id, "workspaceId" to workspace, "eventId" to "ev-1", "kind" to "ORDER_READY",
            "message" to "Mesa 4", "createdAt" to now.toString())
        deliver(push)
        // Delivering the same event twice checks that eventId is not stored or posted twice.
        deliver(push)
        // An event for another workspace must be dropped.
        deliver(push + ("eventId" to "ev-2") + ("workspaceId" to "ws-otro"))
        // 49 × 3 600 000 ms puts this event 49 hours in the past, old enough to be dropped.
        deliver(push + ("eventId" to "ev-3") + ("createdAt" to (now - 49L * 3600_000).toString()))
        assertEquals(listOf("ev-1"), NotificationInbox.list(app, account.id, workspace).map { it.id })
        // Exactly one notification is posted, with the title for ORDER_READY.
        assertEquals(listOf("Pedido listo para entregar"), posted.map { it.extras.getString("android.title") })
    }

    @Test
    fun deviceRegistrationReachesTheServer() {
        val account = signedInOwner().current()!!
        FcmDeviceRegistration.requestNow(app)
        val end = System.currentTimeMillis() + 20_000
        while (synchronized(Cloud) { NotificationRoutes.devices(Cloud.workspaces.getValue(account.workspace!!.id)).values.none { it.getString("account_id") == account.id } }) {
            check(System.currentTimeMillis() < end) { "device not registered" }
            Thread.sleep(50)
        }
    }

    @Test
    fun oldOrderAlertIsNotDelivered() {
        // order returns false for a 49-hour-old alert and stores nothing.
        assertFalse(BusinessDeviceAlerts.order(app, "actor-1", "ws-1", alert("ev-old", System.currentTimeMillis() - 49L * 3600_000)))
        assertTrue(NotificationInbox.list(app, "actor-1", "ws-1").isEmpty())
    }

    @Test
    fun inboxMarksEntryOpened() {
        NotificationInbox.order(app, "actor-1", "ws-1", alert("ev-2", System.currentTimeMillis()))
        // A freshly stored entry counts as unread until markOpened, after which the count is zero
        // and the entry is listed as opened.
        assertEquals(1, NotificationInbox.unreadCount(app, "actor-1", "ws-1"))
        NotificationInbox.markOpened(app, "actor-1", "ws-1", "ev-2")
        assertEquals(0, NotificationInbox.unreadCount(app, "actor-1", "ws-1"))
        assertTrue(NotificationInbox.list(app, "actor-1", "ws-1").single().opened)
    }
}
