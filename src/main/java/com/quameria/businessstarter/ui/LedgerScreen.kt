/*
 * Renders the operational ledger as a page with one list row per snapshot entry, followed by a
 * note on what the sign of an amount means. Each row takes its headline from ledgerLabel, its
 * supporting line from the description plus a short date and time, and its trailing amount from
 * money, with the sign prefix and colour chosen from amountCents.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot

@Composable
fun LedgerScreen(snapshot: AppSnapshot) {
    Page("Movimientos económicos", "Vista legible del ledger operativo. No sustituye libros contables/fiscales profesionales.") {
        // The empty state and the loop do not exclude each other; with no entries forEach draws
        // nothing, so only the placeholder appears.
        if (snapshot.ledgerEntries.isEmpty()) EmptyState("Sin movimientos", "Las ventas, costos, compras, gastos y cobros irán dejando referencias aquí.")
        snapshot.ledgerEntries.forEach { entry ->
            ListItem(
                headlineContent = { Text(ledgerLabel(entry.entryType), fontWeight = FontWeight.SemiBold) },
                supportingContent = { Text("${entry.description} · ${java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(java.util.Date(entry.createdAt))}") },
                trailingContent = { Text("${if (entry.amountCents > 0) "+" else ""}${money(entry.amountCents)}", fontWeight = FontWeight.SemiBold, color = if (entry.amountCents < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) }
            )
            HorizontalDivider()
        }
        SectionTitle("Importante")
        Text("El signo del ledger operativo expresa el efecto económico/flujo de la operación para análisis interno. La clasificación contable legal, impuestos, periodificación y cierres profesionales se incorporan mediante la capa contable/fiscal correspondiente.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * Maps known entry codes to Spanish labels; an unlisted code such as "CASH_ADJUSTMENT" falls
 * through and becomes "Cash adjustment".
 */
private fun ledgerLabel(type: String) = when (type) {
    "SALE_REVENUE" -> "Venta"
    "COGS" -> "Costo de venta"
    "PURCHASE" -> "Compra"
    "PAYABLE_PAYMENT" -> "Pago a proveedor"
    "RECEIVABLE_PAYMENT" -> "Cobro de cliente"
    "EXPENSE" -> "Gasto"
    // Unknown types: turn the raw code into a capitalized phrase
    else -> type.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
}
