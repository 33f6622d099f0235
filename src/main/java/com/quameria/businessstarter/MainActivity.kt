/*
 * Turns the launching intent's data URI and extras into five one-shot requests held in state
 * flows, which the Compose tree observes. Each request is cleared once consumed, so recomposition
 * does not act on it twice. A fresh launch reads the intent in onCreate, and a later intent
 * delivered to the running activity overwrites all five values in onNewIntent.
 */
package com.quameria.businessstarter

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quameria.businessstarter.ui.BusinessStarterRoot
import com.quameria.businessstarter.ui.BusinessStarterViewModel
import com.quameria.businessstarter.ui.theme.BusinessStarterTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    /**
     * A null or false value in these flows means no request is pending.
     */
    private val orderLink = MutableStateFlow<String?>(null)
    private val notificationInbox = MutableStateFlow(false)
    private val notificationEvent = MutableStateFlow<String?>(null)
    private val inventoryItem = MutableStateFlow<String?>(null)
    private val deepLink = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.BLACK),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.BLACK),
        )
        super.onCreate(savedInstanceState)
        // On recreation the same launch intent is still attached, so reading it again would replay
        // requests that were already handled.
        if (savedInstanceState == null) {
            deepLink.value = intent?.dataString
            orderLink.value = intent?.getStringExtra("vender_document")
            // The safe call yields a nullable Boolean, and comparing with true turns a missing
            // intent into false.
            notificationInbox.value = intent?.getBooleanExtra("quameria_open_notifications", false) == true
            notificationEvent.value = intent?.getStringExtra("quameria_notification_id")
            inventoryItem.value = intent?.getStringExtra("quameria_item_id")
        }
        val app = application as BusinessStarterApplication
        setContent {
            BusinessStarterTheme {
                // The factory is used only when no view model exists yet, so the repository and
                // stores are bound once and the view model survives recreation.
                val vm: BusinessStarterViewModel = viewModel(
                    factory = BusinessStarterViewModel.factory(
                        app.container.repository,
                        app.container.accountStore,
                        app.container.foodPendingStore,
                    ),
                )
                val link by deepLink.collectAsStateWithLifecycle()
                // The effect is keyed on the link, and resetting it to null lets an identical link
                // that arrives later trigger it again.
                LaunchedEffect(link) {
                    link?.let {
                        vm.handleDeepLink(it)
                        deepLink.value = null
                    }
                }
                BusinessStarterRoot(
                    vm = vm,
                    notificationOrder = orderLink.collectAsStateWithLifecycle().value,
                    onNotificationOpened = { orderLink.value = null },
                    notificationInbox = notificationInbox.collectAsStateWithLifecycle().value,
                    onNotificationInboxOpened = { notificationInbox.value = false },
                    notificationEvent = notificationEvent.collectAsStateWithLifecycle().value,
                    onNotificationEventConsumed = { notificationEvent.value = null },
                    notificationItem = inventoryItem.collectAsStateWithLifecycle().value,
                    onNotificationItemConsumed = { inventoryItem.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of the activity's intent return this
        // newest one.
        setIntent(intent)
        // Every field is overwritten, so an extra missing from this intent clears any unconsumed
        // request left by the previous one.
        deepLink.value = intent.dataString
        orderLink.value = intent.getStringExtra("vender_document")
        notificationInbox.value = intent.getBooleanExtra("quameria_open_notifications", false)
        notificationEvent.value = intent.getStringExtra("quameria_notification_id")
        inventoryItem.value = intent.getStringExtra("quameria_item_id")
    }
}
