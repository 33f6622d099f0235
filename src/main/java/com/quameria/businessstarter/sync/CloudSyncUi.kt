/*
 * Shows cloud sync status in Compose UI: a dismissible alert dialog for problem states, and a
 * preparing screen that maps the status mode onto a bootstrap phase for MobileBootstrapScreen.
 */
package com.quameria.businessstarter.sync

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.quameria.businessstarter.ui.MobileBootstrapScreen
import com.quameria.businessstarter.ui.MobileBootstrapUiState

@Composable
fun CloudPulseBanner(status: CloudSyncStatus) {
    var dismissed by remember { mutableStateOf("") }
    // Only ERROR, REVIEW, LOCKED and OFFLINE produce a key. It joins mode, code and message, so
    // dismissing ERROR|E1|x keeps it hidden, but a later ERROR|E2|x differs and shows again.
    val key = if (status.mode in setOf("ERROR", "REVIEW", "LOCKED", "OFFLINE")) "${status.mode}|${status.code}|${status.message}" else ""
    // Forgetting the dismissal once the status leaves these modes lets a repeat of the same
    // problem reappear later.
    LaunchedEffect(key) { if (key.isEmpty()) dismissed = "" }
    if (key.isEmpty() || dismissed == key) return
    // The close action is rebuilt only when the key changes.
    val close = remember(key) { { dismissed = key } }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Entendido") } },
        title = { Text(if (status.mode == "OFFLINE") "Sin conexión" else "La operación necesita atención") },
        text = { Text(if (status.mode == "OFFLINE") "Puedes consultar la información guardada. Conéctate para confirmar nuevas operaciones." else status.message) },
    )
}

@Composable
fun CloudPreparingScreen(
    name: String,
    status: CloudSyncStatus,
    onLogout: () -> Unit,
    onRetry: () -> Unit = {},
) = MobileBootstrapScreen(
    business = name,
    status = MobileBootstrapUiState(
        active = true,
        phase = when (status.mode) {
            "SYNCING" -> "SYNCING_DATA"
            "ERROR", "OFFLINE", "REVIEW" -> "RETRYABLE_ERROR"
            "LOCKED", "VERIFY_IDENTITY", "REVIEW_ACCESS" -> "TERMINAL_ERROR"
            "SYNCED" -> "FINAL_CHECKS"
            else -> "CONNECTING"
        },
        message = status.message,
    ),
    onRetry = onRetry,
    onContinue = {},
    onLogout = onLogout,
)
