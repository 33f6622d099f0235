package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.inventory.InventoryAction

@Composable
fun FoodItemHistory(
    product: FoodProduct,
    snapshot: AppSnapshot,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered so the busy and error values survive recomposition. They reset only when this
    // composable leaves composition.
    val busyDelegate = remember { mutableStateOf(false) }
    val errorDelegate = remember { mutableStateOf<String?>(null) }
    // Only this product's movements, newest first. Recomputed on every recomposition from the
    // current snapshot, so new movements appear without extra state.
    val rows = snapshot.inventoryMovements.filter { it.itemId == product.id }
        .sortedByDescending { it.createdAt }

    InventoryModal(
        "Historial · ${product.name}",
        onDismiss,
        FoodItemHistoryLambda1(busyDelegate)
    ) {
        FoodItemHistoryLambda8(rows, snapshot, product, errorDelegate, onInventory, busyDelegate)
    }
}

/**
 * Reading the value during composition subscribes the caller, so setting it recomposes the modal.
 */
private fun FoodItemHistoryLambda1(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

private fun FoodItemHistoryLambda2(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

private fun FoodItemHistoryLambda4(errorDelegate: MutableState<String?>): String? = errorDelegate.value

private fun FoodItemHistoryLambda5(errorDelegate: MutableState<String?>, value: String?) {
    errorDelegate.value = value
}

// Body of the counter editor's modal: the counter name and the warehouse sales are taken from.
@Composable
private fun ColumnScope.FoodPosEditorLambda13(
    nameDelegate: MutableState<String>,
    context: FoodContext,
    warehouseDelegate: MutableState<String>
) {
    LabeledTextField(
        "Nombre del mostrador",
        FoodPosEditorLambda1(nameDelegate),
        { nameDelegate.value = it })

    // Options are warehouse ids. An id missing from the context gets an empty label instead of
    // failing, and the closed field shows only the code.
    SimpleDropdown(
        "Bodega de salida",
        FoodPosEditorLambda4(warehouseDelegate),
        context.warehouses.map { it.id },
        optionLabel = { id ->
            context.warehouses.firstOrNull { it.id == id }?.let { "${it.code} · ${it.name}" }
                .orEmpty()
        },
        onValueChange = { warehouseDelegate.value = it },
        selectedLabel = { id ->
            context.warehouses.firstOrNull { it.id == id }?.code.orEmpty()
        }
    )
    Text(
        "Las ventas utilizarán esta ubicación. No se toman unidades de otra bodega sin un movimiento autorizado."
    )
}
