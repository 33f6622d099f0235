package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quameria.businessstarter.organization.MobileBranch
import com.quameria.businessstarter.organization.OrganizationContext

/**
 * This extends ColumnScope so its items lay out in the caller's column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.BranchPickerSheet(
    tenantName: String,
    branches: List<MobileBranch>,
    selectedBranchId: String?,
    reportableBranches: List<MobileBranch>,
    consolidatedReportAvailable: Boolean,
    context: OrganizationContext,
    onSelect: (String?) -> Unit,
    onReportSelect: (String) -> Unit,
) {
    // Inactive branches are never offered, either as a selection or as a report scope.
    val activeBranches = branches.filter { it.active }
    Text("Seleccionar sucursal", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Text(tenantName, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Null means no single branch, which is the all-branches choice.
    FilledTonalButton(onClick = { onSelect(null) }, modifier = Modifier.fillMaxWidth()) { Text("Todas las sucursales") }
    activeBranches.forEach { branch ->
        OutlinedButton(onClick = { onSelect(branch.id) }, modifier = Modifier.fillMaxWidth()) { Text(branch.name) }
    }
    // The report section shows only when the context allows reports and at least one reportable
    // branch exists. The list only gates visibility, because the menu items come from
    // activeBranches.
    if (context.canViewReports && reportableBranches.isNotEmpty()) {
        // Because this state is remembered inside the if, it is dropped when the section leaves
        // composition, so the menu always comes back closed.
        var reportMenu by remember { mutableStateOf(false) }
        HorizontalDivider()
        Text("Reportes", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Text("Esta selección cambia el ámbito del dashboard y KPIs.", color = MaterialTheme.colorScheme.onSurfaceVariant)

        ExposedDropdownMenuBox(
            expanded = reportMenu,
            onExpandedChange = { reportMenu = it },
        ) {
            // This field is display-only. It shows reportBranchName, and the PrimaryNotEditable
            // anchor makes a tap toggle the menu instead of opening a keyboard.
            OutlinedTextField(
                value = context.reportBranchName,
                onValueChange = {},
                readOnly = true,
                label = { Text("Ámbito de reportes") },
                trailingIcon = { Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null) },
                modifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth(),
            )
            DropdownMenu(
                expanded = reportMenu,
                onDismissRequest = { reportMenu = false },
            ) {
                // The current scope is marked by matching reportScope against branch.id. The
                // matrix branch is labelled "Matriz" instead of its own name.
                activeBranches.forEach { branch ->
                    DropdownMenuItem(
                        text = { Text(if (branch.matrix) "Matriz" else branch.name, fontWeight = if (context.reportScope == branch.id) FontWeight.Bold else FontWeight.Normal) },
                        onClick = {
                            reportMenu = false
                            onReportSelect(branch.id)
                        },
                        leadingIcon = { Icon(if (context.reportScope == branch.id) Icons.Outlined.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked, contentDescription = null) },
                    )
                }
                HorizontalDivider()
                // "ALL" selects the consolidated report over every branch.
                DropdownMenuItem(
                    text = { Text("Todas las sucursales · Consolidado", fontWeight = if (context.reportScope == "ALL") FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        reportMenu = false
                        onReportSelect("ALL")
                    },
                    leadingIcon = { Icon(if (context.reportScope == "ALL") Icons.Outlined.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked, contentDescription = null) },
                )
            }
        }
    }
}
