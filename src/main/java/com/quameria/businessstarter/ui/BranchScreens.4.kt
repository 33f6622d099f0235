package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.MobileBranch

@Composable
fun BranchManagementScreen(
    state: BranchUiState,
    onBack: () -> Unit, onCreate: () -> Unit,
    onCapacity: () -> Unit,
    onArchive: (String, (Result<Unit>) -> Unit) -> Unit
) {
    val deleteTarget = remember { mutableStateOf<MobileBranch?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val context = state.context
    Page("Sucursales", "Estructura operativa del negocio", null, onBack) { BranchManagementContent(context, state, onCreate, onCapacity, deleteTarget, deleteError) }
    // The dialog is shown exactly while deleteTarget is non-null.
    deleteTarget.value?.let { branch ->
        AlertDialog(onDismissRequest = { deleteTarget.value = null },
            icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            title = { Text("Eliminar ${branch.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Solo se archivará cuando no existan cajas abiertas, pedidos, liquidaciones, conteos, existencias o personal sin reasignar. Ningún comprobante histórico será eliminado.")
                    deleteError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                }
            },
            confirmButton = { Button({ confirmArchive(state, onArchive, branch, deleteTarget, deleteError) }, enabled = !state.submitting) { Text(if (state.submitting) "Validando..." else "Validar y archivar") } },
            dismissButton = { TextButton({ deleteTarget.value = null }) { Text("Cancelar") } })
    }
}

/**
 * Runs onArchive with the branch id. The callback updates local state from the Result, and the
 * confirm button stays disabled while state.submitting is true.
 */
private fun confirmArchive(state: BranchUiState, onArchive: (String, (Result<Unit>) -> Unit) -> Unit, branch: MobileBranch, deleteTarget: MutableState<MobileBranch?>, deleteError: MutableState<String?>) {
    onArchive(branch.id) { result ->
        result.onSuccess {
            // On success the branch is marked "archived" in the local context instead of reloading
            // it. Other branches are unchanged, and a null context stays null.
            state.context = state.context?.copy(
                branches = state.context?.branches?.map { item ->
                    if (item.id == branch.id) item.copy(branchStatus = "archived")
                    else item
                })
            // The dialog closes and the error clears only on success. A failure keeps the dialog
            // open with the error shown.
            deleteTarget.value = null
            deleteError.value = null
        }
            .onFailure {
                // Only 409, 422 and 423 show the server's own message, with a fixed fallback if it
                // has none. Every other failure shows the connection text.
                deleteError.value =
                    if (it is ApiHttpException && it.code in listOf(409, 422, 423)) it.message
                        ?: "La eliminación fue bloqueada."
                    else "No fue posible completar la operación. Verifica tu conexión e intenta nuevamente."
            }
    }
}
