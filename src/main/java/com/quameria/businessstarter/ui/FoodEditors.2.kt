package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.quameria.businessstarter.food.FoodBalance
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodPlace
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import java.time.LocalDate
import org.json.JSONObject

// Save footer of the food stock editor; confirming it submits the stock movement.
@Composable
private fun FoodStockSaveFooter(
    ctx: FoodContext,
    availableWarehouses: List<FoodPlace>,
    warehouse: MutableState<String>,
    quantity: MutableState<String>,
    kind: String,
    p: FoodProduct,
    reason: MutableState<String>,
    balance: FoodBalance?,
    factor: MutableState<String>,
    reference: MutableState<String>,
    expiresOn: MutableState<String>,
    lotCode: MutableState<String>,
    cost: MutableState<String>,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Reading through delegates makes the footer recompose when busy or error change.
    val saveableBusy by busy
    val saveableError by error
    InventorySaveFooter(
        "Confirmar registro",
        saveableBusy,
        saveableError,
        {
            submitFoodStock(
                ctx = ctx,
                availableWarehouses = availableWarehouses,
                kind = kind,
                p = p,
                balance = balance,
                onSubmit = onSubmit,
                warehouse = warehouse,
                quantity = quantity,
                reason = reason,
                factor = factor,
                reference = reference,
                expiresOn = expiresOn,
                lotCode = lotCode,
                cost = cost,
                busy = busy,
                error = error,
                onDismiss = onDismiss,
            )
        },
    )
}

private fun submitFoodStock(
    ctx: FoodContext,
    availableWarehouses: List<FoodPlace>,
    kind: String,
    p: FoodProduct,
    balance: FoodBalance?,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    warehouse: MutableState<String>,
    quantity: MutableState<String>,
    reason: MutableState<String>,
    factor: MutableState<String>,
    reference: MutableState<String>,
    expiresOn: MutableState<String>,
    lotCode: MutableState<String>,
    cost: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    try {
        check(ctx.permits("inventory")) { "No tienes permiso para registrar movimientos." }
        // The selected warehouse must be one of those offered for this operation.
        require(availableWarehouses.any { it.id == warehouse.value }) {
            "Selecciona una ubicación habilitada para esta operación."
        }
        val q = FoodQuantity.decimal(quantity.value, kind == "COUNT")
        val body = JSONObject().put("itemId", p.id).put("warehouseId", warehouse.value).put("quantity", q)
        val op = when (kind) {
            "COUNT" -> {
                require(reason.value.isNotBlank()) { "Explica el motivo del conteo." }
                // El conteo exige un corte de inventario ya consultado.
                val cursor = balance?.sequence
                    ?: throw IllegalArgumentException("Actualiza para consultar el corte de inventario antes de contar.")
                // A negative sequence is treated the same as having no balance, meaning the
                // inventory snapshot was never fetched.
                require(cursor >= 0) { "Actualiza para consultar el corte de inventario antes de contar." }
                body.put("expectedLedgerSequence", cursor)
                    .put("reason", reason.value)
                "food.count"
            }
            "WASTE" -> {
                require(reason.value.isNotBlank()) { "Indica el motivo de la merma." }
                body.put("reason", reason.value)
                "food.waste"
            }
            else -> {
                // Any kind other than COUNT, WASTE or MANUAL_FINISHED is sent as a PURCHASE
                // receipt.
                val receiptKind = if (kind == "MANUAL_FINISHED") "MANUAL_FINISHED" else "PURCHASE"
                body.put("kind", receiptKind)
                    .put("presentationFactor", FoodQuantity.decimal(factor.value))
                    .put("reference", reference.value)
                    .put("note", reason.value)
                if (expiresOn.value.isNotBlank()) {
                    require(lotCode.value.isNotBlank()) { "Indica el lote." }
                    // This only validates the date as ISO yyyy-MM-dd; the parsed value is
                    // discarded and the raw text is sent.
                    LocalDate.parse(expiresOn.value)
                }
                // Both fields are always sent, even blank, and a lot code can be given without an
                // expiry date.
                body.put("lotCode", lotCode.value.trim()).put("expiresOn", expiresOn.value.trim())
                // Total cost is left out of the body entirely when blank, instead of being sent as
                // zero.
                if (cost.value.isNotBlank()) {
                    body.put("totalCost", FoodQuantity.decimal(cost.value, true))
                }
                "food.receipt"
            }
        }
        // Busy is raised only after every check has passed, so a validation failure never leaves
        // the footer stuck in the busy state.
        busy.value = true
        error.value = null
        // The callback clears busy on both outcomes; only success closes the editor, and a failure
        // keeps it open with the message.
        onSubmit(op, body) { result ->
            busy.value = false
            result.onSuccess { onDismiss() }
            result.onFailure { error.value = it.message }
        }
    } catch (t: Exception) {
        error.value = t.message
    }
}

private fun readReference(reference: MutableState<String>): String {
    return reference.value
}

private fun writeReference(reference: MutableState<String>, value: String) {
    reference.value = value
}

private fun readReason(reason: MutableState<String>): String {
    return reason.value
}

private fun writeReason(reason: MutableState<String>, value: String) {
    reason.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readError(error: MutableState<String?>): String? {
    return error.value
}

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun readWarehouse(warehouse: MutableState<String>): String {
    return warehouse.value
}

private fun writeWarehouse(warehouse: MutableState<String>, value: String) {
    warehouse.value = value
}
