/*
 * Renders the body of an inventory item's detail screen from JSON records, plus a separate row of
 * edit and Kardex buttons. InventoryDetailContent reads the unit name once and hands it to the
 * stock, distribution and history sections, so every quantity carries the same unit suffix. The
 * private sections are emitted in a fixed order: identity, stock, metrics, distribution, last
 * purchase and movement history. The purchase's "Ver detalle" button and each history row forward
 * their JSONObject to the same callback. Quantities arrive as strings; they are parsed with
 * toBigDecimalOrNull only to pick colors and wording, while the raw string goes to stockNumber for
 * display.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Emits its sections straight into the caller's layout scope with no container of its own, so
 * spacing and scrolling come from the parent. optString returns an empty string for a missing key,
 * so a missing "unit_name" leaves quantities with a trailing space and no unit.
 */
@Composable
fun InventoryDetailContent(
    item: JSONObject,
    totals: JSONObject,
    photo: String,
    category: String,
    minimum: String,
    warehouses: List<JSONObject>,
    purchase: JSONObject?,
    movements: List<JSONObject>,
    onMovement: (JSONObject) -> Unit,
) {
    val unit = item.optString("unit_name")
    InventoryDetailIdentity(item.optString("name"), photo, category, unit)
    InventoryDetailStock(totals.optString("available"), unit)
    // Only the average cost is formatted here, through stockMoney; minimum is shown exactly as the
    // caller passes it.
    InventoryDetailMetrics(stockMoney(totals.optString("avg_unit_cost")), minimum)
    InventoryDetailDistribution(warehouses, unit)
    // onMovement serves both the purchase detail button and the history rows, so it must handle
    // either kind of record.
    InventoryDetailPurchase(purchase, onMovement)
    InventoryDetailHistory(movements, unit, onMovement)
}

/**
 * Two equal-weight buttons. IntrinsicSize.Min together with fillMaxHeight makes both as tall as
 * the taller one when a label needs more room, and never shorter than 54dp. Edit is enabled by
 * canEdit and Kardex by loaded, independently.
 */
@Composable
fun InventoryDetailActions(
    canEdit: Boolean,
    loaded: Boolean,
    onEdit: () -> Unit,
    onKardex: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = onEdit,
            enabled = canEdit,
            modifier = Modifier.weight(1f).heightIn(min = 54.dp).fillMaxHeight(),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, if (canEdit) VWine else DetailLine),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = VWine),
        ) { AutoSizeText("Editar producto") }
        Button(
            onClick = onKardex,
            enabled = loaded,
            modifier = Modifier.weight(1f).heightIn(min = 54.dp).fillMaxHeight(),
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VWine, contentColor = Color.White),
        ) { AutoSizeText("Ver ficha Kardex") }
    }
}

@Composable
private fun InventoryDetailIdentity(name: String, photo: String, category: String, unit: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InventoryPhoto(photo, Modifier.fillMaxWidth().height(120.dp), true)
        Text(
            name,
            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 26.sp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // A blank category and the literal "Sin categoría" both count as no category and show only
        // the unit with a label. For example, category "Bebidas" with unit "kg" gives "Bebidas ·
        // kg", while "Sin categoría" gives "Unidad de medida: kg".
        Text(
            text = if (category.isBlank() || category == "Sin categoría") "Unidad de medida: $unit" else "$category · $unit",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun InventoryDetailStock(quantity: String, unit: String) {
    // Null when the text is not a number, which keeps "unknown" separate from "zero".
    val amount = quantity.toBigDecimalOrNull()
    // Only a parsed value at or below zero counts as empty. "0" and "-2" turn coral and read "Sin
    // existencias". "abc" stays green and reads "Sin información". "12.5" reads "Existencia
    // total".
    val empty = amount != null && amount.signum() <= 0
    val tint = if (empty) StockCoral else VGreen
    val fill = if (empty) Color(0xFFFFEEF0) else Color(0xFFECF8F1)
    Surface(shape = RoundedCornerShape(16.dp), color = fill) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("Stock actual", fontWeight = FontWeight.Bold)
                Text(
                    text = if (empty) "Sin existencias" else if (amount == null) "Sin información" else "Existencia total",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(fontSize = 44.sp, fontWeight = FontWeight.Bold)) {
                        // The original string is formatted, not the parsed amount, so an
                        // unparsable value is still shown in whatever form stockNumber gives it.
                        append(stockNumber(quantity))
                    }
                    withStyle(SpanStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)) {
                        append(" $unit")
                    }
                },
                modifier = Modifier.weight(1.15f),
                color = tint,
                textAlign = TextAlign.End,
            )
        }
    }
}

@Composable
private fun InventoryDetailMetrics(cost: String, minimum: String) {
    // IntrinsicSize.Min bounds the row to its taller column, so the VerticalDivider spans exactly
    // that height instead of growing to fill the available space.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "Costo promedio",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(cost, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        VerticalDivider(color = DetailLine)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "Stock mínimo",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(minimum, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun InventoryDetailDistribution(warehouses: List<JSONObject>, unit: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = "Distribución",
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // The message and the loop below are not exclusive; with an empty list the loop does
        // nothing, so only the message and the closing divider appear.
        if (warehouses.isEmpty()) {
            Text("Sin existencias registradas por bodega.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each warehouse is preceded by a divider and one more follows the loop, so n warehouses
        // draw n + 1 dividers.
        warehouses.forEach { warehouse ->
            HorizontalDivider(color = DetailLine)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Blank parts are dropped before joining. "Centro" and "Bodega A" give "Centro ·
                // Bodega A"; only a name gives "Bodega A"; both blank give empty text.
                Text(
                    text = listOf(warehouse.optString("branchName"), warehouse.optString("name"))
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "${stockNumber(warehouse.optString("available"))} $unit",
                    modifier = Modifier.weight(.65f),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                )
            }
        }
        HorizontalDivider(color = DetailLine)
    }
}

/**
 * A null purchase shows the placeholder text and no button; otherwise the date and a button that
 * passes the record to onOpen.
 */
@Composable
private fun InventoryDetailPurchase(purchase: JSONObject?, onOpen: (JSONObject) -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    text = "Última compra",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    purchase?.let { cashTime(it.optLong("effective_at")) } ?: "Sin compras registradas",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            purchase?.let { TextButton(onClick = { onOpen(it) }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("Ver detalle") } }
        }
        HorizontalDivider(color = DetailLine, modifier = Modifier.padding(top = 14.dp))
    }
}

@Composable
private fun InventoryDetailHistory(rows: List<JSONObject>, unit: String, onOpen: (JSONObject) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Últimos 10 movimientos", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        if (rows.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Outlined.ReceiptLong, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.outline)
                Text("Aún no hay movimientos", textAlign = TextAlign.Center)
                Text(
                    "Tus compras, ventas y ajustes aparecerán aquí.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
        rows.forEach { row ->
            val positive = row.optString("quantity").toBigDecimalOrNull()?.signum()?.let { it > 0 } == true
            val tint = if (positive) VGreen else StockCoral
            // The whole row is a clickable Surface that passes its own JSONObject to onOpen.
            Surface(onClick = { onOpen(row) }, color = Color.White) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // RoundedCornerShape(50) is a percentage, which makes the icon background a
                    // circle; the tint at 9% alpha gives a faint wash of the same color.
                    Surface(shape = RoundedCornerShape(50), color = tint.copy(alpha = .09f)) {
                        Icon(
                            if (positive) Icons.Outlined.SouthWest else Icons.Outlined.NorthEast,
                            null,
                            Modifier.padding(10.dp).size(20.dp),
                            tint = tint,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = movementLabel(row.optString("movement_type")).removeSuffix(" · Web"),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            cashTime(row.optLong("effective_at")),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        "${if (positive) "+" else ""}${stockNumber(row.optString("quantity"))} $unit",
                        modifier = Modifier.widthIn(max = 100.dp),
                        color = tint,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
}

/**
 * Used for dividers and for the border of the disabled edit button.
 */
private val DetailLine = Color(0xFFE7EAF0)
/**
 * Marks empty stock and non-positive movements.
 */
private val StockCoral = Color(0xFFD84549)
