package com.quameria.businessstarter.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

// Body of the inventory cost editor modal: the cost concept, amount, note and due date, the supporting
// document or supplier and tax fields, credit terms, the allocation basis and the review summary.
@Composable
private fun InventoryCostEditorContent(
    concept: MutableState<String>,
    amount: MutableState<String>,
    note: MutableState<String>,
    supplier: MutableState<String>,
    suppliers: List<JSONObject>,
    name: MutableState<String>,
    phone: MutableState<String>,
    number: MutableState<String>,
    date: MutableState<String>,
    credit: MutableState<Boolean>,
    days: MutableState<String>,
    sourceId: MutableState<String>,
    sources: List<JSONObject>,
    ctx: JSONObject?,
    taxRule: MutableState<String>,
    existingDocuments: List<JSONObject>,
    existingDocument: MutableState<String>,
    existingLines: MutableState<String>,
    due: MutableState<String>,
    method: MutableState<String>,
    comparable: MutableState<Boolean>,
    invoice: JSONObject?,
    draftLines: List<JSONObject>,
    weights: MutableState<String>,
    basisEvidence: MutableState<String>,
    kind: MutableState<String>,
    busy: MutableState<Boolean>,
    review: MutableState<JSONObject?>,
    key: String
) {
    Text("Distribuye sólo los costos necesarios para adquirir estos artículos. El pago y la valoración quedarán enlazados al comprobante real.", style = MaterialTheme.typography.bodyMedium)
    SimpleDropdown("Concepto", concept.value, listOf("FREIGHT", "HANDLING", "ACQUISITION_INSURANCE"), labelOf = {
        when (it) {
            "HANDLING" -> "Carga y manejo"
            "ACQUISITION_INSURANCE" -> "Seguro de transporte"
            else -> "Flete de adquisición"
        }
    }) { concept.value = it }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilterChip(kind.value == "FINAL", { kind.value = "FINAL" }, { Text("Tengo comprobante") })
        FilterChip(kind.value == "PROVISIONAL", { kind.value = "PROVISIONAL" }, { Text("Factura pendiente") })
    }
    // The amount is typed in only for a new document or a provisional estimate. When an existing
    // document is chosen, the amount comes from that document instead.
    if (existingDocument.value.isBlank() || kind.value == "PROVISIONAL") FoodMoney(if (kind.value == "FINAL") "Importe neto del cargo" else "Estimación sustentada (0 si está pendiente)", amount.value, { amount.value = it })
    LabeledTextField("Descripción y evidencia", note.value, { note.value = it }, singleLine = false)
    if (kind.value == "PROVISIONAL") {
        DateInput("Fecha esperada · AAAA-MM-DD", due.value, { due.value = it })
        FoodMessage("Mercancía recibida con costo provisional", "Podrás registrar el documento final después. Sólo se ajustará la diferencia contra la estimación; no se recibe stock ni se registra un pago por estimar.", Icons.Outlined.Info, Color(0xFFEAF2FF))
    } else {
        // The leading empty id stands for registering a new document. It has no match in
        // existingDocuments, so its label falls back to the "new document" text.
        SimpleDropdown("Comprobante", existingDocument.value, listOf("") + existingDocuments.map { it.getString("id") }, labelOf = { id -> existingDocuments.firstOrNull { it.optString("id") == id }?.optString("name") ?: "Registrar un comprobante nuevo" }) {
            existingDocument.value = it
            val document = existingDocuments.firstOrNull { row -> row.optString("id") == it }
            // Picking another document drops any lines chosen under the previous one. The amount
            // is copied from the document unless its scope is LINES. Choosing the empty entry
            // gives a null document, which also fails the LINES check, so the amount is cleared to
            // an empty string.
            existingLines.value = "[]"
            if (document?.optString("sourceScope") != "LINES") amount.value = document?.optString("amount").orEmpty()
        }
        if (existingDocument.value.isNotBlank()) {
            FoodMessage("Comprobante ya registrado", "Se distribuirá su costo capitalizable. No se repetirá el pago ni se creará otra deuda.", Icons.Outlined.ReceiptLong, Color(0xFFE7F5ED))
            val document = existingDocuments.firstOrNull { it.optString("id") == existingDocument.value }
            if (document != null) if (document.optString("sourceScope") == "LINES") {
                Text("Selecciona los servicios de adquisición", fontWeight = FontWeight.Bold)
                // existingLines holds the chosen line ids as a JSON array string. Checking a box
                // adds the id and unchecking removes it.
                val selected = JSONArray(existingLines.value).let { array -> (0 until array.length()).map { array.getString(it) } }
                objectRows(document, "lines").forEach { line ->
                    val id = line.getString("id")
                    val allocated = line.optBoolean("costAllocated")
                    val creditNote = line.optBoolean("credited")
                    // A line counts as capitalizable only when its amount parses and is strictly
                    // positive. Blank, unparseable, zero and negative amounts all yield false.
                    val capitalizableLine = line.optString("capitalizableAmount").toBigDecimalOrNull()?.signum()?.let { it > 0 } == true
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Lines that are already allocated, carry a credit note or have nothing to
                        // capitalize cannot be picked. No line can be picked while busy.
                        Checkbox(selected.contains(id), { checked -> val next = if (checked) selected + id else selected - id; existingLines.value = JSONArray(next).toString() }, Modifier.testTag("cost-source-line-$id"), enabled = !allocated && !creditNote && capitalizableLine && !busy.value)
                        Column(Modifier.weight(1f)) {
                            Text(line.optString("name")); Text(if (allocated) "Ya distribuido" else if (creditNote) "Tiene una nota de crédito" else if (!capitalizableLine) "Sin importe capitalizable" else inventoryCostMoney(line.optString("capitalizableAmount")), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                val selectedLines = objectRows(document, "lines").filter { selected.contains(it.optString("id")) }
                // Unparseable amounts add zero to the total. For example, selecting lines of
                // 100.50 and 20 shows 120.50.
                val sourceTotal = selectedLines.fold(java.math.BigDecimal.ZERO) { total, line -> total + (line.optString("capitalizableAmount").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO) }
                InfoRow("Importe seleccionado", inventoryCostMoney(sourceTotal.toPlainString()))
            } else InfoRow("Importe del comprobante", inventoryCostMoney(document.optString("amount")))
        } else {
            SimpleDropdown("Proveedor del cargo", supplier.value, listOf("") + suppliers.map { it.getString("id") }, labelOf = { id -> suppliers.firstOrNull { it.optString("id") == id }?.optString("name") ?: "Proveedor no recurrente" }) { supplier.value = it }
            if (supplier.value.isBlank()) {
                LabeledTextField("Nombre real del proveedor", name.value, { name.value = it })
                LabeledTextField("Teléfono (opcional)", phone.value, { phone.value = it })
            }
            LabeledTextField("Número de comprobante del cargo", number.value, { number.value = it })
            DateInput("Fecha del comprobante · AAAA-MM-DD", date.value, { date.value = it })
            val taxRules = if (ctx == null) emptyList() else objectRows(ctx, "taxRules")
            // The tax picker appears only when there is a real choice. With one rule or none,
            // taxRule keeps its current value.
            if (taxRules.size > 1) SimpleDropdown("Impuesto del comprobante", taxRule.value, taxRules.map { it.getString("id") }, labelOf = { id -> taxRules.firstOrNull { it.optString("id") == id }?.optString("label").orEmpty() }) { taxRule.value = it }
            // Credit terms are offered only when ctx is present and allows credit.
            if (ctx != null && ctx.optBoolean("canCredit")) Row {
                FilterChip(!credit.value, { credit.value = false }, { Text("Liquidar ahora") })
                Spacer(Modifier.width(8.dp))
                FilterChip(credit.value, { credit.value = true }, { Text("Compra a crédito") })
            }
            if (credit.value) {
                PurchaseIntegerField("Días de crédito", days.value, { days.value = it })
                // The due date preview is hidden whenever the date fails to parse or days is blank
                // or non-numeric. Both failures throw inside runCatching.
                runCatching { LocalDate.parse(date.value).plusDays(days.value.toLong()) }.getOrNull()?.let { InfoRow("Vencimiento previsto", it.toString()) }
                InventoryCreditNotice()
            } else SimpleDropdown("Pagar desde", sourceId.value, sources.map { it.getString("id") }, labelOf = { id -> sources.firstOrNull { it.optString("id") == id }?.optString("name").orEmpty() }) { sourceId.value = it }
        }
    }
    SimpleDropdown("Distribuir por", method.value, listOf("VALUE", "WEIGHT", "QUANTITY"), labelOf = {
        when (it) {
            "WEIGHT" -> "Peso comparable (kg)"
            "QUANTITY" -> "Cantidad comparable"
            else -> "Valor neto de compra"
        }
    }) { method.value = it; comparable.value = false }
    if (method.value == "WEIGHT") {
        // Weights come from the saved invoice lines when an invoice exists, and from the draft
        // lines otherwise. Lines without an itemId cannot hold a weight.
        val eligibleLines = (invoice?.let { objectRows(it, "lines") } ?: draftLines).filter { it.optString("itemId").isNotBlank() }
        eligibleLines.forEach { line ->
            val itemId = line.getString("itemId")
            // weights is a JSON object keyed by itemId. Lines sharing an item edit the same entry,
            // and a blank input removes the key.
            FoodDecimal("Peso total en kg · ${line.optString("name")}", JSONObject(weights.value).optString(itemId)) {
                val next = JSONObject(weights.value)
                if (it.isBlank()) next.remove(itemId) else next.put(itemId, it)
                weights.value = next.toString()
            }
        }
    }
    // Only the weight and quantity bases ask for evidence and a confirmation. The value basis
    // needs neither.
    if (method.value != "VALUE") {
        LabeledTextField(if (method.value == "WEIGHT") "Origen de los pesos" else "Por qué las unidades son comparables", basisEvidence.value, { basisEvidence.value = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(comparable.value, { comparable.value = it }, Modifier.testTag("cost-comparable-basis"))
            Text(if (method.value == "WEIGHT") "Confirmo que todos los pesos están expresados en kg." else "Confirmo que las cantidades usan la misma unidad y son comparables para este cargo.", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        }
    }
    val costing = review.value?.optJSONObject("costing")
    if (costing != null) {
        InventoryCostBreakdown(costing, false)
        // The impact panel shows only the review source whose costKey equals this editor's key.
        objectRows(costing, "sources").firstOrNull { it.optString("costKey") == key }?.let { InventoryCostImpact(it) }
        Text("Los documentos anteriores conservarán sus importes. Se registrará un ajuste nuevo con fecha de este corte.", style = MaterialTheme.typography.bodySmall)
    }
}
