/*
 * Builds an inventory report from the listed items and their movements, asks the system document
 * picker for a destination, then writes the file. PDF goes to InventoryPdfExporter and every other
 * format to InventoryExporter. The sheet stores the report and format in pending before launching
 * the picker. The picker callback reads pending and starts inventoryExportSave on the
 * composition's coroutine scope. That function toggles busy around the write, sets success or
 * error, and clears pending whatever the outcome. The cost permission is checked when the report
 * is built and again just before writing.
 */
package com.quameria.businessstarter.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.inventory.InventoryExportFormat
import com.quameria.businessstarter.inventory.InventoryExporter
import com.quameria.businessstarter.inventory.InventoryPdfExporter
import com.quameria.businessstarter.inventory.InventoryReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs on the caller's dispatcher and switches to IO only for the write, so the state updates
 * before and after it happen on the calling thread. An exception inside runCatching, including
 * those raised by kotlin.error, becomes a failed Result instead of escaping.
 */
private suspend fun inventoryExportSave(
    job: Pair<InventoryReport, InventoryExportFormat>,
    snapshot: AppSnapshot,
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    success: MutableState<Boolean>,
    pending: MutableState<Pair<InventoryReport, InventoryExportFormat>?>,
) {
    busy.value = true
    // Clears an earlier error so a successful retry doesn't keep showing the last failure.
    error.value = null
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // Costs may only be written while the user is still allowed to see them.
            if (job.first.includeCosts && !snapshot.inventoryAccess.viewCost) {
                kotlin.error("Tus permisos cambiaron. Vuelve a abrir la exportación.")
            }
            // openOutputStream returns null when the provider cannot open the uri, and the elvis
            // turns that into an error. use closes the stream even when a writer throws.
            context.contentResolver.openOutputStream(uri, "w")
                ?.use { output ->
                    if (job.second == InventoryExportFormat.PDF) {
                        InventoryPdfExporter.write(
                            job.first,
                            output,
                        )
                    } else {
                        InventoryExporter.write(
                            job.first,
                            job.second,
                            output,
                        )
                    }
                } ?: kotlin.error("No se pudo abrir el destino.")
        }
    }
    // success and error are set from the same Result, so exactly one of them changes. busy and
    // pending are reset in both cases, so the sheet can start another export.
    if (result.isSuccess) success.value = true
    result.exceptionOrNull()?.let { error.value = "No se pudo completar el archivo: ${it.message}" }
    busy.value = false
    pending.value = null
}

/**
 * Chooses the format (and costs, when the user may see them), asks where to save the file, then
 * writes the listed items through inventoryExportSave.
 */
@Composable
fun InventoryExportSheet(snapshot: AppSnapshot, items: List<ItemRecord>, filters: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Format and the cost checkbox are kept with rememberSaveable, while busy, error, success and
    // pending use plain remember and start over when the state is recreated.
    var format by rememberSaveable { mutableStateOf(InventoryExportFormat.PDF) }
    var includeCosts by rememberSaveable { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val success = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<Pair<InventoryReport, InventoryExportFormat>?>(null) }
    // The contract is built with the current format's MIME type, and the suggested file name uses
    // its extension, so both follow the dropdown.
    val destination = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(format.mime)) { uri ->
        val job = pending.value
        // A null uri means the picker closed without a choice. Either way the stale job is dropped
        // so nothing is written later.
        if (uri == null || job == null) pending.value = null
        else scope.launch { inventoryExportSave(job, snapshot, context, uri, busy, error, success, pending) }
    }
    InventoryModal("Exportar inventario", onDismiss, busy.value, footer = {
        InventorySaveFooter("Elegir dónde guardar", busy.value, error.value) {
            // Hides the previous saved message before a new export starts.
            success.value = false
            // Keeps only movements whose itemId belongs to one of the listed items, so the report
            // matches the current filter. Every movement is compared with every item.
            val movements = snapshot.inventoryMovements.filter { m -> items.any { it.id == m.itemId } }
            // The sync line reflects pending notices: for example, three notices give "3
            // operaciones aún por confirmar." and none gives the synced message.
            pending.value = InventoryReport(
                "Inventario", snapshot.organization?.name.orEmpty(), System.currentTimeMillis(),
                filters.ifBlank { "Todos los artículos" }.let { "Filtro: $it" },
                if (snapshot.inventoryNotices.isEmpty()) "Sincronizado con la nube." else "${snapshot.inventoryNotices.size} operaciones aún por confirmar.",
                includeCosts && snapshot.inventoryAccess.viewCost, items, movements,
            ) to format
            destination.launch("inventario.${format.extension}")
        }
    }) {
        SimpleDropdown("Formato", format, InventoryExportFormat.entries, { it.label }) { format = it }
        // The checkbox appears only for users allowed to see costs; for others the report never
        // includes them.
        if (snapshot.inventoryAccess.viewCost) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(includeCosts, { includeCosts = it })
            Text("Incluir costos y valor en stock")
        }
        InfoRow("Artículos", items.size.toString())
        if (success.value) Text("Archivo guardado.", color = VGreen)
    }
}
