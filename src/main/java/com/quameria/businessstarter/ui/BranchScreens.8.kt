package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.OrganizationContext

// Draws the body of the capacity screen: a loading or error state, the capacity card for
// each role label, and one card per active branch, followed by the action button.
@Composable
internal fun ColumnScope.capacityContent(
  context: OrganizationContext?,
  state: BranchUiState,
  onPlan: () -> Unit,
) {
  // With no context, nothing below can render: loading shows a spinner, otherwise the error text,
  // or a fallback prompt when error is null. The early return also hides the plan button.
  if (context == null) {
    if (state.loading) {
      CircularProgressIndicator()
    } else {
      EmptyState("No pudimos consultar la capacidad", state.error ?: "Vuelve a consultar las sucursales.")
    }
    return
  }
  val names = mapOf(
    "BRANCH" to "Sucursales",
    "ADMIN" to "Administradores",
    "STANDARD" to "Colaboradores",
  )
  // mapOf keeps insertion order, so cards always appear as branches, admins, then standard. A key
  // absent from organizationCapacity gets no card rather than zeros.
  names.forEach { (key, label) ->
    val value = context.organizationCapacity[key] ?: return@forEach
    OutlinedCard(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
      Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(label, fontWeight = FontWeight.Bold)
        Text("${value.occupied} en uso · ${value.available} disponibles", style = MaterialTheme.typography.bodyMedium)
      }
    }
  }
  // Inactive branches are skipped, and so is any active branch with no branchCapacity entry.
  context.branches.filter { it.active }.forEach { branch ->
    val value = context.branchCapacity[branch.id] ?: return@forEach
    OutlinedCard(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
      Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(branch.name, fontWeight = FontWeight.Bold)
        Text("Bodegas: ${value.warehouses.occupied} en uso · ${value.warehouses.available} disponibles")
        Text("Puntos de venta: ${value.pos.occupied} en uso · ${value.pos.available} disponibles")
      }
    }
  }
  TextButton(onPlan, Modifier.fillMaxWidth()) { Text("Plan actual") }
  Spacer(Modifier.height(24.dp))
}
