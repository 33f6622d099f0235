/*
 * Lists each production approval in the context as a link showing its number, a status label and
 * its planned outputs; tapping one stores that row in `selected`, which opens a modal for it. The
 * modal lists inputs and outputs and offers approve, cancel, consume or complete actions,
 * depending on the row's status, state and permission flags. Each action builds a JSON payload
 * from the row and the local review fields and hands it to onSubmit under an
 * "inventory.production." command name. The callback clears busy, then closes the modal on success
 * or shows the error message on failure.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
internal fun MobileProductionApprovals(context: JSONObject?, onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit) {
    // Holds the whole row object rather than an id, so the modal keeps showing the fields as they
    // were when tapped until it is closed or another row is tapped.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    context?.objectRows("productionApprovals")?.forEach { row ->
        val status = row.optString("status")
        // Example: status "APPROVED" with state "CONSUMED" reads "En proceso", and any status not
        // listed, such as DRAFT or a missing status, falls through to "Pendiente de aprobación".
        val label = when (status) {
            "COMPLETED" -> "Registrada"; "APPROVED" -> if (row.optString("state") == "CONSUMED") "En proceso" else "Aprobada"
            "CANCELLED" -> "Cancelada"; else -> "Pendiente de aprobación"
        }
        FoodLink(row.optString("number"), "$label · ${row.objectRows("outputs").joinToString { "${it.optString("quantity")} ${it.optString("name")}" }}", Icons.Outlined.FactCheck) { selected = row }
    }
    selected?.let { row ->
        var busy by remember { mutableStateOf(false) }
        var failure by remember { mutableStateOf<String?>(null) }
        var reason by rememberSaveable { mutableStateOf("") }
        var confirmed by rememberSaveable { mutableStateOf(false) }
        // When this is null, manual-workflow rows cannot vote and no requestId is added to the
        // payload.
        val request = row.optJSONObject("workflow")?.optJSONObject("request")
        fun submit(action: String) {
            // getString and getInt throw if id or version is missing, while optInt sends 0 for a
            // missing stateVersion.
            val payload = JSONObject().put("id", row.getString("id")).put("expectedVersion", row.getInt("version"))
                .put("stateVersion", row.optInt("stateVersion")).put("reason", reason).put("finished", confirmed)
            if (request != null) payload.put("requestId", request.optString("id"))
            // Clearing failure first keeps an old error from showing while the new request runs.
            busy = true; failure = null
            // On failure the modal stays open with busy reset, so the user can edit the reason and
            // try again.
            onSubmit("inventory.production.$action", payload) { result ->
                busy = false; if (result.isSuccess) selected = null; result.exceptionOrNull()?.let { failure = it.message }
            }
        }
        MobileInventoryModal("Producción · ${row.optString("number")}", { selected = null }, busy) {
            FoodMessage("Revisión antes de registrar", "La aprobación conserva los ingredientes, cantidades, lotes y evidencia. El registro descuenta ingredientes y conserva el valor del producto terminado, sin mover caja.", Icons.Outlined.VerifiedUser)
            Text(row.optString("notes"))
            listOf("inputs" to "Ingredientes", "outputs" to "Resultado previsto").forEach { (key, title) ->
                SectionTitle(title)
                row.objectRows(key).forEach { item -> InfoRow(item.optString("name"), "${item.optString("quantity")} ${foodUnitLabel(item.optString("unit"))}") }
            }
            // Completed and cancelled rows are read-only, with no reason field and no actions.
            if (row.optString("status") !in setOf("COMPLETED", "CANCELLED")) {
                LabeledTextField("Observación de revisión", reason, { reason = it })
                if (row.optString("status") in setOf("DRAFT", "PENDING_APPROVAL")) {
                    // Manual workflows defer the vote right to the linked request
                    val canVote = if (row.optBoolean("manualWorkflow")) request?.optBoolean("can_vote") == true else row.optBoolean("canApprove")
                    // Approve and cancel are both disabled until the reason is non-blank, and that
                    // text is sent as "reason".
                    if (canVote) Button({ submit("approve") }, Modifier.fillMaxWidth(), enabled = !busy && reason.isNotBlank()) { Text("Aprobar para registrar producción") }
                    else Text("Debe revisarla otra persona autorizada en el circuito del negocio.", style = MaterialTheme.typography.bodySmall)
                    if (row.optBoolean("canOperate")) OutlinedButton({ submit("cancel") }, Modifier.fillMaxWidth(), enabled = !busy && reason.isNotBlank()) { Text("Cancelar lanzamiento") }
                }
                // Example: an APPROVED dimensional row in state PREPARED shows only the consume
                // button; once its state is CONSUMED, or for a non-dimensional row, the checkbox
                // and complete button appear instead.
                if (row.optString("status") == "APPROVED" && row.optBoolean("canOperate")) {
                    if (row.optBoolean("dimensional") && row.optString("state") == "PREPARED") Button({ submit("consume") }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Consumir insumos y empezar el proceso") }
                    else {
                        Row(verticalAlignment = Alignment.Top) {
                            Checkbox(confirmed, { confirmed = it })
                            Text("Confirmo que las unidades terminadas y la merma coinciden con el resultado aprobado.", Modifier.weight(1f))
                        }
                        // Complete needs the checkbox but no reason, and the checkbox value is
                        // what the payload sends as "finished".
                        Button({ submit("complete") }, Modifier.fillMaxWidth(), enabled = !busy && confirmed) { Text("Registrar producción") }
                    }
                }
            }
            // The message comes from the failed Result's exception; if that message is null,
            // nothing is shown.
            failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
