/*
 * Compose screens for inventory work: a sync-state badge, a dialog that points to the web version,
 * a dialog listing pending inventory notices, and editors for a quick stock adjustment and for
 * deactivating an item. The queue and both editors take a caller-supplied onSubmit that receives
 * an InventoryAction and a callback with a Result<String>. Each sets a local busy flag before
 * submitting, clears it in the callback, and shows any exception message as an error. The editors
 * keep a random request id in saveable state, so a resubmission after recreation sends the same
 * id. Every screen renders inside InventoryModal.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.inventory.AdjustmentReason
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.InventorySyncState
import com.quameria.businessstarter.inventory.QuickAdjustment

import java.util.UUID

/**
 * Shows a small state label for any state other than "SYNCED". States that are not names of
 * InventorySyncState fall back to a fixed review label, and only CONFLICT and FAILED_PERMANENT get
 * error colouring.
 */
@Composable
fun InventorySyncBadge(state: String) {
    // Returning early from the composable emits no UI at all, so a synced item shows no badge.
    if (state == "SYNCED") return
    // valueOf throws IllegalArgumentException for an unknown name, and runCatching turns that into
    // the fallback label. For example, "FOO" shows the review label, while "PENDING" shows its own
    // label.
    val label = runCatching { InventorySyncState.valueOf(state).label }.getOrDefault("Requiere revisión")
    val error = state in setOf("CONFLICT", "FAILED_PERMANENT")
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (error) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.secondaryContainer
        },
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Informational dialog about the web version. Its single choice opens a fixed address through the
 * platform URI handler.
 */
@Composable
internal fun InventoryWebOptions(
    onDismiss: () -> Unit,
) {
    val uri = LocalUriHandler.current
    InventoryModal(
        title = "Tu inventario también en Web",
        onDismiss = onDismiss,
    ) {
        Text(
            "La misma información. Más control.",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        InventoryNote(
            "Nimbo Mobile mantiene tu operación diaria. La web reúne bodegas, traslados, conteos " +
                "con aprobación, reposición inteligente y trazabilidad avanzada, según tu plan.",
        )
        // The click lambda is remembered with the URI handler as its key, so it keeps the same
        // instance across recompositions while the handler is unchanged.
        InventoryChoice(
            title = "Abrir en Nimbo Web",
            detail = "Consulta y administra tu negocio con la misma cuenta.",
            icon = Icons.Outlined.OpenInNew,
            onClick = remember(uri) { { uri.openUri("https://nimbo.example/acceso") } },
        )
        Text(
            "No se crea una segunda cuenta ni se duplica el inventario.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Lists every notice in snapshot.inventoryNotices as a card with a badge, an explanation chosen by
 * state, and the server message. Retry buttons send InventoryAction.Retry for that notice. busy
 * and error use plain remember, so they reset if the screen is recreated.
 */
@Composable
fun InventoryQueueModal(
    snapshot: AppSnapshot,
    onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val uri = LocalUriHandler.current
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // busy is passed to the modal while a retry is in flight.
    InventoryModal("Estado de sincronización", onDismiss, busy) {
        // With no notices, only this note appears, followed by any error text.
        if (snapshot.inventoryNotices.isEmpty()) {
            InventoryNote("No hay solicitudes de Inventarios pendientes en este dispositivo.")
        }
        snapshot.inventoryNotices.forEach { notice ->
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(notice.title, fontWeight = FontWeight.Bold)
                    InventorySyncBadge(notice.state)
                    // PENDING and SENDING share one text. Every state not listed, including
                    // FAILED_PERMANENT and unknown strings, gets the final else text.
                    Text(
                        when (notice.state) {
                            "PENDING" ->
                                "Estamos consultando si esta operación ya se confirmó. La referencia " +
                                    "se conserva para evitar duplicados."
                            "SENDING" ->
                                "Estamos consultando si esta operación ya se confirmó. La referencia " +
                                    "se conserva para evitar duplicados."
                            "FAILED_RETRYABLE" ->
                                "No se pudo confirmar la solicitud. Conéctate y vuelve a consultar con la misma referencia."
                            "REVIEW" ->
                                "Esta operación necesita una aprobación. El saldo no cambia hasta " +
                                    "que el responsable la confirme."
                            "CONFLICT" ->
                                "El artículo o sus existencias cambiaron. Revisa la versión antes de enviar una corrección."
                            else ->
                                "El servidor no aplicó esta solicitud. Revisa el motivo y corrige los datos indicados."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(notice.message, style = MaterialTheme.typography.bodySmall)
                    // Only FAILED_RETRYABLE and REVIEW notices can be retried. A single busy flag
                    // covers all cards, so while one retry runs, every retry button is disabled.
                    if (notice.state in setOf(
                            "FAILED_RETRYABLE",
                            "REVIEW",
                        )
                    ) {
                        OutlinedButton(
                            enabled = !busy,
                            onClick = remember(onSubmit, notice) {
                                {
                                    // Setting busy and clearing the previous error before
                                    // submitting means a successful callback leaves no error
                                    // shown, while a failure shows only the newest message.
                                    busy = true
                                    error = null
                                    // The retry carries only notice.id, so the request keeps its
                                    // original reference rather than getting a new one.
                                    onSubmit(InventoryAction.Retry(notice.id)) { result ->
                                        busy = false
                                        result.exceptionOrNull()?.let { error = it.message }
                                    }
                                }
                            },
                        ) {
                            // The same Retry action is labelled as an approval check for REVIEW
                            // notices.
                            Text(if (notice.state == "REVIEW") "Consultar aprobación" else "Volver a consultar")
                        }
                    }
                    // REVIEW notices also offer the web address, because approval is not done in
                    // this dialog.
                    if (notice.state == "REVIEW") {
                        TextButton(
                            onClick = remember(uri) { { uri.openUri("https://nimbo.example/acceso") } },
                        ) {
                            Text("Continuar en Nimbo Web")
                        }
                    }
                    // CONFLICT and FAILED_PERMANENT notices get no action button, only this
                    // explanation.
                    if (notice.state in setOf(
                            "CONFLICT",
                            "FAILED_PERMANENT",
                        )
                    ) {
                        Text(
                            "Revisa el motivo. Una corrección requiere una nueva solicitud; esta queda " +
                                "conservada para revisión y no se reenvía automáticamente.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // A single error line is shown below all cards, whichever notice failed.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Form for a quick stock adjustment. It builds a QuickAdjustment, checks it locally, and submits
 * it as InventoryAction.Adjust. The form fields use rememberSaveable, while busy and error use
 * plain remember and reset on recreation.
 */
@Composable
internal fun QuickAdjustmentEditor(
    item: ItemRecord,
    onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    var inbound by rememberSaveable { mutableStateOf(false) }
    var quantity by rememberSaveable { mutableStateOf("") }
    // The reason is stored as the enum name, a plain String, so it can be saved. It is turned back
    // into AdjustmentReason with valueOf when the dropdown is shown and when the form is
    // submitted.
    var reasonName by rememberSaveable { mutableStateOf("DIFFERENCE") }
    var notes by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Request reference that survives recreation, so a resend reuses it.
    val request = rememberSaveable { UUID.randomUUID().toString() }
    // The modal counts the form as dirty once quantity or notes contain non-blank text. Changing
    // only the type or the reason does not mark it dirty.
    InventoryModal(
        title = "Ajustar existencia",
        onDismiss = onDismiss,
        dirty = quantity.isNotBlank() || notes.isNotBlank(),
        busy = busy,
        footer = {
            InventorySaveFooter(
                label = "Confirmar ajuste",
                busy = busy,
                error = error,
                onSave = remember(
                    item,
                    inbound,
                    quantity,
                    reasonName,
                    notes,
                    request,
                    onSubmit,
                    onDismiss,
                ) {
                    {
                        // Any exception thrown while building or checking the adjustment becomes
                        // the error text. In that case busy is never set and onSubmit is not
                        // called.
                        try {
                            val adjustment = QuickAdjustment(
                                itemId = item.id,
                                inbound = inbound,
                                quantityMicro = positiveQuantity(quantity),
                                reason = AdjustmentReason.valueOf(reasonName),
                                notes = notes,
                                requestId = request,
                            )
                            adjustment.validate()
                            // An outbound adjustment may not exceed availableMicro, while an
                            // inbound one skips this check. For example, quantityMicro 7 against
                            // availableMicro 5 fails, and the message shows the formatted
                            // available amount. A value equal to the available amount passes,
                            // because the comparison is <=.
                            require(
                                inbound || adjustment.quantityMicro <= item.availableMicro,
                            ) {
                                "Disponible: ${qty(item.availableMicro)}. Reduce la cantidad o revisa " +
                                    "las reservas."
                            }
                            // busy is set only after every local check has passed.
                            busy = true
                            error = null
                            onSubmit(InventoryAction.Adjust(adjustment)) { result ->
                                busy = false
                                // Success closes the editor. A failure keeps it open with the
                                // message and the same request id, so pressing confirm again
                                // reuses that reference.
                                if (result.isSuccess) onDismiss()
                                result.exceptionOrNull()?.let { error = it.message }
                            }
                        } catch (failed: Exception) {
                            error = failed.message
                        }
                    }
                },
            )
        },
    ) {
        Text(item.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        InventoryNote(
            "Este cambio crea un ajuste con motivo y referencia. No modifica el saldo directamente. " +
                "La app mostrará si el servidor lo aplica o si requiere revisión.",
        )
        // The Boolean options false and true are shown as outbound and inbound.
        SimpleDropdown(
            "Tipo",
            inbound,
            listOf(false, true),
            { if (it) "Entrada" else "Salida" },
            remember(inbound) { { inbound = it } },
        )
        // The quantity label includes the item's unit name.
        LabeledTextField(
            "Cantidad (${item.unitName})",
            quantity,
            remember(quantity) { { quantity = it } },
        )
        // Options come from AdjustmentReason.entries, and a selection stores the entry's name.
        SimpleDropdown(
            "Motivo",
            AdjustmentReason.valueOf(reasonName),
            AdjustmentReason.entries,
            { it.label },
            remember(reasonName) { { reasonName = it.name } },
        )
        // The asterisk in the label appears only when OTHER is the selected reason.
        LabeledTextField(
            if (reasonName == "OTHER") "Observación *" else "Observación",
            notes,
            remember(notes) { { notes = it } },
            singleLine = false,
        )
        // Shows the same availableMicro value that the outbound check uses.
        InfoRow("Disponible confirmado", "${qty(item.availableMicro)} ${item.unitName}")
    }
}

/**
 * Asks for a reason, then submits InventoryAction.Deactivate with the item id,
 * item.details.serverVersion, the reason, and a saved request id.
 */
@Composable
internal fun DeactivateItemEditor(
    item: ItemRecord,
    onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    var reason by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val request = rememberSaveable { UUID.randomUUID().toString() }
    InventoryModal(
        title = "Desactivar artículo",
        onDismiss = onDismiss,
        dirty = reason.isNotBlank(),
        busy = busy,
        footer = {
            InventorySaveFooter(
                label = "Confirmar desactivación",
                busy = busy,
                error = error,
                onSave = remember(reason, onSubmit, item, request, onDismiss) {
                    {
                        // A blank or whitespace-only reason is rejected here without calling
                        // onSubmit.
                        if (reason.isBlank()) {
                            error = "Escribe el motivo."
                        } else {
                            busy = true
                            // The request id comes from rememberSaveable, so repeated
                            // confirmations from this editor instance all send the same id.
                            onSubmit(
                                InventoryAction.Deactivate(item.id, item.details.serverVersion, reason, request),
                            ) { result ->
                                busy = false
                                // Success closes the dialog. A failure leaves it open and shows
                                // the exception message.
                                if (result.isSuccess) onDismiss()
                                result.exceptionOrNull()?.let { error = it.message }
                            }
                        }
                    }
                },
            )
        },
    ) {
        Text(item.name, fontWeight = FontWeight.Bold)
        InventoryNote(
            "La historia se conserva. El servidor verificará reservas, llegadas, traslados y otros " +
                "compromisos antes de desactivarlo. Eliminar artículos y revertir movimientos se administran desde Web.",
        )
        // The asterisk marks the one field that the save action requires.
        LabeledTextField("Motivo *", reason, remember(reason) { { reason = it } }, singleLine = false)
    }
}
