/*
 * Shows a bottom sheet where payment gateways from the finance context are listed and can be
 * created or edited, then sent to the controller as a "finance.gateway.save" command. The gateway
 * and bank lists are read from state.context on each composition, while the form fields live in
 * remembered local state. load() copies one row into those fields, or resets them, and switches
 * the sheet from list mode to form mode. Guardar parses and checks the text fields, builds a JSON
 * payload and, when the command succeeds, returns the sheet to list mode.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GatewaySettings(state: FinanceState, controller: FinanceController, onDismiss: () -> Unit) {
    // With no context the composable emits nothing at all, not even the sheet, and onDismiss is
    // not called.
    val c = state.context ?: return
    // Both checks must pass; otherwise only the notice is shown and neither the list nor the form
    // appears.
    val allowed = c.cap("fees") && c.can("treasuryConfigure")
    val gateways = c.rows("gateways")
    // A missing treasury object gives an empty list, so the bank choice then offers only the
    // no-bank option.
    val banks = c.optJSONObject("treasury")?.rows("banks").orEmpty()
    // Holds the row being edited; it stays null for a new gateway and decides whether an id goes
    // into the payload.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var editing by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("CARD") }
    var bank by remember { mutableStateOf("") }
    // The fee and fixed cost are kept as text and parsed only on save, so a half-typed value never
    // fails while the user is still typing.
    var fee by remember { mutableStateOf("0.00") }
    var fixed by remember { mutableStateOf("0.00") }
    var active by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Skipping the partial state makes the sheet open fully expanded.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Fills the form from an existing gateway, or resets it for a new one when row is null.
    fun load(row: JSONObject?) {
        selected = row; name = row?.optString("name").orEmpty()
        // A missing or blank method falls back to CARD, the same default used for a new gateway.
        method = row?.optString("method")?.ifBlank { null } ?: "CARD"
        bank = row?.optString("bankId").orEmpty()
        // Basis points become a percent string, for example 250 gives "2.50"; a new gateway gets
        // "0.00".
        fee = "%.2f".format(java.util.Locale.US, (row?.optInt("feeBasisPoints") ?: 0) / 100.0)
        // Cents become a money string, for example 150 gives "1.50".
        fixed = "%.2f".format(java.util.Locale.US, (row?.optLong("fixedFeeCents") ?: 0L) / 100.0)
        // A missing active key counts as active; any old error is cleared on each load.
        active = row?.optBoolean("active", true) ?: true; editing = true; error = null
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        // The height is capped at 690dp and the content scrolls, so a long gateway list stays
        // reachable.
        Column(Modifier.fillMaxWidth().heightIn(max = 690.dp).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Percent, contentDescription = null, tint = So50Wine)
                Spacer(Modifier.width(9.dp))
                Text("Pasarelas y comisiones", color = So50Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
            Text("Configura el costo de cada medio de cobro. Al seleccionar una pasarela en un ingreso, la comisión se registra automáticamente.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
            if (!allowed) Text("Requiere Impulsa activo y permiso para registrar gastos.", color = MaterialTheme.colorScheme.error)
            else if (!editing) {
                if (gateways.isEmpty()) So50Panel { Text("Aún no hay pasarelas. Agrega la primera.", color = So50Muted) }
                gateways.forEach { gateway ->
                    So50Panel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Percent, contentDescription = null, tint = So50Wine)
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(gateway.optString("name"), fontWeight = FontWeight.SemiBold)
                                // For example, 275 basis points and 30 cents render as "2.75% +
                                // $0.30".
                                Text("%.2f%% + $%.2f".format(java.util.Locale.US, gateway.optInt("feeBasisPoints") / 100.0, gateway.optLong("fixedFeeCents") / 100.0), color = So50Muted, style = MaterialTheme.typography.bodySmall)
                            }
                            // As in load(), a missing active key counts as active, so no label is
                            // shown.
                            if (!gateway.optBoolean("active", true)) Text("Inactiva", style = MaterialTheme.typography.labelSmall)
                            IconButton(onClick = { load(gateway) }) { Text("Editar") }
                        }
                    }
                }
                Button(onClick = { load(null) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) { Text("Nueva pasarela") }
            } else {
                // Input is cut to 80 characters as it is typed.
                OutlinedTextField(name, { name = it.take(80) }, Modifier.fillMaxWidth(), label = { Text("Nombre") }, singleLine = true)
                FinanceChoice("Medio de pago", method, listOf("CARD" to "Tarjeta", "TRANSFER" to "Transferencia", "OTHER" to "Otro"), { method = it })
                // The empty id stands for no bank and is always the first option, followed by each
                // treasury bank's id and name.
                FinanceChoice("Banco asociado", bank, listOf("" to "Sin banco específico") + banks.map { it.optString("id") to it.optString("name") }, { bank = it })
                // The Decimal keyboard does not guarantee a valid number and the text is capped at
                // 8 characters; validity is checked only on save.
                OutlinedTextField(fee, { fee = it.take(8) }, Modifier.fillMaxWidth(), label = { Text("Comisión porcentual (%)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                MoneyInput("Costo fijo por cobro", fixed, { fixed = it }, Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) { Switch(active, { active = it }); Spacer(Modifier.width(10.dp)); Text(if (active) "Pasarela activa" else "Pasarela inactiva") }
                Text("Solo se aplicará a ingresos nuevos. Los registros anteriores no se recalculan.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cancel keeps the typed values, but the next load() overwrites all of them.
                    OutlinedButton({ editing = false }, Modifier.weight(1f)) { Text("Cancelar") }
                    Button({
                        // A null from either parser is treated as invalid input below.
                        val feePct = financeFeeBasisPoints(fee); val fixedCents = financeAmount(fixed, true)
                        if (name.isBlank() || feePct == null || fixedCents == null) error = "Revisa nombre y comisión (máximo dos decimales)." else {
                            val payload = JSONObject().put("name", name.trim()).put("method", method).put("bankId", bank).put("feeBasisPoints", feePct).put("fixedFeeCents", fixedCents).put("active", active)
                            // An id is added only when an existing row with a non-blank id was
                            // loaded; load(null) clears selected, so a new gateway is sent without
                            // one.
                            selected?.optString("id")?.takeIf { it.isNotBlank() }?.let { payload.put("id", it) }
                            // On success the sheet returns to the list, which is rebuilt from
                            // state.context; on failure the form stays open and shows the failure
                            // message.
                            controller.command("finance.gateway.save", payload) { result -> result.onSuccess { editing = false }.onFailure { error = it.message } }
                        }
                    }, Modifier.weight(1f), enabled = !state.submitting && !state.pending, colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) { Text("Guardar") }
                }
            }
            // Leaves a little empty space below the last element inside the scrolling column.
            Spacer(Modifier.height(12.dp))
        }
    }
}
