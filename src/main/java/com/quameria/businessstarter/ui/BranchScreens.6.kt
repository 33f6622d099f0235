package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.MobileBranch

@Composable
fun BranchManagementScreen(
    state: BranchUiState,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onSelect: (String) -> Unit,
    onArchive: (String, (Result<Unit>) -> Unit) -> Unit
) {
    // Plain remember, not rememberSaveable: the pending target and error are lost on configuration
    // change.
    val deleteTargetDelegate = remember { mutableStateOf<MobileBranch?>(null) }
    val deleteErrorDelegate = remember { mutableStateOf<String?>(null) }
    Page(
        "Sucursales",
        "Lista ordenada por updatedAt descendente",
        { PrimaryButton("+ Sucursal", onCreate, "branch-manage-add", Mode.Primary) },
        onBack
    ) {
        deleteErrorDelegate.value = null
    }
}

// Marks the branch as pending deletion and clears any previous error.
private fun confirmDeleteBranch(branch: MobileBranch, deleteTargetDelegate: MutableState<MobileBranch?>, deleteErrorDelegate: MutableState<String?>) {
    deleteTargetDelegate.value = branch
    deleteErrorDelegate.value = null
}

private fun archiveBranchIfIdle(state: BranchUiState, onArchive: (String, (Result<Unit>) -> Unit) -> Unit, branch: MobileBranch, deleteTargetDelegate: MutableState<MobileBranch?>, deleteErrorDelegate: MutableState<String?>) {
    // Archiving runs only while no submission is in flight; a tap during one is dropped without
    // any message.
    if (!state.submitting) {
        onArchive(branch.id) { result ->
            result
                .onSuccess {
                    // On success both the pending target and the error are cleared together.
                    deleteTargetDelegate.value = null
                    deleteErrorDelegate.value = null
                }
                .onFailure {
                    // On failure the target stays set, so the same branch can be retried. An
                    // exception without a message falls back to fixed text.
                    deleteErrorDelegate.value = it.message ?: "No se pudo validar la sucursal."
                }
        }
    }
}

@Composable
fun BranchCreateScreen(
    state: BranchUiState,
    businessName: String,
    fiscalLabel: String,
    onBack: () -> Unit,
    onCapacity: () -> Unit,
    onCreate: (String, String, (Result<Unit>) -> Unit) -> Unit
) {
    // rememberSaveable keeps the typed name, address and error across configuration changes and
    // activity recreation.
    val nameDelegate = rememberSaveable { mutableStateOf("") }
    val addressDelegate = rememberSaveable { mutableStateOf("") }
    val errorDelegate = rememberSaveable { mutableStateOf("") }
    var name by nameDelegate
    var address by addressDelegate
    var error by errorDelegate
    // A null context or no "BRANCH" entry leaves capacity null, and the panel is not shown.
    val capacity = state.context?.organizationCapacity?.get("BRANCH")
    Page("Nueva sucursal", "Mismo negocio, operación local independiente", onBack = onBack) {
        capacity?.let { limit ->
            Panel {
                Eyebrow("Capacidad local")
                KeyValue("Límite total", limit.limit.toString())
                KeyValue("En uso", limit.used.toString())
                KeyValue("Disponibles", limit.remaining.toString())
                KeyValue("Límite excedido", if (limit.exceeded) "Sí" else "No")
            }
        }
        Body("Negocio heredado", businessName)
        Body("Datos fiscales heredados", fiscalLabel)
        Field("Nombre operativo de la sucursal", name, { name = it }, "branch-create-name")
        Field("Dirección / referencia opcional", address, { address = it }, "branch-create-address")
        // When canCreate is false, the submit button is replaced by the upgrade path.
        if (state.canCreate) {
            PrimaryButton(
                "Crear sucursal",
                { onCreate(name, address) { result -> error = result.exceptionOrNull()?.message.orCreateError() } },
                "branch-create-submit",
                Mode.Primary,
                enabled = name.trim().isNotEmpty() && !state.submitting
            )
        } else {
            PrimaryButton("Mejorar plan para crear otra sucursal", onCapacity, "branch-create-capacity", Mode.Primary)
        }
        SuccessBanner(state.successMessage)
        ErrorBanner(error)
    }
}

private fun String?.orCreateError(): String = this ?: "No se pudo crear la sucursal."
