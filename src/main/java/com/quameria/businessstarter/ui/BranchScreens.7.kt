package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.CapacityMetric

@Composable
fun BranchCreateScreen(
    state: BranchUiState,
    onBack: () -> Unit,
    onCapacity: () -> Unit,
    onCreate: (String, String, (Result<Unit>) -> Unit) -> Unit,
) {
    val context = state.context
    // Without a context there is no metric, and every capacity check below treats that as 0
    // available.
    val cap = context?.let {
        CapacityMetric(
            "Sucursales",
            it.activeBranchCount,
            it.limits.maxBranches,
            "Sedes activas",
        )
    }
    // remember keeps the typed values across recompositions but not across activity recreation.
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val businessName = context?.businessName.orEmpty()
    val fiscalLabel = context?.fiscalLabel.orEmpty()
    // Shows 0 when the context has not loaded yet.
    Page("Nueva sucursal", "Capacidad disponible: ${cap?.available ?: 0}", null, onBack) {
        BranchCreateContent(
            name = name,
            address = address,
            state = state,
            cap = cap,
            onCapacity = onCapacity,
            onCreate = onCreate,
            onBack = onBack,
            error = error,
            businessName = businessName,
            fiscalLabel = fiscalLabel,
        )
    }
}

@Composable
internal fun ColumnScope.BranchCreateContent(
    name: MutableState<String>,
    address: MutableState<String>,
    state: BranchUiState,
    cap: CapacityMetric?,
    onCapacity: () -> Unit,
    onCreate: (String, String, (Result<Unit>) -> Unit) -> Unit,
    onBack: () -> Unit,
    error: MutableState<String>,
    businessName: String,
    fiscalLabel: String,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
        ) {
            Text("Negocio propietario", style = MaterialTheme.typography.labelMedium)
            Text(businessName, fontWeight = FontWeight.Bold)
            // The fiscal line is omitted rather than shown empty.
            if (fiscalLabel.isNotBlank()) {
                Text(
                    fiscalLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it.take(180) },
        label = { Text("Nombre de sucursal") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = address.value,
        onValueChange = { address.value = it.take(500) },
        label = { Text("Dirección operativa") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
    )
    if (error.value.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(error.value, color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(18.dp))
    Button(
        onClick = {
            // Without free capacity the button leads to the capacity screen instead of creating
            if ((cap?.available ?: 0) <= 0) {
                onCapacity()
            } else {
                // Name and address are passed as typed, untrimmed. Success leaves the screen;
                // failure shows the message, or the fallback text when the message is null.
                onCreate(name.value, address.value) { result ->
                    result.onSuccess { onBack() }
                    result.onFailure { error.value = it.message ?: "No se pudo crear la sucursal." }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = name.value.trim().length >= 2 && !state.submitting,
    ) {
        // Label and click action both read the same capacity value, so the text always matches
        // what a tap will do.
        Text(if ((cap?.available ?: 0) > 0) "Crear sucursal" else "Consultar capacidad")
    }
    Text(
        "La identidad fiscal se hereda del negocio. La sede inicia sin ventas ni existencias.",
        modifier = Modifier.padding(top = 10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun CapacityScreen(state: BranchUiState, onBack: () -> Unit, onPlan: () -> Unit) {
    val context = state.context
    Page("Capacidad del negocio", "Cupos disponibles para tu operaci\u00f3n", onBack = onBack) {
        // No snapshot means no metrics and no plan button.
        if (context == null) {
            EmptyState(
                "Capacidad no disponible",
                "No se obtuvo un snapshot reciente.",
            )
        } else {
            // Both metrics come from the same context snapshot, so their counts are consistent
            // with each other.
            listOf(
                CapacityMetric(
                    "Sucursales",
                    context.activeBranchCount,
                    context.limits.maxBranches,
                    "Sedes activas",
                ),
                CapacityMetric(
                    "Usuarios",
                    context.activeUserCount,
                    context.limits.maxUsers,
                    "Usuarios del negocio",
                ),
            ).forEach { metric ->
                CapacityCard(metric)
                Spacer(Modifier.height(10.dp))
            }
            Button(
                onClick = onPlan,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Ver plan y límites")
            }
        }
    }
}
