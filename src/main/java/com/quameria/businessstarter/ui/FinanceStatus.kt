/*
 * Renders the shared status block of the finance screens and a few small finance widgets.
 * FinanceStatus reads the loading, submitting, pending, error and notice fields of FinanceState
 * and routes retries to the FinanceController. It picks retryPending when a command awaits
 * confirmation and refresh otherwise. ImpulsaFinanceSheet is the upgrade offer that FinanceScreen
 * and FlowAnalysisScreen open from their own upgrade state. EmptyCard and MetricCard are plain
 * display helpers.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState

/** Loading, error, pending-confirmation and notice lines of the finance screens, with their retry actions. */
@Composable
fun FinanceStatus(state: FinanceState, controller: FinanceController) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One bar covers both a context load and a running command.
        if (state.loading || state.submitting) LinearProgressIndicator(Modifier.fillMaxWidth(), color = So50Wine)
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // A pending command is replayed with its own reference; otherwise the context is read again.
            TextButton({ if (state.pending) controller.retryPending() else controller.refresh() }, enabled = !state.submitting) {
                // The label follows the same pending flag as the action, so it names what the
                // press will do.
                Text(if (state.pending) "Consultar resultado" else "Reintentar")
            }
        }
        // This line appears only when there is no error, since the error branch already offers the
        // same check, and it is hidden while a command is submitting.
        if (state.pending && state.error == null && !state.submitting) {
            Text("Hay una operación pendiente de confirmar.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
            TextButton({ controller.retryPending() }) { Text("Consultar resultado") }
        }
        // The notice renders independently of the error and pending lines, so it can show
        // alongside either of them.
        state.notice?.let { Text(it, color = So50Green, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun EmptyCard(text: String) {
    So50Panel(Modifier.fillMaxWidth()) { Text(text, color = So50Muted, style = MaterialTheme.typography.bodyMedium) }
}

/** The Impulsa offer for a finance function the plan does not include. */
@Composable
fun ImpulsaFinanceSheet(name: String, onDismiss: () -> Unit, onPlan: () -> Unit) {
    VSheet(name, onDismiss) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SoftlyIcon(SoftlyAsset.CROWN, null, Modifier.size(28.dp))
            Text("  Incluido en Impulsa", color = So50Wine, fontWeight = FontWeight.Bold)
        }
        Text("$name está disponible con el plan Impulsa. Activa tu plan para usarlo en tu negocio.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
        // onDismiss runs before onPlan, so the sheet closes first. Both current callers pass
        // lambdas that only clear their upgrade state.
        Button({ onDismiss(); onPlan() }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) { Text("Ver planes") }
        TextButton(onDismiss, Modifier.fillMaxWidth()) { Text("Ahora no") }
    }
}

@Composable
fun MetricCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall)
            Text(value, fontWeight = FontWeight.Bold)
        }
    }
}
