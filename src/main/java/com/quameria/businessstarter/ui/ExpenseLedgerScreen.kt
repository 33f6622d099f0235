/*
 * Shows the period's expenses. It takes the "movements" rows from the finance state's context,
 * keeps the outgoing ones, totals their cents and lists them. Two pieces of local state open
 * either a dialog to record a new expense or a detail view of a tapped row. The controller is only
 * passed on to FinanceStatus, AnalysisPeriod and the dialog, and this screen reads the state
 * without changing it.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import org.json.JSONObject

/** The period's expenses: every exit except transfers and fund moves, and the way to record one. */
@Composable
fun ExpenseLedgerScreen(state: FinanceState, controller: FinanceController) {
    // recording opens the command dialog, and detail holds the row whose detail view is open. Both
    // are lost if the screen leaves composition.
    var recording by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    HeaderContent("Gastos", "Lo que sale de tus cajas para operar el negocio.")
    val context = state.context
    // A row counts only when its type is "OUT" and its category is neither TRANSFER nor FUNDS. A
    // null context yields an empty list and a total of 0. For example, OUT/EXPENSES 1500 and
    // OUT/TRANSFER 2000 give a total of 1500.
    val expenses = context?.rows("movements").orEmpty()
        .filter { it.optString("type") == "OUT" && it.optString("category") !in setOf("TRANSFER", "FUNDS") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(17.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FinanceStatus(state, controller) }
        if (context != null) {
            item { AnalysisPeriod(state, controller) }
            item {
                So50Panel(Modifier.fillMaxWidth()) {
                    // Rows without an amountCents field add 0 to the total.
                    So50MoneyMetric("Total de gastos", expenses.sumOf { it.optLong("amountCents") }, So50Wine)
                    // The button appears only when the context grants "movement". It is disabled
                    // while a command is submitting or pending.
                    if (context.can("movement")) Button({ recording = true }, Modifier.fillMaxWidth(), enabled = !state.submitting && !state.pending,
                        colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) { Icon(Icons.Outlined.Remove, null); Text(" Registrar gasto") }
                }
            }
            if (expenses.isEmpty()) item { EmptyCard("Sin gastos en este período") }
            // Keys come from each row's id, so two rows with the same id would break the rule that
            // lazy list keys must be unique.
            items(expenses.size, key = { "expense-${expenses[it].optString("id")}" }) { FinanceMovementRow(expenses[it], context) { row -> detail = row } }
        }
    }
    // The new expense is always an "OUT" movement that starts from box "GENERAL". Dismissing the
    // dialog clears recording.
    if (recording && context != null) FinanceCommandDialog(state, controller, "OUT", context, "GENERAL") { recording = false }
    // If the context is gone by the time a row is shown, the detail view gets an empty JSONObject
    // in its place.
    detail?.let { CashMovementDetail(it, context ?: JSONObject()) { detail = null } }
}
