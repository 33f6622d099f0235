package com.quameria.businessstarter.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.inventory.InventoryExportFormat
import com.quameria.businessstarter.inventory.InventoryExporter
import com.quameria.businessstarter.inventory.InventoryPdfExporter
import com.quameria.businessstarter.inventory.InventoryReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    error.value = null
    // runCatching turns the permission check, a missing stream and writer exceptions into a failed
    // Result, so busy and pending are reset below instead of the exception escaping.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // Costs may only be written while the user is still allowed to see them.
            if (job.first.includeCosts && !snapshot.inventoryAccess.viewCost) {
                kotlin.error("Tus permisos cambiaron. Vuelve a abrir la exportación.")
            }
            // A null stream means the destination could not be opened; this is reported as an
            // error, not silently skipped.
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
    if (result.isSuccess) success.value = true
    result.exceptionOrNull()?.let { error.value = "No se pudo completar el archivo: ${it.message}" }
    busy.value = false
    // pending is cleared after success and failure alike, so a retry needs the export job chosen
    // again.
    pending.value = null
}
