package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.InventoryMovementRecord
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.InventoryExporter

import java.math.BigDecimal

/*
 * Body of the item history modal: the recorded movements of the product and,
 * when the ledger has another page, a button that asks for it.
 */
@Composable
private fun ColumnScope.FoodItemHistoryContent(
    rows: List<InventoryMovementRecord>,
    snapshot: AppSnapshot,
    product: FoodProduct,
    error: MutableState<String?>,
    onInventory: (InventoryAction, (Result<Unit>) -> Unit) -> Unit,
    busy: MutableState<Boolean>,
) {
    Text("Movimientos registrados del artículo. Los ajustes de costo aparecen con cantidad cero.", style = MaterialTheme.typography.bodySmall)
    if (rows.isEmpty()) Text("Todavía no hay movimientos cargados.")
    rows.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Rows without a document number fall back to their reference id.
                Text(item.documentNumber ?: item.referenceId, fontWeight = FontWeight.Bold)
                // quantityMicro is read with scale 3, so a stored 2500 shows as 2.500 before
                // FoodQuantity.display formats it with the product's unit label.
                InfoRow(InventoryExporter.date(item.createdAt), "${FoodQuantity.display(BigDecimal.valueOf(item.quantityMicro, 3).toPlainString())} ${foodUnitLabel(product.unit)}")
                // Reason codes not listed here are shown as stored.
                Text(
                    when (item.reason) {
                        "PURCHASE_RECEIPT" -> "Compra recibida"
                        "TRANSFORM_CONSUME" -> "Consumo de producción"
                        "TRANSFORM_OUTPUT" -> "Producto elaborado"
                        "COUNT_ADJUSTMENT" -> "Conciliación de conteo"
                        "COST_ALLOCATION" -> "Ajuste de costo"
                        else -> item.reason
                    },
                )
                // The value row is shown only when the movement carries a value.
                item.valueCents?.let { InfoRow("Valor del movimiento", it.purchaseMoney()) }
                item.supplierName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The button appears only while the snapshot holds a next-page token for this product; no
    // entry means the ledger has no older rows.
    snapshot.inventoryLedgerNextPage[product.id]?.let { next ->
        OutlinedButton(enabled = !busy.value, onClick = {
            busy.value = true; onInventory(InventoryAction.LoadItem(product.id, next)) { result ->
                busy.value = false
                // busy is cleared before the result is checked, so the button is re-enabled on
                // success and failure alike; only a failure writes error.
                result.exceptionOrNull()?.let {
                    error.value = it.message
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Cargar 15 anteriores") }
    }
}
