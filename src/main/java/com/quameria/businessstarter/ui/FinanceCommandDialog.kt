/*
 * Turns form input into finance commands sent through controller.command. FinanceCommandDialog is
 * an AlertDialog whose kind picks a cash movement, a transfer or a goal save. TreasuryCommandSheet
 * is a sheet for petty-fund and bank commands. Both forms check the amount with financeAmount and
 * check any required text, then build a JSONObject payload whose keys depend on kind. They close
 * through onDismiss only when the command succeeds and show the failure's message otherwise, and
 * all inputs and buttons are disabled while the state is submitting or pending.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

/**
 * One dialog for the cash commands: "IN"/"OUT" go as finance.movement with that type, plus
 * finance.transfer between boxes and finance.goal.save (a new goal, or [goal] edited).
 */
@Composable
fun FinanceCommandDialog(
    state: FinanceState,
    controller: FinanceController,
    kind: String,
    context: JSONObject,
    box: String,
    goal: JSONObject? = null,
    onDismiss: () -> Unit,
) {
    // Only unlocked boxes are offered, as id-to-name pairs.
    val boxes = context.rows("boxes").filter { !it.optBoolean("locked") }.map { it.optString("id") to it.optString("name") }
    val movement = kind == "IN" || kind == "OUT"
    var source by remember { mutableStateOf(box) }
    // The target defaults to the first unlocked box that differs from the starting box. When no
    // such box exists it stays empty, and send rejects it for a transfer.
    var target by remember { mutableStateOf(boxes.firstOrNull { it.first != box }?.first.orEmpty()) }
    var category by remember { mutableStateOf(if (kind == "IN") "CAPITAL" else "EXPENSES") }
    // When editing a goal, its target cents are shown as a two-decimal string, so 125000 becomes
    // "1250.00". A new goal starts blank.
    var amount by remember { mutableStateOf(goal?.let { java.math.BigDecimal.valueOf(it.optLong("targetCents"), 2).toPlainString() } ?: "") }
    var text by remember { mutableStateOf(goal?.optString("name").orEmpty()) }
    // Set only by the receivable search, and sent as referenceId with a movement.
    var reference by remember { mutableStateOf<JSONObject?>(null) }
    var collecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val busy = state.submitting || state.pending
    // Each pair maps a category code to its label. The label is sent as categoryName, so the code
    // and the label must stay paired.
    val categories = if (kind == "IN") listOf("CAPITAL" to "Aporte de capital", "SALES" to "Venta", "FUNDS" to "Fondos")
    else listOf("EXPENSES" to "Gasto", "PURCHASES" to "Compra", "FUNDS" to "Fondos")
    // The checks run in order, so an invalid amount hides the goal-name and box messages until the
    // amount is fixed.
    fun send() {
        val cents = financeAmount(amount)
        val payload = JSONObject()
        error = when {
            cents == null -> "Escribe un monto mayor que cero."
            kind == "finance.goal.save" && text.isBlank() -> "Escribe el nombre de la meta."
            kind == "finance.transfer" && (target.isBlank() || target == source) -> "Elige cajas distintas."
            else -> null
        }
        // Checking cents again lets the compiler treat it as non-null below.
        if (error != null || cents == null) return
        // A transfer sends its two box ids and the trimmed note. A goal sends name and
        // targetCents, plus id only when an existing goal has a non-blank id, so a new goal goes
        // without one. An "IN" or "OUT" movement sends kind as its type, with the category code
        // and label and a referenceId when a receivable was picked.
        when (kind) {
            "finance.transfer" -> payload.put("sourceBoxId", source).put("destinationBoxId", target).put("amountCents", cents).put("note", text.trim())
            "finance.goal.save" -> payload.put("name", text.trim()).put("targetCents", cents)
                .apply { goal?.optString("id")?.takeIf { it.isNotBlank() }?.let { put("id", it) } }
            else -> payload.put("type", kind).put("boxId", source).put("amountCents", cents).put("category", category)
                .put("categoryName", categories.toMap()[category]).put("description", text.trim())
                .apply { reference?.let { put("referenceId", it.optString("referenceId")) } }
        }
        // Both "IN" and "OUT" go as the single command "finance.movement", and any other kind is
        // used as the command name itself.
        controller.command(if (movement) "finance.movement" else kind, payload) { result ->
            result.onSuccess { onDismiss() }.onFailure { error = it.message }
        }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(::send, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) {
                Text(if (kind == "finance.goal.save") "Guardar meta" else "Registrar")
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Cancelar") } },
        title = {
            Text(when (kind) {
                "IN" -> "Agregar efectivo"
                "OUT" -> "Registrar gasto"
                "finance.transfer" -> "Transferir efectivo"
                else -> if (goal == null) "Crear meta" else "Editar meta"
            })
        },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (kind != "finance.goal.save") FinanceChoice(if (kind == "finance.transfer") "Caja de origen" else "Caja", source, boxes, { source = it }, !busy)
                // The destination list leaves out the current source. If the source is later
                // changed to the chosen target, the stale target stays, and send rejects the pair.
                if (kind == "finance.transfer") FinanceChoice("Caja de destino", target, boxes.filter { it.first != source }, { target = it }, !busy)
                if (movement) FinanceChoice("Motivo", category, categories, { category = it }, !busy)
                // Editing the amount clears any shown error.
                MoneyInput(if (kind == "finance.goal.save") "Monto objetivo" else "Monto", amount, { amount = it; error = null }, enabled = !busy)
                OutlinedTextField(text, { text = it.take(200) }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
                    label = { Text(when (kind) { "finance.goal.save" -> "Nombre de la meta"; "finance.transfer" -> "Nota"; else -> "Descripción" }) })
                // An entry may settle what a customer owes: the search fills the amount and keeps the reference.
                if (kind == "IN" && context.can("collect")) TextButton({ collecting = true }, enabled = !busy) {
                    Text(reference?.let { "Cobro: ${it.optString("partyName")}" } ?: "Buscar cuenta por cobrar")
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The progress bar shows only while submitting, not while pending, even though
                // both disable the form.
                if (state.submitting) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
    )
    // Picking a receivable stores its row, closes the search and fills in the description, the
    // amount and the category "SALES". For example, outstandingCents 4550 fills "45.50". The user
    // can still change these fields, and the stored reference is sent either way.
    if (collecting) FinanceCollectSearchDialog(controller, { row ->
        reference = row; collecting = false
        text = "Abono de ${row.optString("partyName")}"
        amount = java.math.BigDecimal.valueOf(row.optLong("outstandingCents"), 2).toPlainString()
        category = "SALES"
    }) { collecting = false }
}

/** Petty funds, their replenishments and bank accounts; [account] is the row acted on, null to create. */
@Composable
fun TreasuryCommandSheet(state: FinanceState, controller: FinanceController, kind: String, account: JSONObject?, onDismiss: () -> Unit) {
    // Without a context, the box picker for a new fund has no boxes to offer.
    val context = state.context ?: JSONObject()
    // named kinds ask for a name, and priced kinds ask for an amount. For example,
    // "finance.petty.replenish" is priced but not named, and "finance.bank.save" is named but not
    // priced.
    val named = kind == "finance.petty.create" || kind == "finance.bank.save"
    val priced = kind !in setOf("finance.petty.liquidate", "finance.petty.delete", "finance.bank.save")
    var name by remember { mutableStateOf(account?.optString("name").orEmpty()) }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // The source box is sent only when creating a fund.
    var source by remember { mutableStateOf("GENERAL") }
    var error by remember { mutableStateOf<String?>(null) }
    val busy = state.submitting || state.pending
    VSheet(when (kind) {
        "finance.petty.create" -> "Crear fondo de caja chica"
        "finance.petty.expense" -> "Gasto de caja chica"
        "finance.petty.replenish" -> "Reponer caja chica"
        "finance.petty.receive" -> "Recibir reposición"
        "finance.petty.liquidate" -> "Liquidar fondo"
        "finance.petty.delete" -> "Eliminar fondo"
        else -> if (account == null) "Agregar banco" else "Editar banco"
    }, onDismiss, !busy) {
        // When the form has no name field, the acted-on account's name is shown as a caption.
        account?.optString("name")?.takeIf { it.isNotBlank() && !named }?.let { Text(it, color = So50Muted) }
        if (named) OutlinedTextField(name, { name = it.take(80) }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Nombre") })
        if (priced) MoneyInput("Monto", amount, { amount = it; error = null }, enabled = !busy)
        if (kind == "finance.petty.create") FinanceChoice("Sale de", source, context.rows("boxes").map { it.optString("id") to it.optString("name") }, { source = it }, !busy)
        if (kind == "finance.petty.expense") OutlinedTextField(description, { description = it.take(200) }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Descripción") })
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({
            val cents = financeAmount(amount)
            // A name is required only for named kinds, and an amount only for priced kinds.
            error = when {
                named && name.isBlank() -> "Escribe el nombre."
                priced && cents == null -> "Escribe un monto mayor que cero."
                else -> null
            }
            if (error == null) {
                val payload = JSONObject()
                // Petty-fund kinds other than "finance.petty.receive" send the row's id as fundId,
                // while receive and bank save send it as id. It is sent only for a non-blank id,
                // so adding a new bank sends none.
                account?.optString("id")?.takeIf { it.isNotBlank() }?.let { payload.put(if (kind.startsWith("finance.petty.") && kind != "finance.petty.receive") "fundId" else "id", it) }
                if (named) payload.put("name", name.trim())
                if (priced) payload.put("amountCents", cents)
                if (kind == "finance.petty.create") payload.put("sourceBoxId", source)
                if (kind == "finance.petty.expense") payload.put("description", description.trim())
                // As in the dialog, the sheet closes only on success, and a failure leaves it open
                // with the error message.
                controller.command(kind, payload) { result -> result.onSuccess { onDismiss() }.onFailure { error = it.message } }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) { Text("Confirmar") }
    }
}
