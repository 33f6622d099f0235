package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodPlace
import org.json.JSONArray
import org.json.JSONObject

// Builds the food profile from the screen state and submits it.
private fun saveProfile(
    ctx: FoodContext, onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    quick: MutableState<Boolean>, kitchen: MutableState<Boolean>, batch: MutableState<Boolean>,
    sector: MutableState<String>, freePoint: MutableState<String>, freeSecondWarehouse: MutableState<String>,
) {
    busy.value = true; error.value = null
    // No selected mode gives an empty array, not a missing field.
    val modes = JSONArray().also {
        if (quick.value) it.put("QUICK_SALE")
        if (kitchen.value) it.put("KITCHEN")
        if (batch.value) it.put("BATCH")
    }
    val profile = JSONObject().put("sector", sector.value).put("operationModes", modes)
    // In manual fallback the free point of sale and its warehouses are sent explicitly.
    if (ctx.manualFallback) {
        val warehouseIds = JSONArray()
        // The chosen point's own warehouse always goes first; if no point matches freePoint, only
        // the optional second warehouse is sent.
        ctx.pointsOfSale.firstOrNull { it.id == freePoint.value }?.warehouseId?.let { warehouseIds.put(it) }
        if (freeSecondWarehouse.value.isNotBlank()) warehouseIds.put(freeSecondWarehouse.value)
        profile.put("freePointOfSaleId", freePoint.value).put("freeWarehouseIds", warehouseIds)
    }
    onSubmit("food.profile.set", profile) { result ->
        busy.value = false
        result.onFailure { error.value = it.message }
    }
}

@Composable
private fun FoodPosEditor(
    ctx: FoodContext, pos: FoodPlace?, onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val name = rememberSaveable { mutableStateOf(pos?.name.orEmpty()) }
    // Defaults to the first warehouse, or blank when there are none, which blocks saving below.
    val warehouse = rememberSaveable { mutableStateOf(pos?.warehouseId ?: ctx.warehouses.firstOrNull()?.id.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    InventoryModal(
        title = if (pos == null) "Nuevo punto de venta" else "Editar punto de venta",
        onDismiss = onDismiss, saving = busy.value,
        footer = {
            InventorySaveFooter("Guardar punto de venta", busy.value, error.value, {
                // Checked before busy is set, so a rejected save leaves the button usable.
                if (name.value.isBlank() || warehouse.value.isBlank()) {
                    error.value = "Escribe el nombre y selecciona una bodega."
                    return@InventorySaveFooter
                }
                busy.value = true
                val body = JSONObject().put("name", name.value).put("warehouseId", warehouse.value)
                // Only an edit sends id and the version the editor was opened with; a new point is
                // sent without either.
                if (pos != null) body.put("id", pos.id).put("expectedVersion", pos.version)
                onSubmit("food.pos.save", body) { result ->
                    busy.value = false
                    // The modal closes only on success; on failure it stays open with the message.
                    result.onSuccess { onDismiss() }.onFailure { error.value = it.message }
                }
            })
        },
    ) {
        posEditorFields(name, ctx, warehouse, this)
    }
}
