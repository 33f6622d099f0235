/*
 * Shows the caller's LegalComplianceState: terms and privacy acceptance, and the account-deletion
 * request. The screen never changes that state itself. It only asks for changes through onRefresh
 * and onRequestDeletion. The typed confirmation and the acknowledgement checkbox are its only
 * local state. Both are kept with rememberSaveable, so they survive configuration changes. Both
 * are passed to onRequestDeletion together with a callback that clears the typed text once the
 * request reports it was sent.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.legal.LegalComplianceState

/** Accepted documents and the request to delete the account, as the legal controller holds them. */
@Composable
fun LegalAccountScreen(
    state: LegalComplianceState,
    onRefresh: () -> Unit,
    onRequestDeletion: (String, Boolean, (Boolean) -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // Opens the document links and the web deletion page with whatever handler the platform picks
    // for the URI.
    val uri = LocalUriHandler.current
    var confirmation by rememberSaveable { mutableStateOf("") }
    var acknowledge by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition. The checked and
    // loading guards keep it from fetching state that is already fetched, or starting a second
    // request while one is running.
    LaunchedEffect(Unit) { if (!state.checked && !state.loading) onRefresh() }
    Page("Legal y cuenta", "Documentos aceptados y eliminación de la cuenta", onBack = onBack) {
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Términos y privacidad", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                InfoRow("Estado", if (state.accepted) "Aceptados" else "Pendientes")
                InfoRow("Versión", state.bundleVersion)
                // The acceptance date row appears only when a date is held. The date is formatted
                // through MobileAccess.displayDate.
                state.acceptedAt?.let { InfoRow("Aceptados el", MobileAccess.displayDate(it)) }
                // A blank URL hides its link, so no empty address is ever handed to the URI
                // handler.
                if (state.terms.url.isNotBlank()) TextButton({ uri.openUri(state.terms.url) }) { Text("Leer términos de uso") }
                if (state.privacy.url.isNotBlank()) TextButton({ uri.openUri(state.privacy.url) }) { Text("Leer aviso de privacidad") }
            }
        }
        Spacer(Modifier.height(16.dp))
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Eliminar mi cuenta", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The request row, and the sent-date row nested inside it, appear only once a
                // deletion status exists. A requested date without a status is not shown.
                state.deletionStatus?.let { status ->
                    InfoRow("Solicitud", status)
                    state.deletionRequestedAt?.let { InfoRow("Enviada el", MobileAccess.displayDate(it)) }
                }
                if (state.deletionRequiresOwnershipResolution) Text("Antes de eliminarla, resolveremos la propiedad de tus negocios activos.", color = MaterialTheme.colorScheme.tertiary)
                Text("Se cerrarán tus sesiones. Los registros contables y fiscales se conservan el tiempo que exige la ley.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Input is cut to 40 characters as it is typed. This screen never compares the
                // text with ELIMINAR. It only trims the text and hands it to onRequestDeletion on
                // submit.
                LabeledTextField("Escribe ELIMINAR para confirmar", confirmation, { confirmation = it.take(40) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(acknowledge, { acknowledge = it })
                    Text("Entiendo que los registros se conservan", Modifier.weight(1f))
                }
                state.actionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                state.infoMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold) }
                // The button passes on the trimmed text and the checkbox value even when the text
                // is empty or the box is unchecked. It is disabled only while loading. A sent
                // result clears the typed confirmation but leaves the checkbox as it was.
                Button(
                    { onRequestDeletion(confirmation.trim(), acknowledge) { sent -> if (sent) confirmation = "" } },
                    Modifier.fillMaxWidth(),
                    enabled = !state.loading,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text(if (state.loading) "Enviando..." else "Solicitar eliminación") }
                // Offers the web route to deletion, independent of the in-app request and of the
                // loading flag.
                OutlinedButton({ uri.openUri(state.accountDeletionUrl) }, Modifier.fillMaxWidth()) { Text("Eliminar desde la web") }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
