/*
 * Builds the period result panel and the flow analysis destination of the finance area.
 * FinanceSummary turns the context's summary object into three money metrics and a gauge.
 * FlowAnalysisScreen places that panel under the shared status lines and the period picker, then
 * adds totals per reason, the projection block and the export. Everything reads state.context, and
 * when it is null only the status lines render.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import org.json.JSONObject

/** The period's income, expenses and result, with entries and exits grouped by reason. */
@Composable
internal fun FinanceSummary(context: JSONObject) {
    // A missing summary becomes an empty object, so optLong gives 0 for each amount and the panel
    // shows zeros instead of disappearing.
    val summary = context.optJSONObject("summary") ?: JSONObject()
    So50Panel(Modifier.fillMaxWidth()) {
        So50Section("Resultado del período")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            So50MoneyMetric("Ingresos", summary.optLong("incomeCents"), So50Green, Modifier.weight(1f))
            So50MoneyMetric("Gastos", summary.optLong("expenseCents"), So50Wine, Modifier.weight(1f))
            // Only the result is drawn with its sign.
            So50MoneyMetric("Resultado", summary.optLong("netCents"), So50Ink, Modifier.weight(1f), sign = true)
        }
        So50SemiGauge(summary.optLong("expenseCents"), summary.optLong("incomeCents"), "Gastos sobre ingresos", Modifier.fillMaxWidth())
    }
}

/**
 * [onBack] is the root's way to Finanzas; the header takes no back of its own, so its back arrow is the host's,
 * which pops the route history as on other destinations.
 */
@Composable
fun FlowAnalysisScreen(state: FinanceState, controller: FinanceController, onBack: () -> Unit) {
    var upgrade by remember { mutableStateOf(false) }
    HeaderContent("Análisis de flujo", "Entradas y salidas por motivo.")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(17.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FinanceStatus(state, controller)
        // Returning from the Column lambda still lets the upgrade sheet below the Column render.
        val context = state.context ?: return@Column
        AnalysisPeriod(state, controller)
        FinanceSummary(context)
        // Transfers only move money between boxes, so they are left out of the flow.
        val groups = context.rows("movements").filter { it.optString("category") != "TRANSFER" }
            .groupBy { it.optString("type") to it.optString("categoryName").ifBlank { it.optString("category") } }
        So50Panel(Modifier.fillMaxWidth()) {
            So50Section("Por motivo", "Movimientos registrados en el período.")
            if (groups.isEmpty()) Text("Sin movimientos en este período.", color = So50Muted)
            // Groups keep the order in which their first row appears. For example, OUT rows named
            // Renta of 50000 and 25000 cents and an IN row named Venta of 100000 give "Salida ·
            // Renta" with money(75000) and "Entrada · Venta" with money(100000). A blank
            // categoryName falls back to the category code.
            groups.forEach { (key, rows) ->
                Row {
                    // Any type other than exactly OUT is labeled and coloured as an entry.
                    Text("${if (key.first == "OUT") "Salida" else "Entrada"} · ${key.second}", Modifier.weight(1f), color = So50Ink)
                    Text(money(rows.sumOf { it.optLong("amountCents") }), fontWeight = FontWeight.Bold,
                        color = if (key.first == "OUT") So50Wine else So50Green)
                }
            }
        }
        // The three known statuses each show a message. Any other status shows the projected
        // balance when a projection object exists, and nothing otherwise.
        when (analysisProjectionStatus(context)) {
            "UPGRADE" -> ImpulsaStatistics("Proyección de flujo", { upgrade = true }, detail = "Proyecta tus entradas y salidas de los próximos meses.")
            "CONSOLIDATED_SCOPE" -> Text("La proyección se consulta en el alcance Consolidado.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
            "INSUFFICIENT_HISTORY" -> Text("Aún no hay historial suficiente para proyectar.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
            else -> context.optJSONObject("projection")?.let { InfoRow("Saldo proyectado", it.amount("balanceCents")) }
        }
        // The export shares the upgrade flag with the projection offer, so both open the same
        // sheet.
        AnalysisExport(state, controller) { upgrade = true }
    }
    if (upgrade) ImpulsaFinanceSheet("Análisis avanzado", { upgrade = false }) { upgrade = false }
}
