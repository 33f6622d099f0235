package com.quameria.businessstarter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CorporateFare
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.organization.MobileBranch
import com.quameria.businessstarter.organization.OrganizationContext

/**
 * Picking a branch calls onSelect, and picking a report calls onReportSelect. These are separate,
 * so changing the report view does not change where operations are recorded.
 */
@Composable
internal fun BranchPickerSheetContent(
    businessName: String,
    activeBranches: List<MobileBranch>,
    context: OrganizationContext,
    onSelect: (MobileBranch) -> Unit,
    onCreate: () -> Unit,
    onManage: () -> Unit,
    selectedReport: String,
    onReportSelect: (String) -> Unit,
    reportMenu: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Negocio", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // A blank or whitespace-only name falls back to "Nexora".
        Text(businessName.ifBlank { "Nexora" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        Text("Sucursal operativa", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Las nuevas operaciones se registran en la sucursal seleccionada.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With an empty list no rows are drawn, but the create and manage buttons below still
        // appear.
        activeBranches.forEach { branch ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(branch) }, shape = RoundedCornerShape(18.dp),
                color = if (branch.id == context.operationalBranchId) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerLow
                },
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (branch.matrix) Icons.Outlined.CorporateFare else Icons.Outlined.Storefront,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(branch.name, fontWeight = FontWeight.Bold)
                        Text(
                            buildString {
                                if (branch.matrix) append("Matriz · ")
                                // For a matrix branch with 2 points, the row reads "Matriz · 2
                                // caja(s) POS". A branch with no points shows 0.
                                append("${branch.points.size} caja(s) POS")
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (branch.id == context.operationalBranchId) {
                        Icon(
                            Icons.Outlined.CheckCircle,
                            contentDescription = "Seleccionada",
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
        // The report selector appears only for the owner, only with at least two active branches,
        // and only when the operational branch is the matrix. Otherwise the sheet goes straight
        // from the branch list to the create and manage actions.
        if (context.owner && activeBranches.size > 1) {
            // The report view is only offered while operating from the matrix branch.
            if (activeBranches.any { it.matrix && it.id == context.operationalBranchId }) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                Text("Vista de informes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "Consulta una sede o el resultado consolidado sin cambiar dónde registras operaciones.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
        // The Box anchors the DropdownMenu to the button so the menu opens at the button's
        // top-left corner. The caller owns reportMenu, so the open or closed state lives outside
        // this composable.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { reportMenu.value = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Icon(Icons.Outlined.Assessment, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                // selectedReport is shown as passed in, because the caller decides the label for
                // the chosen report.
                Text(selectedReport, modifier = Modifier.weight(1f))
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(
                expanded = reportMenu.value,
                onDismissRequest = { reportMenu.value = false },
                modifier = Modifier.fillMaxWidth(0.88f),
            ) {
                // The menu content gets the same reportMenu state that this button sets to true
                // and dismissal sets to false.
                ReportMenuContent(activeBranches, onReportSelect, context, reportMenu)
            }
        }
            }
        }
        // Create and manage are offered regardless of context.owner.
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        TextButton(
            onClick = onCreate,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Crear sucursal")
        }
        OutlinedButton(
            onClick = onManage,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Gestionar sucursales y cajas PoS")
        }
    }
}
