/*
 * Shows a cash-drawer screen that opens a session when the snapshot has none and otherwise shows
 * the session's totals and a closing form. Expected cash is the session's opening cents plus the
 * amounts of the movements tagged with that session's id. Closing is two-step: the close button
 * only raises a confirmation dialog, and confirming calls onClose with the counted cents and note,
 * then clears those inputs. Amounts are typed as text and converted with parseMoneyCents.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.CashMovementRecord

@Composable
fun CashScreen(
    snapshot: AppSnapshot,
    onOpen: (Long) -> Unit,
    onClose: (Long, String) -> Unit
) {
    var opening by remember { mutableStateOf("") }; var counted by remember { mutableStateOf("") }; var note by remember { mutableStateOf("") }
    var confirmClose by remember { mutableStateOf(false) }
    val session = snapshot.cashSession
    // Only movements whose sessionId matches the open session count, so opening 10000 with moves
    // of +2500 and -500 gives expected 12000.
    val moves = if (session == null) emptyList<CashMovementRecord>() else snapshot.cashMovements.filter { it.sessionId == session.id }
    val expected = if (session == null) 0L else session.openingCents + moves.sumOf { it.amountCents }

    Page("Caja", "El efectivo se separa de las ventas, transferencias y crédito.") {
        if (session == null) {
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
                Text("Abrir caja", fontWeight=FontWeight.Bold); Text("Registra el efectivo con el que inicia el turno. Las ventas/gastos en efectivo posteriores se asociarán a esta sesión.", style=MaterialTheme.typography.bodySmall); Spacer(Modifier.height(8.dp))
                // Unparseable or negative input does nothing, with no message; zero is accepted as
                // an opening float.
                MoneyInput("Fondo inicial $", opening, { opening = it }); Spacer(Modifier.height(8.dp)); Button({ parseMoneyCents(opening)?.takeIf { it >= 0 }?.let(onOpen) }) { Text("Abrir caja") }
            } }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp)) {
                MetricCard("Fondo inicial", money(session.openingCents), modifier=Modifier.weight(1f)); MetricCard("Movimientos", money(moves.sumOf{it.amountCents}), modifier=Modifier.weight(1f)); MetricCard("Efectivo esperado", money(expected), modifier=Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp)); Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) {
                // The dialog opens only when the counted text parses; otherwise the press is
                // ignored.
                Text("Cerrar caja", fontWeight=FontWeight.Bold); MoneyInput("Efectivo contado $", counted, { counted = it }); LabeledTextField("Nota / motivo de diferencia", note, { note = it }, singleLine=false); Spacer(Modifier.height(8.dp)); Button({ if (parseMoneyCents(counted) != null) confirmClose = true }) { Text("Cerrar caja") }
            } }
        }
        SectionTitle("Movimientos recientes")
        // The empty check and the list below use every movement in the snapshot, not just the open
        // session's, capped at the first 30.
        if (snapshot.cashMovements.isEmpty()) EmptyState("Sin movimientos", "Las entradas y salidas de efectivo aparecerán aquí.")
        // Zero and positive amounts get a "+" prefix; negative amounts get no prefix here.
        snapshot.cashMovements.take(30).forEach { m -> ListItem(headlineContent={Text(m.note)}, supportingContent={Text(m.kind)}, trailingContent={Text((if(m.amountCents>=0)"+" else "")+money(m.amountCents), fontWeight=FontWeight.SemiBold)}); HorizontalDivider() }
        Spacer(Modifier.height(80.dp))
    }
    // Difference is counted minus expected, so counted 11500 against expected 12000 shows -500.
    // Dismissing only hides the dialog and keeps the typed values.
    if (confirmClose) ConfirmDialog("Confirmar cierre", "Esperado: ${money(expected)}\nContado: ${money(parseMoneyCents(counted)?:0L)}\nDiferencia: ${money((parseMoneyCents(counted)?:0L)-expected)}", "Cerrar caja", { onClose(parseMoneyCents(counted)?:0L, note); confirmClose=false; counted=""; note="" }) { confirmClose=false }
}
