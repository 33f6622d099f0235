/*
 * A Compose form for choosing two closed inventory counts from the same warehouse, fetching a
 * computed preview of the sales and margin between them, and confirming that preview.
 * MobileInventoryWindow reads counts, warehouses, past windows and the confirm permission from
 * state.inventoryContext. It builds one request body from the current selection, sending it first
 * through onPreview and then, with the preview's fingerprint, through onSubmit. Both callbacks
 * answer asynchronously and clear busy. Changing either count or the checkbox discards the held
 * preview, so the confirm button only ever acts on a preview of the current selection.
 * WindowFigures draws any window object, a fresh preview or a stored reconciliation, as a card.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.food.FoodState

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

@Composable
fun MobileInventoryWindow(
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onPreview: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = state.inventoryContext
    // Only counts with status CLOSED are offered. When the context is null every list is empty, so
    // the dropdowns have no options and the preview button stays disabled.
    val counts = context?.objectRows("counts").orEmpty()
        .filter { item -> item.optString("status") == "CLOSED" }
    val warehouses = context?.objectRows("warehouses").orEmpty()
    // The selection and reason use rememberSaveable and survive recreation. Review, busy and error
    // use plain remember, so after recreation the preview is gone and must be requested again.
    var opening by rememberSaveable { mutableStateOf("") }
    var closing by rememberSaveable { mutableStateOf("") }
    var physical by rememberSaveable { mutableStateOf(false) }
    var reason by rememberSaveable { mutableStateOf("") }
    var review by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Built anew from current state on every call, so it serves both as the outgoing request and
    // as the snapshot compared when a preview returns.
    fun body() = JSONObject()
        .put("openingCountId", opening)
        .put("closingCountId", closing)
        .put("physicalConfirmed", physical)

    fun reset() {
        review = null
        error = null
    }

    // Ids not among the closed counts, such as the initial empty selection, show the placeholder.
    // An unknown warehouse yields an empty name, giving text like "12 · ".
    fun label(id: String): String {
        val count = counts.firstOrNull { it.optString("id") == id } ?: return "Seleccionar conteo"
        val warehouse = warehouses.firstOrNull { candidate ->
            candidate.optString("id") == count.optString("warehouseId")
        }?.optString("name").orEmpty()
        return "${count.optString("number")} · $warehouse"
    }

    MobileInventoryModal("Ventas entre conteos", onDismiss, busy) {
        FoodMessage(
            "Margen del intervalo físico",
            "Vincula dos conteos consecutivos de la misma ubicación con sus ventas. Este análisis conserva el costo original de cada venta y no calcula utilidad por plato.",
            Icons.Outlined.FactCheck,
            Color(0xFFEAF2FF)
        )
        // getString requires every closed count to carry an id. Picking an opening count clears
        // the closing one because the closing options depend on the opening warehouse.
        SimpleDropdown("Conteo de apertura", opening, counts.map { it.getString("id") }, ::label) {
            opening = it
            closing = ""
            reset()
        }
        // Null until an opening count is chosen. optString never returns null, so the closing list
        // stays empty until then.
        val openingWarehouse = counts.firstOrNull { it.optString("id") == opening }
            ?.optString("warehouseId")
        SimpleDropdown("Conteo de cierre", closing, counts
            .filter { it.optString("id") != opening && it.optString("warehouseId") == openingWarehouse }
            .map { it.getString("id") }, ::label) { closing = it; reset() }
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = physical,
                onCheckedChange = { physical = it; reset() },
                enabled = !busy
            )
            Text(
                "Registré las preparaciones que quedan sin vender. No hubo consumo sin registrar durante las observaciones físicas de estos conteos.",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                busy = true
                error = null
                val frozen = body().toString()
                onPreview(JSONObject(frozen)) { outcome ->
                    busy = false
                    outcome.onSuccess {
                        // Only keep the preview if the selection is still the one that was sent.
                        if (body().toString() == frozen) review = it
                    }.onFailure { error = it.message }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && opening.isNotBlank() && closing.isNotBlank()
        ) { PreviewLabel() }
        review?.let { preview ->
            WindowFigures(preview)
            val coverage = preview.optJSONObject("coverage")
            // Only a READY_TO_CONFIRM preview gets the reason field and confirm button. Other
            // statuses show figures alone.
            if (coverage?.optString("status") == "READY_TO_CONFIRM") {
                LabeledTextField("Motivo o referencia de la revisión", reason) { value -> reason = value }
                Button(
                    onClick = {
                        busy = true
                        error = null
                        val payload = body()
                            .put("fingerprint", preview.getString("fingerprint"))
                            .put("reason", reason)
                            .put("expectedVersion", preview.optInt("currentVersion"))
                        onSubmit("inventory.window.confirm", payload) { outcome ->
                            busy = false
                            // On success the preview is dropped and onRefresh reloads state so the
                            // confirmed window can appear under the recent list. The reason text
                            // is kept.
                            outcome.onSuccess {
                                review = null
                                onRefresh()
                            }.onFailure { error = it.message }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && physical && reason.isNotBlank() &&
                        context?.optBoolean("canConfirmWindows") == true
                ) { ConfirmLabel() }
                // Shown whenever the flag is missing or false, which is also when the confirm
                // button above is disabled.
                if (context?.optBoolean("canConfirmWindows") != true) {
                    Text("Un responsable con permiso para aprobar conteos debe confirmar este intervalo.")
                }
            }
        }
        val windows = context?.objectRows("countWindows").orEmpty()
        if (windows.isNotEmpty()) SectionTitle("Conciliaciones recientes")
        // The stored list is drawn newest-last reversed, so rows [A, B, C] render as C, B, A.
        windows.asReversed().forEach { WindowFigures(it) }
    }
}

@Composable
fun WindowFigures(data: JSONObject) {
    val coverage = data.optJSONObject("coverage")
    // A missing coverage object or any unlisted status falls through to the pending title.
    val title = when (coverage?.optString("status")) {
        "RECONCILED_AGGREGATE" -> "Intervalo conciliado"
        "READY_TO_CONFIRM" -> "Evidencia completa · por confirmar"
        "STALE" -> "La evidencia cambió · revisar"
        else -> "Evidencia pendiente"
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle(title)
            data.optJSONObject("period")?.let { period ->
                runCatching {
                    val zone = period.getString("timezone")
                    DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm")
                        .withZone(ZoneId.of(zone))
                }.getOrNull()?.let { formatter ->
                    Text("${formatter.format(Instant.ofEpochMilli(period.optLong("fromInclusive")))} → " +
                        formatter.format(Instant.ofEpochMilli(period.optLong("toExclusive"))),
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            // The document count defaults to 0 when saleCount is absent.
            InfoRow("Ventas · ${data.optInt("saleCount")} documentos", amount(data, "salesCents"))
            InfoRow("Costo registrado en ventas", amount(data, "recordedSaleCostCents"))
            InfoRow("Consumo productivo del cierre", amount(data, "productiveCents"))
            InfoRow("Margen bruto del intervalo", amount(data, "aggregateMarginCents"))
            InfoRow("Merma acreditada · separada", amount(data, "wasteCents"))
            // Each coverage reason's message is listed as a bullet. An absent reasons array lists
            // nothing.
            coverage?.objectRows("reasons").orEmpty().forEach {
                Text("• ${it.optString("message")}", style = MaterialTheme.typography.bodySmall)
            }
            // Printed as given. An absent costBasis yields an empty line of text.
            Text(data.optString("costBasis"), style = MaterialTheme.typography.bodySmall)
        }
    }
}
