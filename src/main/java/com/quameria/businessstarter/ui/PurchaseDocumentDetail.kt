/*
 * Shows one purchase document in a mobile inventory modal, switching between a receipt-and-lines
 * view and a costs view according to the saveable costs flag. purchaseRead loads the purchase by
 * id, and the retry counter keys that read, so bumping retry reloads the same document. Back and
 * close share one rule: a costs view opened from the detail steps back to the detail, while one
 * opened directly closes the modal. Supplier and cost editors are drawn after the modal from local
 * flags, only once data has loaded, and they receive refresh so the document reloads after a
 * submit.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.food.FoodState

import org.json.JSONObject

@Composable
fun PurchaseDocumentDetail(
    id: String,
    initialCosts: Boolean,
    state: FoodState,
    controller: FoodController?,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onCostPreview: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onPlan: () -> Unit,
    onDismiss: () -> Unit
) {
    // Passed as the last argument to purchaseRead, so each increment (from the notice's retry
    // action or from refresh) triggers a fresh read of the same id.
    var retry by remember { mutableIntStateOf(0) }
    // La vista de costos se recuerda por documento y se conserva al recrear la pantalla.
    var costs by rememberSaveable(id) { mutableStateOf(initialCosts) }
    var editingSupplier by remember { mutableStateOf(false) }
    // retasing opens the cost editor, and retasingSource chooses its mode: null means adding a new
    // charge, and a source row means editing that charge.
    var retasing by remember { mutableStateOf(false) }
    var retasingSource by remember { mutableStateOf<JSONObject?>(null) }
    val query = purchaseRead(
        controller,
        "purchase",
        mapOf("id" to id),
        state.inventoryContext,
        retry
    )
    val purchase = query.data
    // Reloads this document locally and also notifies the caller, so both the detail and any outer
    // list pick up changes made by the editors.
    val refresh = {
        retry += 1
        onRefresh()
    }
    MobileInventoryModal(
        title = if (costs) "Costos y retaseos" else "Detalle de compra",
        onDismiss = { if (costs && !initialCosts) costs = false else onDismiss() },
        footer = {
            if (purchase != null && !costs && purchase.optString("kind") == "INVENTORY") {
                // Shown only for a loaded INVENTORY purchase in the detail view. While loading, or
                // for other kinds, the outlined back/close button appears instead.
                Button(
                    onClick = { costs = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = VWine)
                ) { Text("Gestionar costos") }
            } else {
                OutlinedButton(
                    onClick = { if (costs && !initialCosts) costs = false else onDismiss() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
                ) { Text(if (costs && !initialCosts) "Volver a la compra" else "Cerrar") }
            }
        }
    ) {
        // Placed before the data so load problems appear above the content; its retry action only
        // bumps the counter and does not call onRefresh.
        PurchaseReadNotice(query) { retry += 1 }
        purchase?.let { data ->
            Text(data.optString("documentNumber"), color = VWine, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
            Text(data.optString("supplierName"), color = purchaseInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(
                "${purchaseDisplayDate(data.optString("documentDate"))} · ${purchaseKindLabel(data.optString("kind"))}",
                color = purchaseMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            if (costs) {
                // Costing is shown only when canCosting is exactly true; a null inventoryContext
                // or a missing flag shows the upgrade card, which calls onPlan.
                if (state.inventoryContext?.optBoolean("canCosting") != true) {
                    ImpulsaCard("Conoce el costo de adquisición", "Distribuye los cargos de tu compra y completa las estimaciones con su comprobante.", onPlan)
                } else {
                    // A missing costing object falls back to an empty one, so the sections below
                    // render as empty instead of failing.
                    val costing = data.optJSONObject("costing") ?: JSONObject()
                    // Only PROVISIONAL sources are listed here as charges still awaiting their
                    // supporting document.
                    val supportDue = objectRows(costing, "sources")
                        .filter { it.optString("kind") == "PROVISIONAL" }
                    if (data.optBoolean("receiptReversed")) {
                        Text(
                            "La recepción fue revertida. Puedes consultar sus costos; no agregar cargos.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    if (supportDue.isNotEmpty()) {
                        PurchaseSection("Por completar") {
                            for (source in supportDue) {
                                // Any concept other than FREIGHT or HANDLING, including an empty
                                // one, is labelled as transport insurance.
                                val concept = when (source.optString("concept")) {
                                    "FREIGHT" -> "Flete"
                                    "HANDLING" -> "Carga y manejo"
                                    else -> "Seguro de transporte"
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(concept, fontWeight = FontWeight.SemiBold)
                                        Text(inventoryCostMoney(source.optString("amount")), color = VWine, fontWeight = FontWeight.Bold)
                                    }
                                    // El retaseo lo habilita la compra, no cada fuente.
                                    if (data.optBoolean("canRetase")) {
                                        // Disabled while a submit is running or another action is
                                        // pending, so a second edit cannot start on top of it.
                                        TextButton(
                                            onClick = { retasingSource = source; retasing = true },
                                            enabled = !state.submitting && state.pending == null
                                        ) { Text("Editar") }
                                    }
                                }
                                // optString returns the text "null" for a JSON null, so both blank
                                // values and that literal are skipped before formatting the date.
                                source.optString("dueDate").takeIf { it.isNotBlank() && it != "null" }?.let {
                                    Text("Documento esperado: ${purchaseDisplayDate(it)}", color = purchaseMuted, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // Checks all sources, not just the provisional ones, so the empty message
                    // appears only when the purchase has no extra charges at all.
                    if (objectRows(costing, "sources").isEmpty()) {
                        PurchaseEmpty("Sin cargos adicionales", "Agrega únicamente los gastos de adquisición que corresponden a esta compra.")
                    }
                    if (data.optBoolean("canRetase")) {
                        Button(
                            onClick = { retasingSource = null; retasing = true },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                            enabled = !state.submitting && state.pending == null,
                            colors = ButtonDefaults.buttonColors(containerColor = VWine)
                        ) { Text("Agregar cargo de adquisición") }
                    }
                    // Always shown in the permitted costs view, including after the receipt was
                    // reversed.
                    InventoryCostBreakdown(costing)
                }
            } else {
                PurchaseSection("Comprobante") {
                    InfoRow("Total", purchaseMoney(data.optLong("totalCents")))
                    // optLong yields 0 when the field is missing, so such a purchase shows as paid
                    // with no balance or due date.
                    val pending = data.optLong("outstandingCents")
                    InfoRow("Estado", if (pending > 0L) "Por pagar" else "Pagada")
                    if (pending > 0L) {
                        InfoRow("Saldo pendiente", purchaseMoney(pending))
                        data.optString("dueDate").takeIf { it.isNotBlank() && it != "null" }?.let { InfoRow("Vencimiento", purchaseDisplayDate(it)) }
                    }
                    InfoRow("Referencia", data.optString("number"))
                    data.optJSONObject("bankPayment")?.let { InventoryBankPaymentStatus(it) }
                }
                PurchaseSection("Artículos y conceptos") {
                    val lines = objectRows(data, "lines")
                    for ((index, line) in lines.withIndex()) {
                        // A divider goes between lines only: index 0 has none, so three lines get
                        // two dividers.
                        if (index > 0) HorizontalDivider(color = Color(0xFFE8E9EF))
                        Text(line.optString("name"), color = purchaseInk, fontWeight = FontWeight.SemiBold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${line.optString("quantity")} × ${decimalMoney(line.optString("unitPrice"))}", Modifier.weight(1f), color = purchaseMuted, style = MaterialTheme.typography.bodySmall)
                            Text(decimalMoney(line.optString("total")), color = purchaseInk, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The button appears only when the document allows it, and it uses the same
                // submitting/pending guard as the cost buttons.
                if (data.optBoolean("canSaveSupplier")) {
                    OutlinedButton(
                        onClick = { editingSupplier = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.submitting && state.pending == null
                    ) { Text("Guardar proveedor en Facturación") }
                }
            }
        }
    }
    // The editors sit outside the modal and depend on loaded data; if purchase becomes null, they
    // vanish, but their flags keep their values.
    purchase?.let { data ->
        if (editingSupplier) {
            // The last lambda only clears the flag; reloading after a save goes through refresh.
            PurchaseSupplierEditor(data, onSubmit, refresh) { editingSupplier = false }
        }
        if (retasing) {
            // Its dismiss clears both retasing and retasingSource, so the next open starts in add
            // mode unless an Edit button sets a source again.
            InventoryCostEditor(
                state = state,
                invoice = data,
                source = retasingSource,
                onSubmit = onSubmit,
                onPreview = onCostPreview,
                onRefresh = refresh,
                onDismiss = { retasing = false; retasingSource = null }
            )
        }
    }
}
