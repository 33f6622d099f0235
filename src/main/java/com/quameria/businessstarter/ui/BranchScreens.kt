/*
 * Draws the branch screens in Jetpack Compose: sheets for choosing branches and the report scope,
 * a management list whose cards can open an archive dialog, two forms for creating a branch,
 * capacity views and a receipt download sheet. Data comes in as OrganizationContext or
 * BranchUiState, and user choices leave through the caller's lambdas. Create and archive calls
 * return a Result through a callback, which fills an error text, navigates back or, for archiving,
 * rewrites state.context. BranchManagementScreen owns deleteTarget and deleteError and passes them
 * through BranchManagementPage to each BranchCard. So a card's Eliminar sets the target, the
 * dialog appears, confirmArchive calls onArchive, and its result closes the dialog or shows why it
 * failed. Report scope is a string that is either "ALL" for the consolidated view or a branch id.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import com.quameria.businessstarter.ui.theme.BsLine
import com.quameria.businessstarter.ui.theme.BsMuted
import com.quameria.businessstarter.ui.theme.BsInk
import com.quameria.businessstarter.ui.theme.SoftlyTaupe
import com.quameria.businessstarter.ui.theme.SoftlyRose
import com.quameria.businessstarter.ui.theme.SoftlyWineDeep
import com.quameria.businessstarter.ui.theme.SoftlyWine
import androidx.compose.ui.platform.testTag
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CorporateFare
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.CapacityMetric
import com.quameria.businessstarter.organization.MobileBranch
import com.quameria.businessstarter.organization.OrganizationContext
import java.text.NumberFormat
import java.util.Locale

private fun usd(cents: Int): String = NumberFormat.getCurrencyInstance(Locale.US).format(cents / 100.0)

/**
 * Bottom sheet where several branches can be highlighted at once and the report scope is picked
 * from a menu. It keeps no selection of its own: taps are passed up through onSelect,
 * onReportSelect, onManage or onCreate, and the caller must update context for the sheet to
 * change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BranchPickerSheet(
    context: OrganizationContext,
    businessName: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    onReportSelect: (String) -> Unit,
    onManage: () -> Unit,
    onCreate: () -> Unit,
) {
    // Inactive branches are left out of both the list and the report menu, and the report label
    // below looks only in this filtered list.
    val active = context.branches.filter { it.active }
    // Open flag for the report menu; it uses plain remember, so it starts closed each time the
    // sheet enters composition.
    var reportMenu by remember { mutableStateOf(false) }
    // Label for the current scope: "ALL" gives the consolidated text, and a matching active branch
    // gives "Matriz" for the matrix or its name otherwise. An id with no active match falls back
    // to "Matriz". Example: scope "b7" naming an active non-matrix branch "Centro" shows "Centro",
    // while the id of an archived branch shows "Matriz".
    val selectedReport = when (context.reportScope) {
        "ALL" -> "Todas las sucursales · Consolidado"
        else -> active.firstOrNull { it.id == context.reportScope }?.let { if (it.matrix) "Matriz" else it.name } ?: "Matriz"
    }
    // Dismissing by swipe or scrim calls onDismiss; the column scrolls so that a long branch list
    // stays reachable inside the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(businessName, color = MobileColors.BrandDark, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text("Sucursales", color = MobileColors.Gray, fontSize = 12.sp, fontWeight = FontWeight.Black)
            active.forEach { branch ->
                val selected = branch.id in context.selectedBranchIds
                // Selected cards are filled with the brand colour and have a border width of zero;
                // unselected ones are white with a 1.5 dp outline.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(branch.id) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) MobileColors.Purple else Color.White,
                    border = BorderStroke(if (selected) 0.dp else 1.5.dp, MobileColors.InputBorder),
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The matrix branch is titled "Matriz" whatever its name; other branches
                        // show their name.
                        Text(
                            if (branch.matrix) "Matriz" else branch.name ?: "Sucursal",
                            color = if (selected) Color.White else MobileColors.Text,
                            fontWeight = FontWeight.Black,
                        )
                        // Joins the non-null parts with " · ": address "Calle 5" and phone "555"
                        // give "Calle 5 · 555", and a null phone leaves only the address. A blank
                        // result draws no line.
                        val address = listOfNotNull(branch.address, branch.phone).joinToString(" · ")
                        if (address.isNotBlank()) Text(address, color = if (selected) Color.White.copy(alpha = .78f) else MobileColors.Gray, fontSize = 11.sp)
                    }
                }
            }
            Text("Reportes para", color = MobileColors.Gray, fontSize = 12.sp, fontWeight = FontWeight.Black)
            // The Box makes the DropdownMenu open against the scope field it wraps.
            Box {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { reportMenu = true },
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    border = BorderStroke(1.5.dp, MobileColors.InputBorder),
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(selectedReport, color = MobileColors.Text, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                        Icon(Icons.Default.KeyboardArrowDown, null)
                    }
                }
                // Entries are "ALL" first, then one per active branch, using the same
                // Matriz-or-name rule as the label. The label is typed String?, so orEmpty() turns
                // a null label into empty text. Choosing an entry reports its id and then closes
                // the menu.
                DropdownMenu(expanded = reportMenu, onDismissRequest = { reportMenu = false }, modifier = Modifier.background(Color.White)) {
                    (listOf<Pair<String, String?>>(
                        "ALL" to "Todas las sucursales · Consolidado",
                    ) + active.map { it.id to if (it.matrix) "Matriz" else it.name }).forEach { (id, label) ->
                        DropdownMenuItem(text = { Text(label.orEmpty(), color = MobileColors.Text) }, onClick = { onReportSelect(id); reportMenu = false })
                    }
                }
            }
            // Manage and create only call their lambdas; neither dismisses the sheet, which is
            // left to the caller.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onManage() },
                shape = RoundedCornerShape(12.dp),
                color = MobileColors.SoftPurple,
            ) {
                Text("Administrar sucursales", color = MobileColors.Purple, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp))
            }
            Button(
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MobileColors.Purple),
            ) {
                Icon(Icons.Default.Add, null)
                Spacer(Modifier.width(8.dp))
                Text("Crear sucursal")
            }
            // The bottom spacer keeps the create button off the lower edge of the sheet.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Fallback sheet for a receipt when no app can take the share. The image download is always shown
 * and the PDF one only when payload.canShareAsPdf is true; Cerrar and dismissing both call
 * onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptShareSheet(
    payload: ReceiptSharePayload,
    onPng: () -> Unit,
    onPdf: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("No tienes ninguna app para compartir", color = MobileColors.Text, textAlign = TextAlign.Center, fontWeight = FontWeight.Black)
            Text("Descarga el recibo como imagen o PDF.", color = MobileColors.Muted2, fontSize = 12.sp, textAlign = TextAlign.Center)
            // It is never loading and always enabled here, so ButtonPrimary shows plain text that
            // calls onPng on each tap.
            ButtonPrimary("Descargar como imagen", loading = false, enabled = true, onClick = onPng)
            if (payload.canShareAsPdf) ButtonGhost("Descargar como PDF", onPdf)
            TextButton(onDismiss) { Text("Cerrar", color = MobileColors.Gray, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> DropdownField(value: String, options: List<Pair<T, String>>, onSelect: (T) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            trailingIcon = { Icon(Icons.Default.KeyboardArrowDown, null) },
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = true },
        )
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach {
                DropdownMenuItem(text = { Text(it.second) }, onClick = {
                    onSelect(it.first)
                    expanded.value = false
                })
            }
        }
    }
}

/**
 * Sheet body for choosing the operational branch, where new operations are recorded, plus an
 * optional report scope menu. The caller owns reportMenu and the selectedReport label, and
 * onSelect receives the whole MobileBranch rather than its id.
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
        // A blank business name is replaced by a fixed fallback title.
        Text(businessName.ifBlank { "Nexora" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        Text("Sucursal operativa", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Las nuevas operaciones se registran en la sucursal seleccionada.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The card whose id equals context.operationalBranchId gets primaryContainer and a check
        // icon; the others use surfaceContainerLow.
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
                        // Subtitle counting the branch's POS points: a matrix with 3 points reads
                        // "Matriz · 3 caja(s) POS", and a plain branch with none reads "0 caja(s)
                        // POS".
                        Text(
                            buildString {
                                if (branch.matrix) append("Matriz · ")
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
        // The report section needs the owner flag and at least two active branches; with one
        // active branch it is not drawn at all.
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
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Tapping sets the caller's reportMenu to true; choosing an entry in ReportMenuContent
            // or dismissing the menu sets it back to false.
            OutlinedButton(
                onClick = { reportMenu.value = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Icon(Icons.Outlined.Assessment, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                Text(selectedReport, modifier = Modifier.weight(1f))
                Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(
                expanded = reportMenu.value,
                onDismissRequest = { reportMenu.value = false },
                modifier = Modifier.fillMaxWidth(0.88f),
            ) {
                // Entries list "ALL" first and then each active branch, bolding the one equal to
                // context.reportScope.
                ReportMenuContent(activeBranches, onReportSelect, context, reportMenu)
            }
        }
            }
        }
        // Create and manage sit below the branches whether or not the report section is shown;
        // both only call their lambdas.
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

/**
 * Column-scoped variant that emits its rows into the caller's Column. onSelect(null) stands for
 * all branches and a branch id for one. The report menu appears only when the context can view
 * reports and reportableBranches is not empty.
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
    // Only active branches get a select button and an entry in the report menu.
    val activeBranches = branches.filter { it.active }
    Text("Seleccionar sucursal", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Text(tenantName, color = MaterialTheme.colorScheme.onSurfaceVariant)
    FilledTonalButton(onClick = { onSelect(null) }, modifier = Modifier.fillMaxWidth()) { Text("Todas las sucursales") }
    activeBranches.forEach { branch ->
        OutlinedButton(onClick = { onSelect(branch.id) }, modifier = Modifier.fillMaxWidth()) { Text(branch.name) }
    }
    if (context.canViewReports && reportableBranches.isNotEmpty()) {
        // The state is remembered inside the if, so it is dropped whenever the report section
        // leaves composition and starts closed when the section comes back.
        var reportMenu by remember { mutableStateOf(false) }
        HorizontalDivider()
        Text("Reportes", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Text("Esta selección cambia el ámbito del dashboard y KPIs.", color = MaterialTheme.colorScheme.onSurfaceVariant)

        // ExposedDropdownMenuBox toggles reportMenu through onExpandedChange. The read-only field
        // is the PrimaryNotEditable anchor, so tapping it opens the menu instead of a keyboard.
        ExposedDropdownMenuBox(
            expanded = reportMenu,
            onExpandedChange = { reportMenu = it },
        ) {
            // Shows context.reportBranchName as given; the label is not recomputed from
            // reportScope here.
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
                // Each active branch has an entry whose radio icon is checked and text bold when
                // its id equals context.reportScope. The menu is closed before onReportSelect is
                // called.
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
                // In this picker the consolidated entry comes last, after a divider, unlike the
                // other sheets, which list it first.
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

/**
 * Lists the branches and owns the archive confirmation. deleteTarget holds the branch awaiting
 * confirmation, with null meaning no dialog, and deleteError holds the message shown inside the
 * dialog. Both are handed down to each BranchCard, which sets them, and are read back here to draw
 * the AlertDialog.
 */
@Composable
fun BranchManagementScreen(
    state: BranchUiState,
    onBack: () -> Unit, onCreate: () -> Unit,
    onCapacity: () -> Unit,
    onArchive: (String, (Result<Unit>) -> Unit) -> Unit
) {
    val deleteTarget = remember { mutableStateOf<MobileBranch?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val context = state.context
    // The page is drawn first and the dialog after it, so the dialog sits over the list while a
    // target is set.
    Page("Sucursales", "Estructura operativa del negocio", null, onBack) { BranchManagementPage(context, state, onCreate, onCapacity, deleteTarget, deleteError) }
    // Confirm is disabled and reads "Validando..." while state.submitting is true. Cancelar only
    // clears the target and leaves any error to be reset by the next Eliminar tap.
    deleteTarget.value?.let { branch ->
        AlertDialog(onDismissRequest = { deleteTarget.value = null },
            icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            title = { Text("Eliminar ${branch.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Solo se archivará cuando no existan cajas abiertas, pedidos, liquidaciones, conteos, existencias o personal sin reasignar. Ningún comprobante histórico será eliminado.")
                    deleteError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                }
            },
            confirmButton = { Button({ confirmArchive(state, onArchive, branch, deleteTarget, deleteError) }, enabled = !state.submitting) { Text(if (state.submitting) "Validando..." else "Validar y archivar") } },
            dismissButton = { TextButton({ deleteTarget.value = null }) { Text("Cancelar") } })
    }
}

/**
 * Sends the archive request for the branch and handles its Result. On success the branch stays in
 * state.context but with active = false, so its card turns to "Eliminada", shows the history note
 * and loses Eliminar; the dialog then closes and the error is cleared. On failure the dialog stays
 * open with a message.
 */
private fun confirmArchive(state: BranchUiState, onArchive: (String, (Result<Unit>) -> Unit) -> Unit, branch: MobileBranch, deleteTarget: MutableState<MobileBranch?>, deleteError: MutableState<String?>) {
    onArchive(branch.id) { result ->
        result.onSuccess {
            // The copy runs only when state.context is not null, because ?. skips evaluating the
            // arguments, so the !! inside is not reached on a null context.
            state.context = state.context?.copy(
                branches = state.context!!.branches.map { item ->
                    if (item.id == branch.id) item.copy(active = false)
                    else item
                })
            // Clearing deleteTarget is what removes the dialog from BranchManagementScreen.
            deleteTarget.value = null
            deleteError.value = null
        }
            .onFailure {
                // A CloudApiException with status 409, 422 or 423 shows the server's message, or
                // "La eliminación fue bloqueada." when that message is null. Any other status or
                // exception type shows the generic connection message. Example: a 423 with message
                // "Hay cajas abiertas" shows that text, while a 500 shows the generic one.
                deleteError.value =
                    if (it is CloudApiException && it.status in listOf(409, 422, 423)) it.message
                        ?: "La eliminación fue bloqueada."
                    else "No fue posible completar la operación. Verifica tu conexión e intenta nuevamente."
            }
    }
}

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
            Column(Modifier.weight(1f)) {
                Text(branch.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Matrix branches show "Matriz" as the subtitle; other branches show their code.
                Text(
                    if (branch.matrix) "Matriz" else branch.code,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The chip only labels the status; its onClick does nothing.
            AssistChip(onClick = {}, label = { Text(if (branch.active) "Activa" else "Eliminada") })
        }
        if (branch.address.isNotBlank()) Text(branch.address)
        Text("${branch.points.size} caja(s) POS", style = MaterialTheme.typography.bodySmall)
        // A point's state "OPEN" reads as an open shift and "OCCUPIED" as occupied; any other
        // value, including unknown ones, reads as closed.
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
        // Archived branches stay in the list with this note, because archiving only sets active to
        // false.
        if (!branch.active) {
            Text(
                "Su historial se conserva para consultas y auditoría.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Setting deleteTarget opens the confirmation dialog in BranchManagementScreen. Clearing
        // deleteError first keeps the message from an earlier attempt out of the new dialog. The
        // button is disabled while a request is submitting.
        if (!branch.matrix && branch.active) {
            TextButton(
                onClick = { deleteTarget.value = branch; deleteError.value = null },
                enabled = !state.submitting
            ) { Text("Eliminar") }
        }
    }
}

// Marks the branch as pending deletion and clears any previous error.
private fun confirmDeleteBranch(branch: MobileBranch, deleteTargetDelegate: MutableState<MobileBranch?>, deleteErrorDelegate: MutableState<String?>) {
    deleteTargetDelegate.value = branch
    deleteErrorDelegate.value = null
}

private fun archiveBranchIfIdle(state: BranchUiState, onArchive: (String, (Result<Unit>) -> Unit) -> Unit, branch: MobileBranch, deleteTargetDelegate: MutableState<MobileBranch?>, deleteErrorDelegate: MutableState<String?>) {
    if (!state.submitting) {
        onArchive(branch.id) { result ->
            result
                .onSuccess {
                    deleteTargetDelegate.value = null
                    deleteErrorDelegate.value = null
                }
                .onFailure {
                    deleteErrorDelegate.value = it.message ?: "No se pudo validar la sucursal."
                }
        }
    }
}

/**
 * Create form fed by the "BRANCH" entry of organizationCapacity. Name, address and error use
 * rememberSaveable, so typed text survives configuration changes. The create callback writes the
 * error text, which is empty on success.
 */
@Composable
fun BranchCreateScreen(
    state: BranchUiState,
    businessName: String,
    fiscalLabel: String,
    onBack: () -> Unit,
    onCapacity: () -> Unit,
    onCreate: (String, String, (Result<Unit>) -> Unit) -> Unit
) {
    val nameDelegate = rememberSaveable { mutableStateOf("") }
    val addressDelegate = rememberSaveable { mutableStateOf("") }
    val errorDelegate = rememberSaveable { mutableStateOf("") }
    var name by nameDelegate
    var address by addressDelegate
    var error by errorDelegate
    // Null when there is no context or no "BRANCH" key; in that case the capacity panel is
    // skipped.
    val capacity = state.context?.organizationCapacity?.get("BRANCH")
    Page("Nueva sucursal", "Mismo negocio, operación local independiente", onBack = onBack) {
        capacity?.let { limit ->
            Panel {
                Eyebrow("Capacidad local")
                KeyValue("Límite total", limit.usable.toString())
                KeyValue("En uso", limit.occupied.toString())
                KeyValue("Disponibles", limit.available.toString())
                // The limit counts as exceeded when occupied passes usable: 4 in use against a
                // limit of 3 shows "Sí", and 3 against 3 shows "No".
                KeyValue("Límite excedido", if (limit.occupied > limit.usable) "Sí" else "No")
            }
        }
        Body("Negocio heredado", businessName)
        Body("Datos fiscales heredados", fiscalLabel)
        Field("Nombre operativo de la sucursal", name, { name = it }, "branch-create-name")
        Field("Dirección / referencia opcional", address, { address = it }, "branch-create-address")
        // state.canCreate decides the button: a create button when it is allowed, otherwise a
        // button that calls onCapacity.
        if (state.canCreate) {
            // Enabled once the trimmed name has any character and nothing is submitting, though
            // the untrimmed name and address are the values sent. The result sets error to "" on
            // success, which hides ErrorBanner. On failure it sets the failure's message, or the
            // fallback from orCreateError when that message is null.
            PrimaryButton(
                "Crear sucursal",
                { onCreate(name, address) { result -> error = result.exceptionOrNull()?.let { it.message.orCreateError() }.orEmpty() } },
                "branch-create-submit",
                Mode.Primary,
                enabled = name.trim().isNotEmpty() && !state.submitting
            )
        } else {
            PrimaryButton("Mejorar plan para crear otra sucursal", onCapacity, "branch-create-capacity", Mode.Primary)
        }
        // Both banners draw nothing for blank text, so an empty string hides them.
        SuccessBanner(state.successMessage)
        ErrorBanner(error)
    }
}

/**
 * Null maps to the generic create failure text; any non-null message, even a blank one, is
 * returned unchanged.
 */
private fun String?.orCreateError(): String = this ?: "No se pudo crear la sucursal."

/**
 * Create form that derives branch capacity from activeBranchCount and limits.maxBranches instead
 * of using a stored metric, and it navigates back on success. Field state uses plain remember, so
 * it is lost when the screen leaves composition or the activity is recreated.
 */
@Composable
fun BranchCreateScreen(
    state: BranchUiState,
    onBack: () -> Unit,
    onCapacity: () -> Unit,
    onCreate: (String, String, (Result<Unit>) -> Unit) -> Unit,
) {
    val context = state.context
    // available is clamped at zero: a limit of 3 with 5 active branches gives 0, not -2, and a
    // limit of 3 with 1 active gives 2. Without a context, cap is null.
    val cap = context?.let {
        CapacityMetric(
            occupied = it.activeBranchCount,
            available = (it.limits.maxBranches - it.activeBranchCount).coerceAtLeast(0),
            usable = it.limits.maxBranches,
        )
    }
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val businessName = context?.businessName.orEmpty()
    val fiscalLabel = context?.fiscalLabel.orEmpty()
    // The subtitle shows cap?.available, or 0 when there is no context.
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

/**
 * Create-form body emitted into the caller's Column. The caller owns the name, address and error
 * states, and this function writes to them. cap.available decides whether the button creates a
 * branch or opens the capacity screen.
 */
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
            // The fiscal line is skipped when the label is blank.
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
    // The name is cut to 180 characters, so pasting longer text keeps only the first 180.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it.take(180) },
        label = { Text("Nombre de sucursal") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    // The address is cut to 500 characters, and the field shows at least two lines.
    OutlinedTextField(
        value = address.value,
        onValueChange = { address.value = it.take(500) },
        label = { Text("Dirección operativa") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
    )
    // The error line and its spacer appear only after a failed create has written a message.
    if (error.value.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(error.value, color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(18.dp))
    // Enabled only for a trimmed name of two or more characters while nothing is submitting, in
    // both modes. With available at 0 or no cap, the tap calls onCapacity. Otherwise it calls
    // onCreate: success runs onBack, and failure writes the message or a fallback into error.
    // Example: with cap.available 1 and name "Norte" the tap creates; with available 0 it opens
    // capacity.
    Button(
        onClick = {
            // Without free capacity the button leads to the capacity screen instead of creating
            if ((cap?.available ?: 0) <= 0) {
                onCapacity()
            } else {
                onCreate(name.value, address.value) { result ->
                    result.onSuccess { onBack() }
                    result.onFailure { error.value = it.message ?: "No se pudo crear la sucursal." }
                }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = name.value.trim().length >= 2 && !state.submitting,
    ) {
        // The label uses the same test as the click, so it reads "Consultar capacidad" exactly
        // when the tap will open capacity.
        Text(if ((cap?.available ?: 0) > 0) "Crear sucursal" else "Consultar capacidad")
    }
    Text(
        "La identidad fiscal se hereda del negocio. La sede inicia sin ventas ni existencias.",
        modifier = Modifier.padding(top = 10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Capacity overview built from counts in the context: one card for branches and one for users,
 * each with its available count clamped at zero, then a button to the plan. A null context shows
 * an empty state instead.
 */
@Composable
fun CapacityScreen(state: BranchUiState, onBack: () -> Unit, onPlan: () -> Unit) {
    val context = state.context
    Page("Capacidad del negocio", "Cupos disponibles para tu operaci\u00f3n", onBack = onBack) {
        if (context == null) {
            EmptyState(
                "Capacidad no disponible",
                "No se obtuvo un snapshot reciente.",
            )
        } else {
            // Example: maxUsers 10 with 12 active users gives 12 in use, 10 usable and 0
            // available, and the card's bar is full.
            listOf(
                Triple("Sucursales", "Sedes activas", CapacityMetric(
                    occupied = context.activeBranchCount,
                    available = (context.limits.maxBranches - context.activeBranchCount).coerceAtLeast(0),
                    usable = context.limits.maxBranches,
                )),
                Triple("Usuarios", "Usuarios del negocio", CapacityMetric(
                    occupied = context.activeUserCount,
                    available = (context.limits.maxUsers - context.activeUserCount).coerceAtLeast(0),
                    usable = context.limits.maxUsers,
                )),
            ).forEach { (label, caption, metric) ->
                CapacityCard(label, metric, caption)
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

// Draws the body of the capacity screen: a loading or error state, the capacity card for
// each role label, and one card per active branch, followed by the action button.
@Composable
internal fun ColumnScope.capacityContent(
  context: OrganizationContext?,
  state: BranchUiState,
  onPlan: () -> Unit,
) {
  // Without a context, a spinner shows while state.loading is true; otherwise an empty state shows
  // state.error or a retry hint. The return stops the rest from drawing.
  if (context == null) {
    if (state.loading) {
      CircularProgressIndicator()
    } else {
      EmptyState("No pudimos consultar la capacidad", state.error ?: "Vuelve a consultar las sucursales.")
    }
    return
  }
  // mapOf keeps insertion order, so the cards appear as branches, admins, then standard users. The
  // keys must match those used in organizationCapacity.
  val names = mapOf(
    "BRANCH" to "Sucursales",
    "ADMIN" to "Administradores",
    "STANDARD" to "Colaboradores",
  )
  names.forEach { (key, label) ->
    val value = context.organizationCapacity[key] ?: return@forEach
    OutlinedCard(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
      Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(label, fontWeight = FontWeight.Bold)
        Text("${value.occupied} en uso · ${value.available} disponibles", style = MaterialTheme.typography.bodyMedium)
      }
    }
  }
  // Per-branch cards come only from active branches that also have an entry in branchCapacity;
  // each card shows warehouse and point-of-sale counts.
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
  // When a context exists, the plan button ends the list, followed by bottom spacing.
  TextButton(onPlan, Modifier.fillMaxWidth()) { Text("Plan actual") }
  Spacer(Modifier.height(24.dp))
}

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
    // The early return keeps the buttons and cards off screen until a context has loaded.
    if (context == null) {
        if (state.loading) CircularProgressIndicator() else EmptyState("No pudimos consultar las sucursales", state.error ?: "Vuelve a intentar.")
        return
    }
    // state.error and state.notice can both show, with the error above the notice and both ahead
    // of the buttons.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    state.notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
    // Both buttons take weight 1f and split the row evenly; maxLines 2 lets a long label wrap
    // instead of widening its button.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(onClick = onCreate, modifier = Modifier.weight(1f)) {
            Text("Crear sucursal", maxLines = 2, textAlign = TextAlign.Center)
        }
        OutlinedButton(onClick = onCapacity, modifier = Modifier.weight(1f)) {
            Text("Capacidad", maxLines = 2, textAlign = TextAlign.Center)
        }
    }
    Spacer(Modifier.height(16.dp))
    // Every branch, archived ones included, gets a card; BranchCard decides for each branch
    // whether Eliminar appears.
    context.branches.forEach { branch ->
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
            BranchCard(branch, state, deleteTarget, deleteError)
        }
        Spacer(Modifier.height(10.dp))
    }
}

// The pieces the branch screens are drawn with, in the theme's colours.

private object MobileColors {
    /**
     * Role names for the theme colours used by the sheets in this file, so changing a theme
     * constant changes every use here.
     */
    val BrandDark = SoftlyWineDeep
    val Purple = SoftlyWine
    val SoftPurple = SoftlyRose
    val Text = BsInk
    val Gray = BsMuted
    val Muted2 = SoftlyTaupe
    val InputBorder = BsLine
}

/** What a receipt share offers; the image is always offered. */
data class ReceiptSharePayload(val canShareAsPdf: Boolean)

/**
 * Full-width filled button; loading both disables it and replaces the text with an 18 dp white
 * spinner.
 */
@Composable
private fun ButtonPrimary(text: String, loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled && !loading, colors = ButtonDefaults.buttonColors(containerColor = MobileColors.Purple)) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text(text)
    }
}

/**
 * Full-width outlined button with text in the brand colour.
 */
@Composable
private fun ButtonGhost(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(text, color = MobileColors.Purple) }
}

/** The consolidated view first, then one entry per active branch; a pick closes the menu. */
@Composable
private fun ReportMenuContent(activeBranches: List<MobileBranch>, onReportSelect: (String) -> Unit, context: OrganizationContext, reportMenu: MutableState<Boolean>) {
    (listOf("ALL" to "Todas las sucursales · Consolidado") + activeBranches.map { it.id to if (it.matrix) "Matriz" else it.name }).forEach { (id, label) ->
        DropdownMenuItem(
            text = { Text(label, fontWeight = if (context.reportScope == id) FontWeight.Bold else FontWeight.Normal) },
            onClick = { reportMenu.value = false; onReportSelect(id) },
        )
    }
}

@Composable
private fun CapacityCard(label: String, metric: CapacityMetric, caption: String) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, fontWeight = FontWeight.Bold)
            Text(caption, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("${metric.occupied} / ${metric.usable} en uso · ${metric.available} disponibles", style = MaterialTheme.typography.bodyMedium)
            // The bar fraction is occupied divided by usable, clamped to 0–1: 3 of 4 gives 0.75
            // and 6 of 4 gives 1. A zero limit draws a full bar rather than dividing by zero.
            LinearProgressIndicator(progress = { if (metric.usable == 0) 1f else (metric.occupied.toFloat() / metric.usable).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Picks PrimaryButton's style: Primary draws a filled Button and Secondary an outlined one.
 */
private enum class Mode { Primary, Secondary }

/**
 * Rounded, tinted container whose content column spaces children 4 dp apart; the 12 dp bottom
 * padding separates it from the next item.
 */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

@Composable
private fun Eyebrow(text: String) {
    // Upper-cases the text, so "Capacidad local" shows as "CAPACIDAD LOCAL".
    Text(text.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
}

/**
 * Forwards the key and value unchanged to InfoRow.
 */
@Composable
private fun KeyValue(key: String, value: String) = InfoRow(key, value)

@Composable
private fun Body(label: String, value: String) {
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A blank value shows an em dash, so an empty fiscal label reads "—".
        Text(value.ifBlank { "—" }, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit, tag: String) {
    // Single-line, full-width field; testTag lets UI tests find it by a tag such as
    // "branch-create-name".
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth().padding(bottom = 10.dp).testTag(tag), label = { Text(label) }, singleLine = true)
}

/**
 * enabled defaults to true, and both styles get full width and the test tag.
 */
@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit, tag: String, mode: Mode, enabled: Boolean = true) {
    if (mode == Mode.Primary) Button(onClick, Modifier.fillMaxWidth().testTag(tag), enabled = enabled) { Text(text) }
    else OutlinedButton(onClick, Modifier.fillMaxWidth().testTag(tag), enabled = enabled) { Text(text) }
}

@Composable
private fun SuccessBanner(message: String) {
    // Draws nothing for a blank message.
    if (message.isNotBlank()) Text(message, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ErrorBanner(message: String) {
    // Same rule as SuccessBanner, drawn in the error colour.
    if (message.isNotBlank()) Text(message, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.error)
}
