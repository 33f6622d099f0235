/*
 * Runs a counting form over the JSON inventory context held in FoodState. Items, warehouses,
 * assigned counts and closed counts are re-read as object rows on every composition, so the form
 * always follows the context the controller last loaded. A save first validates locally, then
 * builds the count body with the ledger sequence of the chosen item and location, and hands it to
 * onSubmit. Success clears the inputs and refreshes; it also closes the modal when the count came
 * from a schedule. With two or more closed counts, a sales-window dialog can be opened, fed by
 * controller.previewWindow.
 */
package com.quameria.businessstarter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.food.FoodQuantity
import com.quameria.businessstarter.food.FoodState
import org.json.JSONObject

/**
 * Physical counts: one item counted in one location ("food.count", against the ledger sequence the
 * count was read at), the closed counts, and the sales window between two counts. An assigned count
 * ([scheduleId]) comes from count-assignments and opens on its own item.
 */
@Composable
fun MobileInventoryCounts(
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    assignmentId: String?,
    onDone: () -> Unit,
    controller: FoodController,
    scheduleId: String?,
    modal: Boolean,
) {
    val context = state.inventoryContext
    val items = objectRows(context, "items")
    val warehouses = objectRows(context, "warehouses")
    var itemId by rememberSaveable { mutableStateOf("") }
    // The default location is the first warehouse, but only from the context present at first
    // composition. If that context was still null, the location starts blank, and the user or an
    // assignment has to set it.
    var warehouseId by rememberSaveable { mutableStateOf(warehouses.firstOrNull()?.optString("id").orEmpty()) }
    var counted by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    var window by rememberSaveable { mutableStateOf(false) }
    // busy and error are not saveable. After recreation they start over as idle with no error,
    // while the typed fields survive.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The context read at sign-in may predate the items and the assignment: a current one is read on opening.
    LaunchedEffect(Unit) { onRefresh() }
    // The assignment names the item and location to count, chosen once the context carries it; without one the user picks them.
    LaunchedEffect(scheduleId ?: assignmentId, context) {
        // scheduleId takes precedence over assignmentId. With neither, there is nothing to
        // preselect and the effect stops here.
        val id = scheduleId ?: assignmentId ?: return@LaunchedEffect
        // An id missing from the current context leaves the selection untouched. The effect reruns
        // whenever the context changes, so a later refresh can still apply it. Each matching rerun
        // overwrites a manual pick. The warehouse keeps its current value when the assignment has
        // none.
        objectRows(context, "assignedCounts").firstOrNull { it.optString("id") == id }?.let {
            itemId = it.optString("itemId"); warehouseId = it.optString("warehouseId", warehouseId)
        }
    }
    // Items may carry their key as itemId or id, with itemId preferred. The dropdown and the
    // closed-count names use the same rule, so a selection always resolves to the same row.
    val item = items.firstOrNull { it.optString("itemId", it.optString("id")) == itemId }
    MobileInventoryModal(if (scheduleId != null) "Conteo asignado" else "Conteos", onDone, busy, footer = {
        InventorySaveFooter("Registrar conteo", busy, error) {
            // A null result from parseQuantityMicro counts as unreadable input, and negative
            // values are refused. Zero passes and is sent as a real count.
            val quantity = parseQuantityMicro(counted)
            when {
                item == null || warehouseId.isBlank() -> error = "Elige el artículo y la ubicación contada."
                quantity == null || quantity < 0 -> error = "Escribe la cantidad contada."
                else -> {
                    busy = true; error = null
                    // The quantity is sent as the decimal of the trimmed text, not as the parsed
                    // value. expectedLedgerSequence comes from the item's balance row for the
                    // chosen warehouse. With no such row it is sent as 0.
                    val body = JSONObject().put("itemId", itemId).put("warehouseId", warehouseId)
                        .put("quantity", FoodQuantity.decimal(counted.trim())).put("reason", reason)
                        .put("expectedLedgerSequence", objectRows(item, "balances").firstOrNull { it.optString("warehouseId") == warehouseId }?.optLong("expectedLedgerSequence") ?: 0L)
                    // busy is cleared on either outcome. Only a scheduled count shown as a modal
                    // closes itself on success. A count preselected through assignmentId alone
                    // stays open, with the item still chosen.
                    onSubmit("food.count", body) { result ->
                        busy = false
                        result.onSuccess { counted = ""; reason = ""; onRefresh(); if (modal && scheduleId != null) onDone() }
                            .onFailure { error = it.message }
                    }
                }
            }
        }
    }) {
        // A null context still draws the whole form, with empty lists, under this notice.
        if (context == null) Text("Cargando el inventario…")
        InventoryNote("El conteo registra la diferencia contra la existencia de la ubicación. Si el inventario cambió desde tu consulta, actualiza y vuelve a contar.")
        SimpleDropdown("Artículo", itemId, items.map { it.optString("itemId", it.optString("id")) }, { id ->
            items.firstOrNull { it.optString("itemId", it.optString("id")) == id }?.optString("name") ?: "Selecciona"
        }) { itemId = it }
        SimpleDropdown("Ubicación", warehouseId, warehouses.map { it.optString("id") }, { id ->
            warehouses.firstOrNull { it.optString("id") == id }?.optString("name") ?: "Selecciona"
        }) { warehouseId = it }
        LabeledTextField("Cantidad contada", counted) { counted = it }
        LabeledTextField("Observación", reason) { reason = it }
        SectionTitle("Conteos cerrados")
        val counts = objectRows(context, "counts")
        if (counts.isEmpty()) Text("Todavía no hay conteos.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Closed counts are listed in reverse of the context's order. A count whose item is not
        // found falls back to showing its own id.
        counts.asReversed().forEach { count ->
            val name = items.firstOrNull { it.optString("itemId", it.optString("id")) == count.optString("itemId") }?.optString("name").orEmpty()
            InfoRow(name.ifBlank { count.optString("id") }, stockNumber(count.optString("quantity")))
        }
        // A window needs two counts to lie between, so the button appears only from two onwards.
        if (counts.size >= 2) OutlinedButton({ window = true }) { Text("Ventas entre conteos", fontWeight = FontWeight.SemiBold) }
    }
    // The dialog shares onSubmit and onRefresh and closes by resetting window. window is saveable,
    // so an open dialog reopens after recreation.
    if (window) MobileInventoryWindow(state, onSubmit, controller::previewWindow, onRefresh) { window = false }
}
