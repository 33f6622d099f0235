/*
 * Renders a costing JSONObject as Compose UI, reading every value with optString or optLong so
 * that missing fields appear as empty text or zero rather than errors. The provisional flag is
 * derived once from the status and then drives the notice, the total label on each line card and
 * nothing else. Costed lines come first as cards, then each source follows a divider, with age and
 * due details only for provisional sources.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Inventory cost breakdown: the acquisition cost heading, the provisional notice, each costed
// line and the cost sources with their details. Shows nothing when there are no sources.
@Composable
fun InventoryCostBreakdown(costing: JSONObject, showSourceImpact: Boolean = true) {
    val sources = costing.objectRows("sources")
    // Checks the sources before anything is drawn, so a costing with lines but no sources renders
    // no heading and no cards.
    if (sources.isEmpty()) return
    // Only the exact text PROVISIONAL counts; a missing status reads as "" and is treated as
    // final.
    val provisional = costing.optString("status") == "PROVISIONAL"
    Text("Costo de adquisición", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    if (provisional) {
        FoodMessage(
            title = "Pendiente de retaseo",
            body = "Hay cargos por confirmar. La mercancía recibida y apta conserva su disponibilidad; este estado de costo no cambia sus controles de calidad.",
            icon = Icons.Outlined.Schedule,
            color = Color(0xFFFFF3DC)
        )
    }
    // Each line gets one card, and all money values pass through inventoryCostMoney as raw
    // strings.
    costing.objectRows("lines").forEach { line ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(line.optString("name"), fontWeight = FontWeight.Bold)
                InfoRow("Cantidad recibida", "${line.optString("quantity")} ${line.optString("unit")}")
                InfoRow("Costo base total", inventoryCostMoney(line.optString("baseValue")))
                InfoRow("Gastos asignados", inventoryCostMoney(line.optString("allocated")))
                InfoRow(
                    if (provisional) "Total con costo provisional" else "Costo actualizado total",
                    inventoryCostMoney(line.optString("finalTotal"))
                )
                InfoRow("Costo por ${line.optString("unit")}", inventoryCostMoney(line.optString("finalUnitCost")))
            }
        }
    }
    // Every source, the first included, is preceded by a divider.
    sources.forEach { source ->
        HorizontalDivider()
        InfoRow(
            if (source.optString("kind") == "PROVISIONAL") "Cargo estimado" else "Cargo documentado",
            inventoryCostMoney(source.optString("amount"))
        )
        // The receipt row is shown only when the document text is not blank.
        source.optString("sourceDocument").takeIf { it.isNotBlank() }?.let { InfoRow("Comprobante", it) }
        if (source.optString("kind") == "PROVISIONAL") {
            // The text "null" is also dropped, since a JSON null comes back through optString as
            // that string.
            source.optString("dueDate").takeIf { it.isNotBlank() && it != "null" }?.let {
                InfoRow("Documento esperado", it)
            }
            // A missing createdAt reads as 0 and hides the row. Age is whole elapsed days rounded
            // down, so 36 hours shows 1 día. A future timestamp is clamped to 0 and shows
            // Registrado hoy.
            source.optLong("createdAt").takeIf { it > 0L }?.let { createdAt ->
                val days = ((System.currentTimeMillis() - createdAt) / (24L * 60 * 60 * 1000)).coerceAtLeast(0)
                InfoRow("Antigüedad", if (days == 0L) "Registrado hoy" else "$days días")
            }
        }
        // Callers can pass false to hide the per-source impact, which is on by default.
        if (showSourceImpact) {
            InventoryCostImpact(source)
        }
    }
}
