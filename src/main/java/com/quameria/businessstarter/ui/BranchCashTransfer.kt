/*
 * Two Compose views move cash between branches: a dialog that builds a send request, and a list of
 * pending transfers that can be received or cancelled after a confirmation step. Both read their
 * data from arrays in the same context JSONObject. Both lock their inputs while state.submitting
 * or state.pending is true. Both send work through controller.command, whose callback gets a
 * Result: success closes the dialog and failure shows the exception message. Amounts travel as
 * whole cents.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

@Composable
fun BranchCashTransferSendDialog(
    state: FinanceState,
    controller: FinanceController,
    context: JSONObject,
    defaultBox: String,
    onDismiss: () -> Unit,
) {
    val branchRows = context.optJSONArray("transferBranches")
    // A missing array gives a count of 0, so the list is empty, and mapNotNull drops any entry
    // that is not a JSON object.
    val branches = (0 until (branchRows?.length() ?: 0)).mapNotNull { branchRows?.optJSONObject(it) }
    val availableBoxes = context.optJSONArray("boxes")
    // Only unlocked general or POS boxes can be the source of a transfer.
    val boxes = (0 until (availableBoxes?.length() ?: 0)).mapNotNull { availableBoxes?.optJSONObject(it) }
        .filter { !it.optBoolean("locked") && (it.optString("id").startsWith("GENERAL") || it.optString("id").startsWith("POS")) }
    // defaultBox is used only if it survived the filter above; a locked or non-GENERAL/POS default
    // falls back to the first eligible box. With no eligible boxes it becomes an empty string,
    // which keeps the send button disabled. Being remembered without keys, this is chosen once and
    // not recomputed when context changes.
    var source by remember { mutableStateOf(defaultBox.takeIf { candidate -> boxes.any { it.optString("id") == candidate } } ?: boxes.firstOrNull()?.optString("id").orEmpty()) }
    // With no branches the target stays empty, so sending stays disabled.
    var target by remember { mutableStateOf(branches.firstOrNull()?.optString("id").orEmpty()) }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("Traslado entre sucursales") }
    var error by remember { mutableStateOf<String?>(null) }
    // Back presses and outside taps are ignored while a request is in flight. The keys rebuild the
    // lambda so it sees the current flags.
    val dismiss = remember(state.submitting, state.pending, onDismiss) { { if (!state.submitting && !state.pending) onDismiss() } }
    // Send is enabled only with non-blank source and target and a positive amount; an unparseable
    // amount counts as 0. The click parses the text again and posts source box, destination
    // branch, cents and note.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            Button(
                enabled = !state.submitting && !state.pending && source.isNotBlank() && target.isNotBlank() && (financeAmount(amount) ?: 0L) > 0L,
                onClick = {
                val cents = financeAmount(amount)
                if (cents != null) controller.command(
                    "finance.branch.send",
                    JSONObject().put("sourceBoxId", source).put("destinationBranchId", target).put("amountCents", cents).put("note", note),
                ) { it.onSuccess { onDismiss() }; it.exceptionOrNull()?.let { exception -> error = exception.message } }
            }) { Text("Enviar dinero") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Transferir efectivo a otra sucursal") },
        text = { Column(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("El dinero saldrá de la caja de origen y quedará pendiente hasta su recepción en la otra sede.", style = MaterialTheme.typography.bodySmall)
            FinanceChoice("Caja de origen", source, boxes.map { it.optString("id") to it.optString("name") }, { source = it }, !state.submitting && !state.pending)
            FinanceChoice("Sucursal que recibe", target, branches.map { it.optString("id") to it.optString("name") }, { target = it }, !state.submitting && !state.pending)
            // Editing the amount clears any previous server error.
            MoneyInput("Monto que se enviará", amount, { amount = it; error = null }, enabled = !state.submitting && !state.pending)
            // The note is cut to its first 500 characters on every edit.
            OutlinedTextField(note, { note = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Nota") }, enabled = !state.submitting && !state.pending, maxLines = 2)
            if (error != null) Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
            if (state.submitting) LinearProgressIndicator(Modifier.fillMaxWidth())
        } },
    )
}

@Composable
fun BranchCashTransferPending(
    state: FinanceState,
    controller: FinanceController,
    context: JSONObject,
    activeBranch: String,
) {
    val items = context.optJSONArray("branchTransfers")
    // Only transfers whose status is exactly PENDING are shown; with none, nothing at all is
    // drawn.
    val transfers = (0 until (items?.length() ?: 0)).mapNotNull { items?.optJSONObject(it) }.filter { it.optString("status") == "PENDING" }
    if (transfers.isEmpty()) return
    var confirmation by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Transferencias entre sucursales", style = MaterialTheme.typography.titleMedium)
        transfers.forEach { transfer ->
            val sending = transfer.optString("sourceBranchId") == activeBranch
            // A transfer whose source is the active branch is outgoing and shows its destination
            // name; otherwise it is incoming and shows its source name.
            val destinationName = transfer.optString(if (sending) "destinationName" else "sourceName")
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(if (sending) "Enviada a $destinationName" else "Recibida desde $destinationName")
                // amountCents is divided by 100 and formatted as US currency, so 12345 shows as
                // $123.45.
                Text(NumberFormat.getCurrencyInstance(Locale.US).format(transfer.optLong("amountCents") / 100.0))
                Text("Pendiente de confirmar", style = MaterialTheme.typography.bodySmall)
                // The button does not send anything itself: it stores the command with its
                // transfer, which opens the confirmation dialog below. Outgoing transfers get the
                // cancel command and incoming ones get receive.
                Button(
                    onClick = { confirmation = (if (sending) "finance.branch.cancel" else "finance.branch.receive") to transfer },
                    enabled = !state.submitting && !state.pending,
                ) { Text(if (sending) "Cancelar y devolver a origen" else "Confirmar recepción en caja general") }
            } }
        }
    }
    // The value is copied to a local so it can be smart-cast and destructured, because
    // confirmation is a delegated var.
    val pending = confirmation
    if (pending != null) {
        val (command, transfer) = pending
        // Keying on command and transfer id gives each new confirmation a fresh, empty error.
        var error by remember(command, transfer.optString("id")) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = { Button(
                enabled = !state.submitting && !state.pending,
                onClick = { controller.command(command, JSONObject().put("id", transfer.optString("id"))) {
                    // Clearing confirmation on success closes the dialog; on failure it stays open
                    // and shows the message.
                    it.onSuccess { confirmation = null }
                    it.exceptionOrNull()?.let { exception -> error = exception.message }
                } }
            ) { Text("Confirmar") } },
            dismissButton = { TextButton(onClick = { confirmation = null }) { Text("Volver") } },
            title = { Text(if (command.endsWith("receive")) "Confirmar recepción" else "Cancelar transferencia") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The command name's suffix decides which warning is shown, matching the title
                // above.
                Text(if (command.endsWith("receive")) "Verifica que el efectivo haya llegado físicamente antes de acreditar la caja general de esta sucursal." else "El dinero regresará a la caja de origen. Confirma que aún no fue entregado.")
                if (error != null) Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
            } },
        )
    }
}
