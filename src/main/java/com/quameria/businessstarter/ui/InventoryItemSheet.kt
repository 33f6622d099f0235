/*
 * Shows one inventory item's detail and the sheets that open from it, all backed by
 * `inventoryRead` calls on the same `FoodController`. `InventoryItemSheet` loads the "item" read
 * and renders it in a modal. From there it opens a product or catalog editor, the ledger or
 * upgrade sheet, or a movement's detail. `InventoryLedgerSheet` pages and filters "ledger" reads
 * and exports them. Its rows are drawn by `InventoryLedgerRow`, and tapping a row opens
 * `InventoryMovementSheet`, which reads that movement by id. Each composable keeps its own
 * remembered state, and integer counters bumped on demand force the read effects to run again.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NavigateBefore
import androidx.compose.material.icons.outlined.NavigateNext
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.area
import java.math.BigDecimal
import org.json.JSONObject

@Composable
fun InventoryItemSheet(
    id: String,
    state: FoodState,
    snapshot: AppSnapshot,
    controller: FoodController,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onPlan: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only this value is keyed to `id`, so switching items drops the loaded detail while error,
    // editing and the other flags keep their values.
    var data by remember(id) { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the load effect; retry, cost saves and editor closes all use it
    // to reload.
    var revision by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    var ledger by remember { mutableStateOf(false) }
    var upgrade by remember { mutableStateOf(false) }
    var movement by remember { mutableStateOf<JSONObject?>(null) }
    // Data is not cleared before reloading, so the previous detail stays on screen until the new
    // read succeeds.
    LaunchedEffect(id, revision) {
        error = null
        inventoryRead(controller, "item", mapOf("id" to id))
            .onSuccess { data = it }
            .onFailure { error = it.message }
    }
    val item = data?.optJSONObject("item")
    val totals = data?.optJSONObject("totals")
    // The item is looked up both in the food context products and in the snapshot catalog; either
    // match enables editing.
    val food = state.context?.products?.firstOrNull { it.id == id }
    val local = snapshot.items.firstOrNull { it.id == id }
    // Editing needs write access plus a match in either source. The ledger action opens the full
    // ledger only when the response's premium flag is true, otherwise the upgrade sheet.
    InventoryModal("Detalle del artículo", onDismiss, footer = {
        InventoryDetailActions(
            snapshot.inventoryAccess.write && (food != null || local != null),
            data != null,
            { editing = true }
        ) { if (data?.optBoolean("premium") == true) ledger = true else upgrade = true }
    }) {
        // The progress bar shows only while neither a response nor an error has arrived.
        if (data == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton({ revision++ }) { Text("Reintentar") }
        }
        // Content is drawn only when the response has both item and totals objects.
        if (item != null && totals != null) InventoryDetailContent(
            item,
            totals,
            (food?.photoPath.orEmpty().ifBlank { local?.details?.photoPath.orEmpty() }),
            food?.category?.ifBlank { null } ?: item.optString("category"),
            local?.details.let {
                // A locally confirmed minimum is stored as thousandths: 2500 becomes
                // `BigDecimal.valueOf(2500, 3)` = 2.500, which is formatted and followed by the
                // unit name.
                if (it?.minimumConfirmed == true) "${stockNumber(
                    BigDecimal.valueOf(
                        it.minimumMicro,
                        3
                    ).toPlainString()
                )} ${item.optString("unit_name")}"
                else data?.optString("minimumLabel")?.takeIf {
                    // Otherwise the server label is used unless it is blank, starts with "Sin
                    // mínimo" or is the literal text null; any of these falls back to "Sin
                    // configurar".
                    it.isNotBlank() && !it.startsWith(
                        "Sin mínimo"
                    ) && it != "null"
                } ?: "Sin configurar"
            },
            data?.let { rows(it, "stock_by_warehouse") }.orEmpty(),
            data?.optJSONObject("lastPurchase"),
            data?.optJSONObject("recent_movements")?.let { rows(it, "rows") }.orEmpty()
                .take(10),
            { movement = it })
    }
    // A food product goes to `FoodProductEditor` when the food context exists, flagged true for
    // INGREDIENT or PREPARATION natures. Otherwise a catalog match goes to `CatalogEditor`, whose
    // first callback only closes while the second also reloads.
    if (editing) {
        if (food != null && state.context != null) FoodProductEditor(
            state.context,
            food,
            food.nature in setOf("INGREDIENT", "PREPARATION"),
            onSubmit,
            onInventory,
            onCostSaved = { revision++ },
            foodState = state,
            onRefresh = controller::refresh,
            onDismiss = { editing = false; revision++ })
        else if (local != null) CatalogEditor(
            local,
            local.area(),
            snapshot,
            onInventory,
            { editing = false },
            { editing = false; revision++ })
    }
    // The unit name is empty until the item has loaded.
    if (ledger) InventoryLedgerSheet(
        id,
        item?.optString("unit_name") ?: "", controller
    ) { ledger = false }
    if (upgrade) InventoryUpgradeSheet(
        "Kardex completo", { upgrade = false }, onPlan
    )
    movement?.let { row ->
        InventoryMovementSheet(row, controller) { movement = null }
    }
}

@Composable
fun InventoryLedgerRow(r: JSONObject, unit: String, onClick: () -> Unit) {
    // An unparseable, zero or negative quantity counts as outgoing. For example, "5" shows green
    // with a plus sign, while "-3" shows orange and gets no added prefix.
    val quantity = r.optString("quantity").toBigDecimalOrNull()
    val incoming = quantity != null && quantity.signum() > 0
    Surface(onClick = onClick, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CashBadge(
                if (incoming) Icons.Outlined.SouthWest else Icons.Outlined.NorthEast,
                if (incoming) VGreen else VOrange
            )
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // The " · Web" suffix is removed from the movement label when present.
                Text(movementLabel(r.optString("movement_type")).removeSuffix(" · Web"), fontWeight = FontWeight.SemiBold)
                Text(cashTime(r.optLong("effective_at")), style = MaterialTheme.typography.labelSmall)
                // Falls back to the plain number when there is no reference number.
                Text(r.optString("reference_number").ifBlank { r.optString("number") }, style = MaterialTheme.typography.labelSmall)
            }
            Text((if (incoming) "+" else "") + stockNumber(r.optString("quantity")) + " $unit", color = if (incoming) VGreen else VOrange, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun InventoryMovementSheet(row: JSONObject, controller: FoodController, onDismiss: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the row id, so the detail is read once per movement shown.
    LaunchedEffect(row.optString("id")) {
        inventoryRead(controller, "movement", mapOf("id" to row.optString("id")))
            .onSuccess { data = it }
            .onFailure { error = it.message }
    }
    VSheet("Detalle del movimiento", onDismiss) {
        if (data == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        data?.let { d ->
            val doc = d.optJSONObject("document") ?: row
            Text(movementLabel(doc.optString("movement_type")).removeSuffix(" · Web"), fontWeight = FontWeight.Bold)
            InfoRow("Fecha", cashTime(doc.optLong("effective_at")))
            InfoRow("Documento", doc.optString("reference_number").ifBlank { doc.optString("number") })
            InfoRow("Bodega", d.optJSONObject("warehouse")?.optString("name").orEmpty())
            InfoRow("Cantidad", stockNumber(doc.optString("quantity")))
            InfoRow("Saldo posterior", stockNumber(doc.optString("after_quantity")))
            // Unit cost appears only when the document carries that key.
            if (doc.has("unit_cost")) InfoRow("Costo unitario", stockMoney(doc.optString("unit_cost")))
            doc.optString("notes").takeIf { it.isNotBlank() }?.let { Text(it) }
        }
    }
}

@Composable
fun InventoryLedgerSheet(id: String, unit: String, controller: FoodController, onDismiss: () -> Unit) {
    // From, to and type are draft inputs; they take effect only when Filtrar copies them into
    // `filters`.
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("") }
    var filters by remember { mutableStateOf(mapOf("item_id" to id)) }
    var page by remember { mutableIntStateOf(1) }
    var retry by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var exporting by remember { mutableStateOf(false) }
    var format by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Re-runs on any filter, page or retry change. It clears data first, so the previous page's
    // rows and page count are not shown during the read.
    LaunchedEffect(filters, page, retry) {
        loading = true
        error = null
        data = null
        // Map `+` adds the page number as a string, overriding any earlier page key.
        inventoryRead(controller, "ledger", filters + ("page" to page.toString()))
            .onSuccess { data = it }
            .onFailure { error = it.message }
        loading = false
    }
    // Export starts when a format is chosen. Resetting it to empty afterwards lets the same format
    // trigger again, and the blank guard makes that reset run do nothing. Share failures land in
    // `error` too.
    LaunchedEffect(format) {
        if (format.isBlank()) return@LaunchedEffect
        exporting = true
        inventoryRead(controller, "export", filters + ("format" to format))
            .onSuccess { runCatching { shareFinanceReport(context, it) }.onFailure { error = it.message } }
            .onFailure { error = it.message }
        exporting = false
        format = ""
    }
    InventoryModal("Kardex completo", onDismiss, footer = {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Previous is disabled on page 1 and while loading.
            TextButton({ page -= 1 }, enabled = page > 1 && !loading) { VIcon(Icons.Outlined.NavigateBefore, "Anterior") }
            Text("Página $page")
            // Next is enabled only below the response's page count. While data is null, the count
            // reads as 0, so it stays disabled.
            TextButton({ page += 1 }, enabled = page < (data?.optInt("pages") ?: 0) && !loading) { VIcon(Icons.Outlined.NavigateNext, "Siguiente") }
        }
    }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DateInput("Desde", from, { from = it }, Modifier.weight(1f))
            DateInput("Hasta", to, { to = it }, Modifier.weight(1f))
        }
        FinanceChoice("Tipo", type, listOf("" to "Todos", "PURCHASE_RECEIPT" to "Compras", "SALE_ISSUE" to "Ventas", "TRANSFER_SHIP" to "Traslados enviados", "TRANSFER_RECEIPT" to "Traslados recibidos", "REVERSAL" to "Reversiones", "COUNT_ADJUSTMENT" to "Conteos"), { type = it })
        // Filtrar returns to page 1 and sends the chosen type under the status key. The retry bump
        // forces a new read even when the rebuilt filters and page equal the old ones, which alone
        // would not restart the effect.
        Button({ page = 1; filters = mapOf("item_id" to id, "from" to from, "to" to to, "status" to type); retry++ }, Modifier.fillMaxWidth(), enabled = !loading) { Text("Filtrar") }
        Row {
            TextButton({ format = "xlsx" }, enabled = !exporting) { VIcon(Icons.Outlined.TableChart, "Excel"); Text("Excel") }
            TextButton({ format = "pdf" }, enabled = !exporting) { VIcon(Icons.Outlined.PictureAsPdf, "PDF"); Text("PDF") }
        }
        if (loading || exporting) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        data?.let { rows(it, "rows") }?.forEach { r ->
            InventoryLedgerRow(r, unit) { selected = r }
        }
        // The empty message appears only after a response arrives with no rows.
        if (data != null && rows(data!!, "rows").isEmpty()) Text("No hay movimientos con estos filtros.")
    }
    // A tapped ledger row opens its movement detail on top of the ledger.
    selected?.let { row -> InventoryMovementSheet(row, controller) { selected = null } }
}
