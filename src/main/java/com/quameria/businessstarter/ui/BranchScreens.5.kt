package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CorporateFare
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.MobileBranch

// Body of a branch card in the branch management screen: the branch icon, name and status chip,
// its address, its POS boxes, and a delete action for active, non-matrix branches.
@Composable
@Suppress("LongParameterList")
private fun BranchCard(
    branch: MobileBranch,
    state: BranchUiState,
    deleteTarget: MutableState<MobileBranch?>,
    deleteError: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (branch.matrix) Icons.Outlined.CorporateFare else Icons.Outlined.Storefront,
                null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 takes the leftover width, which pushes the chip to the right edge.
            Column(Modifier.weight(1f)) {
                Text(branch.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // A matrix branch shows "Matriz" in place of its code.
                Text(
                    if (branch.matrix) "Matriz" else branch.code,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The chip is only a status label, so its click does nothing.
            AssistChip(onClick = {}, label = { Text(if (branch.active) "Activa" else "Eliminada") })
        }
        // A blank address is skipped rather than left as an empty line.
        if (branch.address.isNotBlank()) Text(branch.address)
        Text("${branch.points.size} caja(s) POS", style = MaterialTheme.typography.bodySmall)
        // Any point state other than OPEN or OCCUPIED, including unknown values, is shown as
        // closed.
        branch.points.forEach { point ->
            Text(
                "• ${point.name} · ${
                    when (point.state) {
                        "OPEN" -> "Turno abierto"
                        "OCCUPIED" -> "Ocupada"
                        else -> "Cerrada"
                    }
                }",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (!branch.active) {
            Text(
                "Su historial se conserva para consultas y auditoría.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Matrix branches never offer deletion, and inactive ones are already deleted.
        if (!branch.matrix && branch.active) {
            // Clearing the old delete error keeps a failure from an earlier attempt from showing
            // against this branch. The button is disabled while a request is submitting, so a
            // second delete cannot start.
            TextButton(
                onClick = { deleteTarget.value = branch; deleteError.value = null },
                enabled = !state.submitting
            ) { Text("Eliminar") }
        }
    }
}
