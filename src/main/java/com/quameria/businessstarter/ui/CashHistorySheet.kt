/*
 * Shows a paged, filterable history of cash movements in a modal and loads each page through the
 * controller's callback-based read. The date, type and reason inputs are drafts and only take
 * effect when "Aplicar filtros" copies them into the filter map. Any change to the filter map, the
 * page or the retry counter restarts the load effect. Tapping a listed movement opens a detail
 * view over the sheet.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

@Composable
fun CashHistorySheet(context: JSONObject, controller: FinanceController, box: String?, onDismiss: () -> Unit) {
    var dateFrom by remember { mutableStateOf("") }; var dateTo by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("ALL") }; var reason by remember { mutableStateOf("ALL") }
    // Until filters are applied, only the box key is sent, with a null box becoming an empty
    // string.
    var filters by remember { mutableStateOf(mapOf("box" to (box.orEmpty()))) }; var page by remember { mutableIntStateOf(1) }
    var retry by remember { mutableIntStateOf(0) }; var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }; var loading by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    // A key change cancels the running load, and the suspended read is cancelled with it.
    LaunchedEffect(filters, page, retry) {
        loading = true; error = null; data = null
        // The page number is added as a string to a copy of the filter map, so the map in state
        // never holds a page.
        val result = suspendCancellableCoroutine<Result<JSONObject>> { continuation -> controller.readMovements(filters + ("page" to page.toString()), CashHistorySheetCallback(continuation)) }
        result.onSuccess { data = it }.onFailure { error = it.message }
        loading = false
    }
    InventoryModal("Historial de movimientos", onDismiss, footer = {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { TextButton(onClick = { page -= 1 }, enabled = !loading && page > 1) { Text("Anterior") }; Text("Página $page"); TextButton(onClick = { page += 1 }, enabled = !loading && data?.optBoolean("hasMore") == true) { Text("Siguiente") } }
    }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DateInput("Desde", dateFrom, { dateFrom = it }, Modifier.weight(1f)); DateInput("Hasta", dateTo, { dateTo = it }, Modifier.weight(1f)) }
        FinanceChoice("Tipo", type, listOf("ALL" to "Todos", "IN" to "Entradas", "OUT" to "Salidas", "REVERSAL" to "Reversiones"), { type = it })
        // distinctBy keeps the first entry for each key, so a category from the context rows that
        // matches a fixed key (for example "SALES") never replaces the fixed label.
        val reasons = (listOf("ALL" to "Todos", "CAPITAL" to "Aportes", "TRANSFER" to "Transferencias", "FUNDS" to "Fondos", "SALES" to "Ventas", "PURCHASES" to "Compras") + rows(context, "movements").map { it.optString("category") to it.optString("categoryName") }.filter { it.first.isNotBlank() && it.second.isNotBlank() }).distinctBy { it.first }
        FinanceChoice("Motivo", reason, reasons, { reason = it })
        // retry is bumped so the load runs again even when the rebuilt map equals the current one
        // and page is already 1.
        Button(onClick = { page = 1; filters = mapOf("box" to box.orEmpty(), "from" to dateFrom, "to" to dateTo, "type" to type, "reason" to reason); retry += 1 }, Modifier.fillMaxWidth(), enabled = !loading) { Text("Aplicar filtros") }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth()); error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton(onClick = { retry += 1 }) { Text("Reintentar") } }
        data?.let { json -> if (rows(json, "rows").isEmpty()) Text("Sin movimientos para estos filtros."); rows(json, "rows").forEach { movement -> CashMovement(movement, context) { detail = movement } } }
    }
    detail?.let { movement -> CashMovementDetail(movement, context) { detail = null } }
}
