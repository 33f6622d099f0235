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
