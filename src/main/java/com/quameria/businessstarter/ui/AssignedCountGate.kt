/*
 * Polls the inventory service for a count assigned to the current identity and, once one appears,
 * shows the inventory counts screen modally for it. A coroutine keyed on identity and lifecycle
 * runs only while the screen is resumed and checks every fifteen seconds. Polling is allowed only
 * when the caller's safe flag holds, no action is pending, nothing is submitting and the window
 * has focus. The first assigned row's id becomes the opened state, which both pauses polling and
 * renders the modal; finishing clears it, refreshes the controller and calls onDone.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.food.FoodState
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
internal fun AssignedCountGate(
    identity: String,
    safe: Boolean,
    state: FoodState,
    controller: FoodController,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onDone: () -> Unit
) {
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current
    // Lets the long-running loop read the current gate value without restarting the effect on
    // every recomposition.
    val latestSafe by rememberUpdatedState(
        safe && state.pending == null && !state.submitting
    )
    // Keyed on identity, so a new identity starts with nothing opened.
    var opened by remember(identity) { mutableStateOf<String?>(null) }
    LaunchedEffect(identity, lifecycle) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Poll for an assigned count every 15 seconds while the screen is resumed and focused.
            while (true) {
                if (identity.isNotBlank() && opened == null && latestSafe && view.hasWindowFocus()) {
                    inventoryRead(
                        controller,
                        "count-assignments",
                        emptyMap()
                    ).onSuccess { json ->
                        if (latestSafe && view.hasWindowFocus()) {
                            // An empty assignedCounts list yields null, which leaves the gate
                            // closed.
                            opened = objectRows(json, "assignedCounts")
                                .firstOrNull()
                                ?.optString("id")
                        }
                    }
                }
                // Outside the check, so skipped or failed polls still wait the full interval.
                delay(15_000)
            }
        }
    }
    opened?.let { assignmentId ->
        MobileInventoryCounts(
            state = state,
            onSubmit = onSubmit,
            onRefresh = controller::refresh,
            assignmentId = null,
            onDone = { opened = null; controller.refresh(); onDone() },
            controller = controller,
            scheduleId = assignmentId,
            modal = true
        )
    }
}
