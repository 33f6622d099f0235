package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameria.businessstarter.organization.OrganizationContext
import java.text.NumberFormat
import java.util.Locale

private fun usd(cents: Int): String = NumberFormat.getCurrencyInstance(Locale.US).format(cents / 100.0)

/**
 * The branch picker passes branch ids to onSelect. onReportSelect receives either "ALL" or a
 * branch id.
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
    // Inactive branches are left out of both the selection list and the report menu, so neither
    // can be picked here.
    val active = context.branches.filter { it.active }
    var reportMenu by remember { mutableStateOf(false) }
    // "ALL" means the consolidated report. Any other scope is looked up only among active
    // branches. An inactive or unknown id, or a non-matrix branch with a null name, falls back to
    // the "Matriz" label.
    val selectedReport = when (context.reportScope) {
        "ALL" -> "Todas las sucursales · Consolidado"
        else -> active.firstOrNull { it.id == context.reportScope }?.let { if (it.matrix) "Matriz" else it.name } ?: "Matriz"
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The content scrolls because the number of active branches has no upper bound.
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
                        // The matrix branch is always labelled "Matriz", even if it has a name.
                        // Other branches show their name, or "Sucursal" when the name is null.
                        Text(
                            if (branch.matrix) "Matriz" else branch.name ?: "Sucursal",
                            color = if (selected) Color.White else MobileColors.Text,
                            fontWeight = FontWeight.Black,
                        )
                        // Null parts are dropped before joining, so the address can be "Calle 1 ·
                        // 555", "555" or empty. A blank result hides the line completely.
                        val address = listOfNotNull(branch.address, branch.phone).joinToString(" · ")
                        if (address.isNotBlank()) Text(address, color = if (selected) Color.White.copy(alpha = .78f) else MobileColors.Gray, fontSize = 11.sp)
                    }
                }
            }
            Text("Reportes para", color = MobileColors.Gray, fontSize = 12.sp, fontWeight = FontWeight.Black)
            // The Box anchors the dropdown menu to the report selector surface above it.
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
                // The "ALL" entry always comes first, followed by one entry per active branch in
                // list order. Labels are nullable because branch names can be null, and a null
                // name shows as an empty item. Every pick reports the id and closes the menu.
                DropdownMenu(expanded = reportMenu, onDismissRequest = { reportMenu = false }, modifier = Modifier.background(Color.White)) {
                    (listOf<Pair<String, String?>>(
                        "ALL" to "Todas las sucursales · Consolidado",
                    ) + active.map { it.id to if (it.matrix) "Matriz" else it.name }).forEach { (id, label) ->
                        DropdownMenuItem(text = { Text(label.orEmpty(), color = MobileColors.Text) }, onClick = { onReportSelect(id); reportMenu = false })
                    }
                }
            }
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
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * The receipt sheet offers downloads instead of sharing. The image option is always shown.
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
            ButtonPrimary("Descargar como imagen", loading = false, enabled = true, onClick = onPng)
            // The PDF option appears only when the payload allows it.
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
