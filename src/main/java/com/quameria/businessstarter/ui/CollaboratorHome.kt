/*
 * Builds a collaborator's start page. The page has a greeting and a subtitle drawn from the
 * account, organization and branch, then a two-by-two grid of shortcut cards, then a closing note.
 * Each card hands its fixed destination to onNavigate, and all navigation goes through that
 * callback. The composable keeps no state of its own and reads only the organization name from the
 * snapshot.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot

/** Inicio for a collaborator (not an administrator): who and where, and the day's shortcuts. */
@Composable
fun CollaboratorHome(accountName: String, branchName: String, snapshot: AppSnapshot, onNavigate: (AppDestination) -> Unit) {
    // A blank account name gives the plain title "Inicio". For the subtitle, listOfNotNull drops a
    // null organization and a blank branch, and the rest are joined with " · ". For example,
    // organization "Norte" with branch "Centro" gives "Norte · Sucursal Centro". If both parts are
    // missing, the subtitle falls back to "Tu jornada de hoy.".
    Page(
        if (accountName.isBlank()) "Inicio" else "Hola, $accountName",
        listOfNotNull(snapshot.organization?.name, branchName.takeIf { it.isNotBlank() }?.let { "Sucursal $it" }).joinToString(" · ").ifBlank { "Tu jornada de hoy." },
    ) {
        // Each inner list becomes one Row, and each Triple holds a label, an icon asset and a
        // destination. Adding a Triple to a row narrows every card in that row, because the cards
        // share the width equally.
        listOf(
            listOf(Triple("Vender", SoftlyAsset.POS, AppDestination.SALES), Triple("Ventas", SoftlyAsset.SALES, AppDestination.SALES_HISTORY)),
            listOf(Triple("Inventario", SoftlyAsset.EQUIPMENT513, AppDestination.PRODUCTS), Triple("Clientes", SoftlyAsset.PROFILE, AppDestination.CUSTOMERS)),
        ).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (label, asset, destination) ->
                    Card(
                        onClick = { onNavigate(destination) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(Color.White),
                        border = BorderStroke(1.dp, So50Line),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The icon has no content description, so the label below it is the
                            // only text that describes the card.
                            SoftlyIcon(asset, null, Modifier.size(48.dp))
                            Spacer(Modifier.height(7.dp))
                            Text(label, color = So50Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
        // This note sits after both rows, inside the same Page content.
        Text("Las secciones de administración las habilita el administrador del negocio.", style = MaterialTheme.typography.labelSmall, color = So50Muted)
    }
}
