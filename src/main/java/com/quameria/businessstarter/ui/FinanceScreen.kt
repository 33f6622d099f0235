package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState

/**
 * Finance overview (period, results, exports, gateways, items waiting for a manual cost) or, with
 * [mode] "ASSETS", the fixed-asset book. [onAssets] opens the other mode, [onFlow] the flow analysis; in the book, back is
 * the host's (it pops the route history), not [onAssets].
 */
@Composable
fun FinanceScreen(
    state: FinanceState,
    controller: FinanceController,
    openManualCost: (String) -> Unit,
    onAssets: () -> Unit,
    onFlow: () -> Unit,
    mode: String = "FINANCE",
) {
    var upgrade by remember { mutableStateOf<String?>(null) }
    var gateways by remember { mutableStateOf(false) }
    if (mode == "ASSETS") {
        // No back of the book's own: its list level goes back through the host, which pops the route history.
        FixedAssetsScreen(state, controller, null) { upgrade = "Activos fijos" }
    } else {
        HeaderContent("Finanzas", "Resultados, reportes y activos de tu negocio.")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(17.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FinanceStatus(state, controller)
            val context = state.context ?: return@Column
            AnalysisPeriod(state, controller)
            FinanceSummary(context)
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                OutlinedButton(onFlow, Modifier.weight(1f)) { Text("Análisis de flujo") }
                OutlinedButton(onAssets, Modifier.weight(1f)) { Text("Activos fijos") }
            }
            OutlinedButton({ if (context.cap("fees")) gateways = true else upgrade = "Pasarelas y comisiones" }, Modifier.fillMaxWidth()) { Text("Pasarelas y comisiones") }
            // Items sold without a known cost wait here until their cost is entered by hand.
            val manual = context.rows("manualCosts")
            if (manual.isNotEmpty()) So50Panel(Modifier.fillMaxWidth()) {
                So50Section("Costos pendientes", "Productos vendidos sin costo registrado.")
                manual.forEach { item -> TextButton({ openManualCost(item.optString("itemId")) }) { Text(item.optString("name")) } }
            }
            if (!context.cap("premium")) ImpulsaStatistics("Estadísticas de ventas", { upgrade = "Estadísticas de ventas" })
            FinancePeriodExport(state, controller, false) { upgrade = "Exportar reportes" }
        }
    }
    if (gateways) GatewaySettings(state, controller) { gateways = false }
    upgrade?.let { name -> ImpulsaFinanceSheet(name, { upgrade = null }) { upgrade = null } }
}
