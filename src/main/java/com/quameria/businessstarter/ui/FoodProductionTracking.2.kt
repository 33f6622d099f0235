/*
 * Shows and summarizes the traceability data for a food preparation. The editor does not hold its
 * own state. It parses the caller's JSON string `value` and shows fields based on
 * `product.tracking`. Each edit builds a new JSON string with one key changed and sends it back
 * through `onChange`, so the caller must feed that string back in as `value`. The summary reads a
 * JSON array of output rows and shows one info row for each row that has a lot or serial code.
 */
package com.quameria.businessstarter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameria.businessstarter.food.FoodProduct
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun FoodProductionTrackingEditor(
    product: FoodProduct?,
    quantity: String,
    value: String,
    onChange: (String) -> Unit
) {
    // Nothing to trace for untracked products or a zero quantity
    if (product == null || product.tracking == "NONE" || quantity.trim() in setOf("0", "0.0")) {
        return
    }
    // A malformed or empty `value` falls back to an empty object, so every field shows blank text
    // and the first edit starts a new JSON object.
    val draft = runCatching { JSONObject(value) }.getOrDefault(JSONObject())
    SectionTitle("Trazabilidad de la preparación")
    if (product.tracking in setOf("LOT", "LOT_SERIAL", "PERISHABLE")) {
        LabeledTextField(
            label = "Lote de salida",
            value = draft.optString("lotCode"),
            onValueChange = { changeField(onChange, draft, "lotCode", it) }
        )
    }
    // Every tracked kind may carry an expiry; serial-only products need the field when expiry is required.
    DateInput(
        label = if (product.expiryRequired || product.tracking == "PERISHABLE") "Vencimiento · AAAA-MM-DD" else "Vencimiento opcional · AAAA-MM-DD",
        value = draft.optString("expiresOn"),
        onValueChange = { changeField(onChange, draft, "expiresOn", it) }
    )
    if (product.tracking in setOf("SERIAL", "LOT_SERIAL")) {
        LabeledTextField(
            label = "Series de salida · una por línea",
            value = draft.optString("serialCodes"),
            onValueChange = { changeField(onChange, draft, "serialCodes", it) },
            singleLine = false
        )
        Text("Una serie por unidad. Las series existentes no se reutilizan.", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The round trip through `toString()` makes a copy, so `put` leaves the `draft` captured by the
 * composition unchanged and keeps the keys already set.
 */
private fun changeField(onChange: (String) -> Unit, draft: JSONObject, key: String, text: String) {
    onChange(JSONObject(draft.toString()).put(key, text).toString())
}

@Composable
fun FoodProductionTrackingSummary(rows: JSONArray?) {
    // A null array gives zero iterations, so `rows!!` on the next line is only reached when `rows`
    // is non-null.
    val count = rows?.length() ?: 0
    repeat(count) { index ->
        val row = rows!!.getJSONObject(index)
        // For lotCode "L7", serialCode "S3", quantity "1" and no expiry, the label is "Lote L7 ·
        // Serie S3" and the value is "1".
        val label = listOf(
            row.optString("lotCode").takeIf { it.isNotBlank() }?.let { "Lote $it" },
            row.optString("serialCode").takeIf { it.isNotBlank() }?.let { "Serie $it" },
        ).filterNotNull().joinToString(" · ")
        // Rows with neither a lot code nor a serial code produce an empty label and show nothing.
        if (label.isNotBlank()) InfoRow(label, row.optString("quantity") + row.optString("expiresOn").takeIf { it.isNotBlank() }?.let { " · Vence $it" }.orEmpty())
    }
}
