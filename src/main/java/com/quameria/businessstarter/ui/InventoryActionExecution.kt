/*
 * Turns one inventory action into the matching repository call, refreshes the view model's shared
 * state and reports the outcome through the complete callback. The run method dispatches on the
 * action type, and each branch yields the affected item's id or null. It then reloads the snapshot
 * and dashboard report and writes them into the model's state with the pending flags cleared. Any
 * failure except coroutine cancellation also clears those flags and reaches the callback as a
 * failed Result.
 */
package com.quameria.businessstarter.ui

import android.database.sqlite.SQLiteConstraintException

import com.quameria.businessstarter.inventory.InventoryAction

import java.util.concurrent.CancellationException

/** Runs one inventory action against the repository, refreshes the state and reports the affected item id. */
internal class InventoryActionExecution(
    private val action: InventoryAction,
    private val model: BusinessStarterViewModel,
    private val org: String,
    private val complete: (Result<String?>) -> Unit,
) {
    suspend fun run() {
        try {
            // Create, Bundle and LookupBarcode take their id from the repository's return value.
            // The other branches echo the id they were given, or give null where no single item id
            // is reported.
            val savedId: String? = when (action) {
                is InventoryAction.Create -> model.repository.createCatalog(action.draft)
                is InventoryAction.Edit -> {
                    model.repository.editCatalog(action.id, action.draft)
                    action.id
                }

                is InventoryAction.Recipe -> {
                    model.repository.saveRecipe(action.id, action.components, action.expectedRevision)
                    action.id
                }

                is InventoryAction.Bundle -> model.repository.createBundle(action.draft)
                is InventoryAction.Transform -> {
                    model.repository.transform(action.input)
                    action.input.itemId
                }

                is InventoryAction.Purchase -> {
                    model.repository.createPurchase(action.input)
                    null
                }

                is InventoryAction.Incoming -> {
                    model.repository.planIncoming(action.input)
                    null
                }

                is InventoryAction.CancelIncoming -> {
                    model.repository.cancelIncoming(action.id)
                    null
                }

                is InventoryAction.Adjust -> {
                    model.repository.quickAdjustment(action.input)
                    action.input.itemId
                }

                is InventoryAction.Photo -> {
                    model.repository.attachInventoryPhoto(action.id, action.path, action.requestId)
                    action.id
                }

                is InventoryAction.Deactivate -> {
                    model.repository.deactivateItem(action.id, action.version, action.reason, action.requestId)
                    null
                }

                is InventoryAction.LoadItem -> {
                    model.repository.loadInventoryItem(action.id, action.page)
                    action.id
                }
                is InventoryAction.LookupBarcode -> model.repository.lookupInventoryBarcode(action.barcode)
                is InventoryAction.Retry -> {
                    model.repository.retryInventory(action.id)
                    null
                }
            }
            // This is reached only after the repository call has returned. A failure from here on
            // is still reported as a failure, even though the change itself already went through.
            val snap = model.repository.loadSnapshot()
            // The check fails when the reloaded snapshot belongs to a different organization than
            // the one this run was created with. The resulting IllegalStateException falls into
            // the catch below.
            check(snap.organization?.id == org) { "Cambió el espacio de trabajo. Volvé a abrir Inventario para consultar la operación." }
            // An existing report is reloaded over its same fromMillis to toExclusiveMillis span,
            // which keeps the chosen range. Without one, a default report is built from the new
            // snapshot.
            val current = model._state.value.dashboardReport
            val report = if (current != null) {
                model.repository.loadDashboard(current.fromMillis, current.toExclusiveMillis)
            } else {
                model.defaultReport(snap)
            }
            // The saved-request notice is shown only for actions other than LoadItem and
            // LookupBarcode, and only when the snapshot has inventory notices. For example, a
            // LookupBarcode still gets null even when notices exist.
            model._state.value = model._state.value.copy(
                snapshot = snap,
                dashboardReport = report,
                inventoryPending = false,
                serverOperationMessage = if (
                    action !is InventoryAction.LoadItem &&
                    action !is InventoryAction.LookupBarcode &&
                    snap.inventoryNotices.isNotEmpty()
                ) {
                    "Solicitud guardada. Revisa los pendientes de sincronización o aprobación en Inventarios."
                } else {
                    null
                },
                pendingInventoryAction = null,
            )
            complete(Result.success(savedId))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of reporting it as an
            // ordinary failure.
            if (t is CancellationException) throw t
            model._state.value = model._state.value.copy(
                inventoryPending = false,
                pendingInventoryAction = null,
            )
            // Constraint and arithmetic errors become IllegalArgumentException, with the original
            // kept as the cause. Every other throwable passes through unchanged.
            val useful =
                if (t is SQLiteConstraintException) IllegalArgumentException("Ese SKU o código del fabricante ya existe, o el cambio no respeta el historial. Buscá el artículo existente.", t)
                else if (t is ArithmeticException) IllegalArgumentException("El importe o cantidad excede la precisión admitida. Revisá los datos.", t)
                else t
            complete(Result.failure(useful))
        }
    }
}
