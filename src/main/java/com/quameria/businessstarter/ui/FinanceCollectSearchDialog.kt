/*
 * Shows a dialog where the user types a client name or reason, asks the FinanceController for
 * matching collectable documents, and picks one of the returned rows. Editing the text clears
 * earlier results. The Search button runs one request at a time, and its callback fills local
 * state with parsed rows, an error message or a searched flag, which drives everything below the
 * button. Tapping a card passes that row's JSONObject to onSelect, and Close or dismissing calls
 * onDismiss.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.finance.FinanceController

import java.text.NumberFormat
import java.util.Locale

import org.json.JSONObject

@Composable
fun FinanceCollectSearchDialog(
    controller: FinanceController,
    onSelect: (JSONObject) -> Unit,
    onDismiss: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Separates "never searched" from "searched and found nothing", so the empty-result notice
    // appears only after a finished search.
    var searched by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Consulta segura por cliente") },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Consulta \u00fanicamente los datos necesarios para recibir un abono, sin acceder al historial de otra sucursal.", style = MaterialTheme.typography.bodySmall)
                // Input is capped at 120 characters. Every edit also wipes the error, the rows and
                // the searched flag, so results never stay on screen under a query they no longer
                // match.
                OutlinedTextField(query, { query = it.take(120); error = null; searched = false; rows = emptyList() }, Modifier.fillMaxWidth(), label = { Text("Nombre del cliente o motivo") }, singleLine = true)
                Button(
                    onClick = {
                        if (searching) return@Button
                        searching = true; error = null; rows = emptyList(); searched = false
                        val requested = query.trim()
                        controller.searchCollectable(requested) { result ->
                            searching = false
                            // Drops a reply for a query the user has since edited. searching is
                            // reset just before this, so the button unlocks either way. For
                            // example, searching "Ana" and then typing "Anab" before the reply
                            // arrives leaves rows empty and searched false.
                            if (query.trim() != requested) return@searchCollectable
                            searched = true
                            result.onSuccess { value ->
                                val array = value.optJSONArray("rows")
                                // If the "rows" array is missing, the result is an empty list.
                                // Entries that are not JSON objects are skipped.
                                rows = buildList { for (i in 0 until (array?.length() ?: 0)) array?.optJSONObject(i)?.let(::add) }
                            }.onFailure { error = it.message ?: "No se pudieron consultar los documentos." }
                        }
                    },
                    enabled = !searching && query.trim().length >= 3,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (searching) "Consultando..." else "Buscar") }
                // The progress bar shows only while the request is pending. The button's enabled
                // check, which also needs at least three trimmed characters, blocks a second
                // request during that time.
                if (searching) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The empty notice appears only when the search completed with no rows and no
                // error. A failure shows the error text instead.
                if (searched && rows.isEmpty() && error == null) Text("No encontramos documentos pendientes para este cliente.")
                rows.forEach { row ->
                    Card(Modifier.fillMaxWidth().clickable { onSelect(row) }, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(row.optString("partyName"), fontWeight = FontWeight.SemiBold)
                            Text("Origen: ${row.optString("branchName")}", style = MaterialTheme.typography.bodySmall)
                            Text("Documento: ${row.optString("referenceId")}", style = MaterialTheme.typography.bodySmall)
                            // The amount is stored in integer cents and formatted as US currency,
                            // so 12345 shows as $123.45. A missing key reads as 0 and shows $0.00.
                            Text("Pendiente: ${NumberFormat.getCurrencyInstance(Locale.US).format(row.optLong("outstandingCents") / 100.0)}")
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Cerrar") } }
    )
}
