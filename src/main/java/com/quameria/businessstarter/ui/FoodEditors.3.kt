package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Input
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quameria.businessstarter.food.FoodBalance
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodPlace
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import java.math.BigDecimal

/**
 * Renders the inventory movement form for one product; kind picks the fields: COUNT, WASTE,
 * MANUAL_FINISHED, or any other value, which is treated as an entry. The caller owns every state
 * value and any validation.
 */
@Composable
fun ColumnScope.InventoryModalContent(
    product: FoodProduct,
    availableWarehouses: List<FoodPlace>,
    context: FoodContext,
    warehouse: MutableState<String>,
    kind: String,
    balance: FoodBalance?,
    quantity: MutableState<String>,
    factor: MutableState<String>,
    received: BigDecimal?,
    cost: MutableState<String>,
    reference: MutableState<String>,
    lotCode: MutableState<String>,
    expiresOn: MutableState<String>,
    reason: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    Text(product.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // The options come from availableWarehouses, but labels are looked up in context.warehouses,
    // so an id missing there shows an empty label.
    SimpleDropdown(
        "Bodega",
        warehouse.value,
        availableWarehouses.map(FoodPlace::id),
        { id -> context.warehouses.firstOrNull { it.id == id }?.let { "${it.code} · ${it.name}" }.orEmpty() },
        { warehouse.value = it },
        code = { id -> context.warehouses.firstOrNull { it.id == id }?.code.orEmpty() },
    )
    if (kind == "COUNT") {
        FoodMessage("Un conteo no reemplaza el saldo a ciegas", "El servidor revisará los movimientos posteriores al corte. Si hubo cambios, conserva este conteo y actualiza antes de confirmar.", Icons.Outlined.FactCheck, Color(0xFFFFF3D6))
        InfoRow("Saldo registrado al corte", "${FoodQuantity.display(balance?.quantity)} ${foodUnitLabel(product.unit)}")
    }
    if (kind == "MANUAL_FINISHED") {
        FoodMessage("Solo lo que ya está preparado", "Una meta de producción no es existencia. Este registro ingresa terminado real sin descontar ingredientes.", Icons.Outlined.Inventory)
    }
    FoodDecimal(if (kind == "COUNT") "Cantidad física (${foodUnitLabel(product.unit)})" else "Cantidad", quantity.value, { quantity.value = it }, !busy.value)
    // Counts and waste only change quantities, so presentation factor, cost, reference, lot and
    // expiry are asked only for entries.
    if (kind !in setOf("COUNT", "WASTE")) {
        FoodDecimal("Unidades base por presentación", factor.value, { factor.value = it }, !busy.value)
        Text("Ejemplo: si compras un saco de 50 lb y este ingrediente se controla en libras, escribe 50. No convierte masa a volumen.", style = MaterialTheme.typography.bodySmall)
        // Nothing is shown while received is null. toPlainString keeps 100 as "100" after
        // stripTrailingZeros, which would otherwise print "1E+2".
        if (received != null) FoodMessage("Cantidad a ingresar", "${received.stripTrailingZeros().toPlainString()} ${foodUnitLabel(product.unit)}", Icons.Outlined.Input, Color(0xFFE4F3EC))
        FoodMoney("Costo total inventariable (opcional)", cost.value, { cost.value = it }, !busy.value)
        Text("Sin costo declarado: costo pendiente. Registrar esta entrada no confirma un pago al proveedor.", style = MaterialTheme.typography.bodySmall)
        LabeledTextField("Documento o referencia", reference.value, { reference.value = it })
        LabeledTextField("Lote (opcional)", lotCode.value, { lotCode.value = it })
        DateInput("Caducidad · AAAA-MM-DD", expiresOn.value, { expiresOn.value = it }, detail = "Registra la fecha real para recibir alertas antes del vencimiento.")
    }
    if (kind == "COUNT" && balance?.quantity != null) {
        // The counted value minus the recorded balance, for example counting 8 against a balance
        // of 10 shows -2. Blank or unparseable input throws here and becomes null, so the row is
        // hidden instead of failing.
        val difference = runCatching {
            BigDecimal(FoodQuantity.decimal(quantity.value, true)).subtract(BigDecimal(balance.quantity))
        }.getOrNull()
        if (difference != null) InfoRow("Diferencia a revisar", "${difference.stripTrailingZeros().toPlainString()} ${foodUnitLabel(product.unit)}")
    }
    // "Motivo obligatorio" is only a label here. Nothing in this form blocks an empty reason.
    LabeledTextField(if (kind in setOf("COUNT", "WASTE")) "Motivo obligatorio" else "Nota", reason.value, { reason.value = it }, singleLine = false)
    if (kind == "WASTE") {
        Text("Ejemplos: vencido, derrame, dañado o preparación fallida. No se registra automáticamente como venta ni como robo.", style = MaterialTheme.typography.bodySmall)
    }
}
