package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.MobileBranch
import com.quameria.businessstarter.organization.OrganizationContext

// Branch management page body: notices, action buttons and one card per branch.
// Without an organization context it shows a loading indicator or an error state.
@Composable
fun ColumnScope.BranchManagementPage(
    context: OrganizationContext?,
    state: BranchUiState,
    onCreate: () -> Unit,
    onCapacity: () -> Unit,
    deleteTarget: MutableState<MobileBranch?>,
    deleteError: MutableState<String?>
) {
    if (context == null) {
        // With no context and no load in progress, the error state shows state.error, or a generic
        // retry hint when that is null.
        if (state.loading) CircularProgressIndicator() else EmptyState("No pudimos consultar las sucursales", state.error ?: "Vuelve a intentar.")
        // Return early, because the buttons and the branch cards below need a non-null context.
        return
    }
    // Error and notice are independent, so both can show at once, with the error above.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    state.notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row evenly, and two-line labels wrap instead of widening a
        // button.
        Button(onClick = onCreate, modifier = Modifier.weight(1f)) {
            Text("Crear sucursal", maxLines = 2, textAlign = TextAlign.Center)
        }
        OutlinedButton(onClick = onCapacity, modifier = Modifier.weight(1f)) {
            Text("Capacidad", maxLines = 2, textAlign = TextAlign.Center)
        }
    }
    Spacer(Modifier.height(16.dp))
    // An empty branch list leaves only the notices and buttons. Every card, including the last,
    // gets a trailing spacer.
    context.branches.forEach { branch ->
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
            branchCardContent(branch, state, deleteTarget, deleteError)
        }
        Spacer(Modifier.height(10.dp))
    }
}
