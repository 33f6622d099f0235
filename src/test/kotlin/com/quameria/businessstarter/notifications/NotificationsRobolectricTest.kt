package com.quameria.businessstarter.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A plain Application: BusinessStarterApplication is not in the build yet (staging list).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationsRobolectricTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun alert(id: String, createdAt: Long) = JSONObject().put("id", id).put("kind", "ORDER_READY")
        .put("message", "Mesa 4").put("createdAt", createdAt).put("canReceive", true).put("receivedHere", false)

    @Test
    fun orderAlertBecomesInboxEntryAndNotificationOnceAndOldOneIsDropped() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        assertTrue(BusinessDeviceAlerts.order(app, "actor-1", "ws-1", alert("ev-1", now)))
        assertFalse(BusinessDeviceAlerts.order(app, "actor-1", "ws-1", alert("ev-1", now)))
        assertFalse(BusinessDeviceAlerts.order(app, "actor-1", "ws-1", alert("ev-old", now - 49L * 3600_000)))
        assertEquals(listOf("Pedido listo para entregar"), posted.map { it.extras.getString("android.title") })
        assertEquals(listOf("ev-1"), NotificationInbox552.list(app, "actor-1", "ws-1").map { it.id })
        assertTrue(NotificationInbox552.list(app, "actor-1", "ws-2").isEmpty())
    }

    @Test
    fun pushForAnotherWorkspaceOrTooOldIsRefused() {
        val now = System.currentTimeMillis()
        val push = mapOf("actorId" to "actor-1", "workspaceId" to "ws-1", "eventId" to "ev-9", "kind" to "ORDER_CREATED",
            "message" to "Pedido 12", "createdAt" to now.toString())
        assertTrue(PushEnvelope551.accepts(push, "actor-1", "ws-1", "", now))
        assertFalse(PushEnvelope551.accepts(push + ("workspaceId" to "ws-2"), "actor-1", "ws-1", "", now))
        assertFalse(PushEnvelope551.accepts(push + ("createdAt" to (now - 49L * 3600_000).toString()), "actor-1", "ws-1", "", now))
    }

    @Test
    fun inboxMarksEntryOpened() {
        NotificationInbox552.order(app, "actor-1", "ws-1", alert("ev-2", System.currentTimeMillis()))
        assertEquals(1, NotificationInbox552.unreadCount(app, "actor-1", "ws-1"))
        NotificationInbox552.markOpened(app, "actor-1", "ws-1", "ev-2")
        assertEquals(0, NotificationInbox552.unreadCount(app, "actor-1", "ws-1"))
        assertTrue(NotificationInbox552.list(app, "actor-1", "ws-1").single().opened)
    }
}
