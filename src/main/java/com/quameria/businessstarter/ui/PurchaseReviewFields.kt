/*
 * Provides Compose inputs and JSON builders for a purchase screen: a digit-only field, a
 * sale-price review with a live profit and margin preview, and a list plus editor for expense
 * lines. The UI keeps edits as plain strings inside JSONObject values and reports them upward
 * through callbacks. purchasePriceUpdates and purchaseServiceLines turn those strings into request
 * arrays, throwing with a Spanish message on the first invalid row. The editor runs
 * purchaseServiceLines on its single line, so it rejects exactly what the final build would.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.food.FoodQuantity

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PurchaseIntegerField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true
) {
    // Keeps only digits, at most four of them.
    val filter = remember(onChange) { { next: String -> onChange(next.filter(Char::isDigit).take(4)) } }
    // Every keystroke passes through filter first, so typing or pasting "12a345" reaches onChange
    // as "1234".
    OutlinedTextField(value, filter, Modifier.fillMaxWidth(), enabled, label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}

// Builds a price-change request for every edited review row whose new price differs from the current one.
fun purchasePriceUpdates(review: JSONObject?, edits: JSONObject, document: String): JSONArray = JSONArray().apply {
    // A null review yields an empty array, and rows whose itemId has no entry in edits are skipped
    // entirely.
    review?.objectRows("costReview")?.forEach { line ->
        val id = line.getString("itemId")
        if (!edits.has(id)) return@forEach
        // error and require throw on the first bad row, so no partial array is returned and the
        // caller receives only the message.
        val pricing = line.optJSONObject("pricing") ?: error("Actualiza la revisión de precios.")
        require(pricing.optBoolean("can_set")) { "Tu perfil no permite modificar este precio." }
        val cents = parseMoneyCents(edits.getString(id)) ?: error("Escribe un precio válido con hasta dos decimales.")
        require(cents > 0) { "El precio de venta debe ser mayor que cero." }
        val current = pricing.getLong("unit_price_cents")
        // Besides the new price, the request carries the version and price read from the review.
        // If the current price is 2500 and the edit parses to 2500, no entry is added.
        if (cents != current) put(JSONObject().put("item_id", id).put("unit_price_cents", cents).put("currency", pricing.getString("currency")).put("expected_price_version", pricing.getLong("price_version")).put("expected_price_cents", current).put("reason", "Precio revisado en compra $document"))
    }
}

@Composable
fun PurchasePriceReview(
    cost: JSONObject,
    override: String?,
    onChange: (String?) -> Unit
) {
    val pricing = cost.optJSONObject("pricing") ?: return
    // BigDecimal.valueOf(1999, 2) gives "19.99"; this string seeds the override when the switch is
    // turned on.
    val current = BigDecimal.valueOf(pricing.optLong("unit_price_cents"), 2).toPlainString()
    HorizontalDivider()
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Precio de venta actual", style = MaterialTheme.typography.labelMedium)
            Text(purchaseMoney(pricing.optLong("unit_price_cents")), fontWeight = FontWeight.Bold)
        }
        if (pricing.optBoolean("can_set")) {
            Text("Cambiar", style = MaterialTheme.typography.labelMedium)
            // Switching on passes the current price as the starting override; switching off passes
            // null, which hides the field and makes the preview use the current price again.
            Switch(override != null, remember(current, onChange) { { enabled: Boolean -> onChange(if (enabled) current else null) } })
        }
    }
    override?.takeIf { pricing.optBoolean("can_set") }?.let { FoodMoney("Nuevo precio de venta", it, onChange, true) }
    // The override feeds the preview whenever it is non-null, even when can_set hides its field.
    val price = (override ?: current).toBigDecimalOrNull()
    val purchase = cost.optString("resultingUnitCost").toBigDecimalOrNull()
    // Requiring a positive price avoids dividing by zero; text that does not parse as a number
    // skips the whole summary.
    if (price != null && purchase != null && price > BigDecimal.ZERO) {
        val gain = price.subtract(purchase)
        // Margin is taken over the sale price: price 20.00 and cost 15.00 give gain 5.00 and
        // margin 5.00 × 100 / 20.00 = 25.00, rounded half-up to two places.
        val margin = gain.multiply(BigDecimal(100)).divide(price, 2, RoundingMode.HALF_UP)
        val positive = gain >= BigDecimal.ZERO
        // The background tint depends only on the sign of the gain; a gain of exactly zero counts
        // as positive.
        Surface(shape = MaterialTheme.shapes.medium, color = Color(if (positive) 0xFFE4F5EB else 0xFFFFECEB)) {
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("Utilidad estimada", style = MaterialTheme.typography.labelMedium)
                    Text(decimalMoney(gain.toPlainString()), fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f)) {
                    Text("Margen sobre venta", style = MaterialTheme.typography.labelMedium)
                    Text("${margin.toPlainString()} %", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
            }
        }
        Text("Antes de comisiones y otros gastos", style = MaterialTheme.typography.labelSmall)
    }
}

fun purchaseServiceLines(selected: List<JSONObject>) = JSONArray(selected.map { line ->
    val micros = BigDecimal(FoodQuantity.decimal(line.optString("quantity"))).movePointRight(3).longValueExact()
    require(micros > 0) { "Indica una cantidad mayor que cero." }
    // A comma is accepted as the decimal separator, so "12,5" is checked as "12.5". The pattern
    // allows no sign and at most eight fraction digits.
    val cost = line.optString("cost").trim().replace(',', '.')
    require(cost.matches(Regex("[0-9]+(?:\\.[0-9]{1,8})?"))) { "Revisa el costo de cada concepto." }
    val description = line.optString("description").trim()
    require(description.isNotBlank()) { "Describe cada concepto comprado." }
    // A line without a discount key is treated as "0".
    val discount = parseMoneyCents(line.optString("discount", "0")) ?: error("Revisa el descuento.")
    JSONObject().put("description", description).put("quantityMicro", micros).put("unitPrice", cost).put("discountCents", discount).put("taxRuleId", line.optString("taxRule", "INTERNAL_NO_TAX"))
})

@Composable
fun PurchaseServiceSelection(lines: List<JSONObject>, busy: Boolean, onEdit: (JSONObject) -> Unit, onRemove: (String) -> Unit) {
    Text("Conceptos de la compra", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text("Insumos de consumo o servicios que se registran como gasto. Para controlar existencias, elige una compra de inventario.", style = MaterialTheme.typography.bodySmall)
    lines.forEach { line ->
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) {
            Text(line.optString("description"), fontWeight = FontWeight.Bold)
            // The total shows "—" when purchaseLineBaseCents returns null.
            InfoRow("${line.optString("quantity")} × ${decimalMoney(line.optString("cost"))}", purchaseLineBaseCents(line)?.let { purchaseMoney(it) } ?: "—")
            Row { TextButton({ onEdit(line) }, enabled = !busy) { Text("Editar") }; TextButton({ onRemove(line.getString("id")) }, enabled = !busy) { Text("Quitar") } }
        } }
    }
    // Each new line gets a random id, which onRemove later uses to find it. Its cost starts empty,
    // so saving it unchanged fails the cost check.
    OutlinedButton({ onEdit(JSONObject().put("id", UUID.randomUUID().toString()).put("quantity", "1").put("cost", "").put("factor", "1")) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Agregar concepto") }
}

@Composable
fun PurchaseServiceEditor(initial: JSONObject, context: JSONObject, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    // The line is stored as a string so rememberSaveable can keep it across recreation. The error
    // is plain remembered state and is lost then.
    val line = rememberSaveable { mutableStateOf(initial.toString()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The JSON is reparsed on every recomposition. edit parses line.value again, so each change
    // builds on the latest state rather than on this snapshot.
    val value = JSONObject(line.value)
    fun edit(key: String, next: String) {
        line.value = JSONObject(line.value).put(key, next).toString()
        error.value = null
    }
    // Validates the line the same way the purchase does before handing it back.
    fun attempt() {
        // onSave receives the raw edited strings, not the converted object. The converted result
        // serves only as validation.
        runCatching { purchaseServiceLines(listOf(value)) }.onSuccess { onSave(value) }.onFailure { error.value = it.message }
    }
    MobileInventoryModal("Concepto de compra", onDismiss, footer = {
        InventorySaveFooter("Agregar concepto", false, error.value, ::attempt)
    }) {
        LabeledTextField("Descripción", value.optString("description"), { edit("description", it) })
        FoodDecimal("Cantidad", value.optString("quantity"), { edit("quantity", it) }, true)
        FoodMoney("Costo unitario", value.optString("cost"), { edit("cost", it) }, true)
        FoodMoney("Descuento", value.optString("discount", "0"), { edit("discount", it) }, true)
        val taxRules = context.objectRows("taxRules")
        val ruleIds = taxRules.map { it.getString("id") }
        // A rule without a name shows its id, and an id not found in taxRules is shown as itself.
        val labels = remember(taxRules) { { id: String -> taxRules.firstOrNull { it.optString("id") == id }?.optString("name", id) ?: id } }
        // The default of INTERNAL_NO_TAX matches the fallback used by purchaseServiceLines, so an
        // untouched dropdown and the saved line agree.
        SimpleDropdown("Impuestos", value.optString("taxRule", "INTERNAL_NO_TAX"), ruleIds, labels, { edit("taxRule", it) })
    }
}
