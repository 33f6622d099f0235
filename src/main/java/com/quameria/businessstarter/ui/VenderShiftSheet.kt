/*
 * Renders the sheet that opens or closes a cash shift for the selected point, reading everything
 * from the JSON context held in VenderState. Opening shows how much cash must move from the vault,
 * given any fund reserved from the previous shift. Closing compares counted cash with expected
 * cash, asks for a note and confirmation when they differ, lets part of the cash stay as the next
 * shift's fund, and gathers card settlements from CardSettlementEditor rows into a shared map
 * through a callback. The confirm button checks the input, builds a payload and passes it to
 * c.submit as "shift.open" or "shift.close"; failed checks and failed submits both show up as
 * error text.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.vender.VenderController
import com.quameria.businessstarter.vender.VenderState

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun VenderShiftSheet(
    open: Boolean,
    state: VenderState,
    c: VenderController,
    onDismiss: () -> Unit
) {
    // When there is no context the sheet draws nothing and does not call onDismiss.
    val context = state.context ?: return
    val session = context.optJSONObject("shift")
    val sessionId = session?.optString("id")
    val treasuryOpen = context.optJSONObject("treasuryOpen")
    // A missing treasuryOpen object means nothing is reserved, so every opening amount counts as a
    // vault top-up.
    val reserved = treasuryOpen?.optLong("reservedCents") ?: 0L
    // vaultAvailable stays null when the key is absent, which is not the same as zero: null shows
    // the refresh hint and blocks opening in the confirm handler.
    val vaultAvailable = treasuryOpen
        ?.takeIf { it.has("vaultAvailableCents") }
        ?.optLong("vaultAvailableCents")
    // Keyed on open and sessionId, so switching between opening and closing, or to another
    // session, resets the field; when opening it is prefilled with the reserved fund.
    var amount by rememberSaveable(open, sessionId) {
        mutableStateOf(if (open && reserved > 0) financeDecimal(reserved) else "")
    }
    var note by rememberSaveable(open, sessionId) { mutableStateOf("") }
    var adjustmentConfirmed by rememberSaveable(open, sessionId) { mutableStateOf(false) }
    // Keyed only on sessionId, unlike amount and note, so this choice survives a switch between
    // opening and closing for the same session.
    var retainBase by rememberSaveable(sessionId) { mutableStateOf(false) }
    var retainedAmount by rememberSaveable(sessionId) {
        mutableStateOf(financeDecimal(session?.optLong("openingCents") ?: 0L))
    }
    var showCardDetails by rememberSaveable(sessionId) { mutableStateOf(false) }
    // Plain remember, so the chosen settlements are not saved across recreation; keying on
    // sessionId empties the map when the session changes.
    val cardSettlements = remember(sessionId) { mutableStateMapOf<String, JSONObject>() }
    // Not keyed, so an old message stays visible until the next confirm attempt clears or replaces
    // it.
    var error by remember { mutableStateOf<String?>(null) }
    // The sheet shows when opening, or when closing an existing session; otherwise the else branch
    // dismisses it.
    if (open || session != null) {
        val expected = session?.optLong("expectedCents") ?: 0L
        val counted = financeAmount(amount, true)
        // retained is 0 with the switch off, but null when the switch is on and the text does not
        // parse, which makes the retained-fund check fail at confirm time.
        val retained = if (retainBase) financeAmount(retainedAmount, true) else 0L
        val editable = !state.submitting && !state.pending
        // Any edit to the counted amount, or a new expected value, clears the confirmation, so the
        // user must confirm again for the new difference.
        LaunchedEffect(amount, expected) { adjustmentConfirmed = false }
        VSheet(
            if (open) "Abrir caja" else "Cerrar caja",
            onDismiss = { if (!state.submitting) onDismiss() }
        ) {
            if (open) {
                if (reserved > 0L) VCard {
                    Text("Fondo reservado del turno anterior", fontWeight = FontWeight.Bold)
                    Text(money(reserved), color = VGreen, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Se usará una sola vez; aumenta el fondo inicial si necesitas completarlo desde bóveda.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                MoneyInput(
                    "Monto de apertura / Fondo de caja",
                    amount,
                    { amount = it },
                    Modifier.testTag("shift.opening"),
                    enabled = editable
                )
                Text("Origen: Caja General · Efectivo en bóveda", fontWeight = FontWeight.SemiBold)
                Text("Disponible: ${vaultAvailable?.let(::money) ?: "Actualiza los saldos"}")
                // The transfer lines need both a parsed amount and a known vault balance. Example:
                // reserved 5000, entered 12000, vault 10000 gives a top-up of 7000 and 3000 left
                // in the vault.
                counted?.let { value ->
                    vaultAvailable?.let { available ->
                        val topUp = (value - reserved).coerceAtLeast(0L)
                        InfoRow("De bóveda a POS", money(topUp))
                        if (topUp <= available) {
                            InfoRow("Bóveda después de abrir", money(available - topUp))
                            InfoRow("Fondo inicial POS", money(value))
                        } else {
                            Text(
                                "El efectivo de bóveda no cubre este fondo.",
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        if (value < reserved) {
                            Text(
                                "Tu gaveta conserva ${money(reserved)}. Traslada la diferencia a bóveda antes de usar un fondo menor.",
                                color = VOrange,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            } else {
                // An empty object stands in for a missing summary, so the rows below never read
                // from null.
                val summary = context.optJSONObject("summary") ?: JSONObject()
                VCard {
                    Text("Resumen del turno", fontWeight = FontWeight.Bold)
                    InfoRow("Ventas entregadas", amount(summary, "salesCents"))
                    if (session!!.has("openingCents")) {
                        InfoRow("Fondo inicial", amount(session, "openingCents"))
                    }
                    InfoRow("Efectivo esperado", money(expected))
                }
                MoneyInput(
                    "Efectivo contado",
                    amount,
                    { amount = it },
                    Modifier.testTag("shift.counted"),
                    enabled = editable
                )
                // Example: expected 10000 and counted 9500 shows a shortage of 500 in orange;
                // equal amounts show the match in green.
                counted?.let {
                    Text(
                        when {
                            it == expected -> "El efectivo coincide"
                            it < expected -> "Faltante: ${money(expected - it)}"
                            else -> "Sobrante: ${money(it - expected)}"
                        },
                        modifier = Modifier.testTag("shift.difference"),
                        color = if (it == expected) VGreen else VOrange
                    )
                }
                // The note is cut to 200 characters as it is typed.
                OutlinedTextField(
                    note,
                    { note = it.take(200) },
                    modifier = Modifier.fillMaxWidth().testTag("shift.note"),
                    enabled = editable,
                    label = {
                        Text(
                            if (counted != null && counted != expected) "Motivo de la diferencia"
                            else "Nota (opcional)"
                        )
                    }
                )
                // The confirmation checkbox appears only when a parsed count differs from the
                // expected amount.
                if (counted != null && counted != expected) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            adjustmentConfirmed,
                            { adjustmentConfirmed = it },
                            modifier = Modifier.testTag("shift.adjustment"),
                            enabled = editable
                        )
                        Text(
                            "Confirmo registrar este faltante o sobrante.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                VCard {
                    Text("Fondo del próximo turno", fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(
                            retainBase,
                            { retainBase = it },
                            modifier = Modifier.testTag("shift.retain"),
                            enabled = editable
                        )
                        Text(
                            if (retainBase) "Dejar fondo en la gaveta" else "Enviar todo a Caja General",
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                    if (retainBase) {
                        MoneyInput(
                            "Fondo que queda reservado",
                            retainedAmount,
                            { retainedAmount = it },
                            Modifier.testTag("shift.retained"),
                            enabled = editable
                        )
                    }
                    // Example: counted 15000 with 5000 retained shows 10000 going back to the
                    // vault; the row is hidden when the retained amount is unparsed or larger than
                    // the count.
                    if (counted != null && retained != null && retained <= counted) {
                        InfoRow("Efectivo que vuelve a bóveda", money(counted - retained))
                    }
                    Text(
                        "El fondo retenido sigue en el POS; estará reservado hasta abrir el siguiente turno.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Each entry in digitalClose is a card receipt with grossCents, and may also have
                // feeCents, state and paymentId.
                val cardReceipts = rows(context, "digitalClose")
                VCard {
                    Text("Cobros digitales", fontWeight = FontWeight.Bold)
                    if (summary.has("bankCents")) {
                        InfoRow("Tarjeta y transferencia del turno", amount(summary, "bankCents"))
                    }
                    Text(
                        "Los cobros digitales no se suman al efectivo contado.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (cardReceipts.isEmpty()) {
                        Text(
                            "Sin abonos de tarjeta pendientes de registrar en este turno.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        val gross = cardReceipts.sumOf { it.optLong("grossCents") }
                        InfoRow("Bruto tarjeta", money(gross))
                        // Total fees are shown only if every receipt has a non-null fee; a single
                        // missing fee switches to the warning text.
                        val fees = if (cardReceipts.all { it.has("feeCents") && !it.isNull("feeCents") }) {
                            cardReceipts.sumOf { it.optLong("feeCents") }
                        } else {
                            null
                        }
                        if (fees != null) {
                            InfoRow("Comisión ya registrada", money(fees))
                            InfoRow("Neto tras comisión", money(gross - fees))
                        } else {
                            Text(
                                "Comisión no indicada en algunos cobros",
                                color = VOrange,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Settlement editors are offered only when the context allows card
                        // settling and at least one receipt is not yet SETTLED.
                        if (context.optBoolean("treasuryCardSettle")) {
                            val pending = cardReceipts.any { it.optString("state") != "SETTLED" }
                            if (pending) {
                                TextButton({ showCardDetails = !showCardDetails }) {
                                    Text(
                                        if (showCardDetails) "Ocultar detalle de abonos"
                                        else "Registrar abonos y comisiones"
                                    )
                                }
                                if (showCardDetails) {
                                    // Each unsettled receipt gets an editor. Its callback stores
                                    // the settlement under the receipt's paymentId, or removes it
                                    // when the editor reports null, so the map holds only receipts
                                    // ticked as received.
                                    cardReceipts.filter { it.optString("state") != "SETTLED" }
                                        .forEach { row ->
                                            CardSettlementEditor(
                                                row,
                                                rows(context, "treasuryBanks"),
                                                editable
                                            ) { settlement ->
                                                val key = row.getString("paymentId")
                                                if (settlement == null) cardSettlements.remove(key)
                                                else cardSettlements[key] = settlement
                                            }
                                        }
                                }
                            }
                        }
                    }
                }
                Text(
                    "Las cuentas por cobrar y las cotizaciones conservan su estado al cerrar.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            error?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("shift.error"),
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Checks run in order and the first failure stops the submit; require also throws
            // IllegalArgumentException, so every check ends up in the catch below.
            Button({
                try {
                    val value = counted ?: throw IllegalArgumentException("Escribe un importe válido.")
                    val payload = JSONObject().put("pointId", state.selectedPoint)
                    if (open) {
                        // Example: reserved 5000, value 12000 and vault 6000 is rejected, because
                        // the 7000 top-up is more than the vault holds; a null vault balance is
                        // always rejected.
                        if (value < reserved) throw IllegalArgumentException(
                            "El fondo inicial no puede ser menor que el efectivo reservado."
                        )
                        if (vaultAvailable == null || value - reserved > vaultAvailable) {
                            throw IllegalArgumentException(
                                "Actualiza los saldos o reduce el fondo: no hay efectivo suficiente en bóveda."
                            )
                        }
                        // An accepted opening always asks to use the reserved fund.
                        payload.put("openingCents", value).put("useReserved", true)
                    } else {
                        // A count that differs from the expected amount needs both a non-blank
                        // note and the ticked confirmation.
                        if (value != expected && note.isBlank()) throw IllegalArgumentException("Explica el faltante o sobrante.")
                        require(value == expected || adjustmentConfirmed) {
                            "Confirma la diferencia de efectivo."
                        }
                        require(retained != null && retained <= value) {
                            "El fondo reservado no puede superar el efectivo contado."
                        }
                        // Entries marked with a fee of -1 (missing, or larger than the gross), or
                        // with a blank bank, fail here.
                        require(cardSettlements.values.all {
                            it.optString("bankId").isNotBlank() && it.optLong("actualFeeCents", -1L) >= 0L
                        }) { "Revisa el banco y la comisión de los abonos seleccionados." }
                        payload.put("sessionId", session!!.getString("id"))
                            .put("expectedCents", expected)
                            .put("countedCents", value)
                            .put("note", note)
                            .put("confirmAdjustment", value == expected || adjustmentConfirmed)
                            .put("retainedCents", retained)
                        // cardSettlements is sent only when at least one receipt was ticked as
                        // received.
                        if (cardSettlements.isNotEmpty()) {
                            payload.put("cardSettlements", JSONArray(cardSettlements.values.toList()))
                        }
                    }
                    // The old error is cleared before submitting, so only a new failure message
                    // shows.
                    error = null
                    // On success the sheet closes; on failure the exception message becomes the
                    // error text and the sheet stays open.
                    c.submit(if (open) "shift.open" else "shift.close", payload) { result ->
                        if (result.isSuccess) onDismiss()
                        result.exceptionOrNull()?.let { failure -> error = failure.message }
                    }
                } catch (failure: IllegalArgumentException) {
                    error = failure.message
                }
            }, modifier = Modifier.fillMaxWidth().testTag("shift.confirm"), enabled = editable, colors = ButtonDefaults.buttonColors(
                containerColor = if (open) VGreen else VWine
            )) {
                Icon(Icons.Outlined.PointOfSale, null)
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        // The submitting label takes priority over the mode labels.
                        state.submitting -> "Confirmando…"
                        open -> "Abrir turno"
                        else -> "Confirmar cierre"
                    }
                )
            }
        }
    } else {
        // With nothing to open or close, onDismiss runs once after composition instead of during
        // it.
        LaunchedEffect(Unit) { onDismiss() }
    }
}

/**
 * Edits one unsettled card receipt and reports a settlement JSONObject through onChange while it
 * is ticked as received, or null when it is not. Its state is keyed on paymentId, so each receipt
 * keeps its own inputs. A LaunchedEffect pushes a fresh result whenever the tick, fee or bank
 * changes; a fee that is missing or larger than the gross amount is sent as -1 so the parent's
 * confirm check rejects it.
 */
@Composable
private fun CardSettlementEditor(
    receipt: JSONObject,
    banks: List<JSONObject>,
    editable: Boolean,
    onChange: (JSONObject?) -> Unit
) {
    val paymentId = receipt.getString("paymentId")
    var received by rememberSaveable(paymentId) { mutableStateOf(false) }
    var actualFee by rememberSaveable(paymentId) {
        // The fee starts from the recorded feeCents when there is one, otherwise it is empty.
        mutableStateOf(if (receipt.isNull("feeCents")) "" else financeDecimal(receipt.optLong("feeCents")))
    }
    var bankId by rememberSaveable(paymentId) {
        mutableStateOf(
            receipt.optString("bankId").ifBlank {
                banks.firstOrNull { it.optBoolean("isDefault") }?.optString("id")
                    ?: banks.firstOrNull()?.optString("id").orEmpty()
            }
        )
    }
    val parsedFee = financeAmount(actualFee, true)
    // Unticking reports null, which removes this receipt from the parent's map.
    LaunchedEffect(received, actualFee, bankId) {
        val settlement = if (!received) null else {
            // -1 marks a fee that is missing or larger than the gross amount
            val fee = parsedFee?.takeIf { it <= receipt.optLong("grossCents") } ?: -1L
            JSONObject().put("paymentId", paymentId).put("bankId", bankId)
                .put("received", true).put("actualFeeCents", fee)
        }
        onChange(settlement)
    }
    HorizontalDivider()
    Text("Tarjeta · ${amount(receipt, "grossCents")}", fontWeight = FontWeight.SemiBold)
    if (!receipt.isNull("feeCents")) {
        Text(
            "Comisión registrada: ${amount(receipt, "feeCents")}",
            style = MaterialTheme.typography.bodySmall
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without any bank the receipt cannot be ticked, so no settlement can be sent for it.
        Checkbox(received, { received = it }, enabled = editable && banks.isNotEmpty())
        Text("El abono ya llegó al banco", style = MaterialTheme.typography.bodySmall)
    }
    if (received) {
        FinanceChoice(
            "Banco del abono",
            bankId,
            banks.map { it.optString("id") to it.optString("name") },
            { bankId = it },
            editable
        )
        MoneyInput("Comisión real", actualFee, { actualFee = it }, enabled = editable)
        // Example: gross 10000 and a fee of 350 shows a net of 9650; the row is hidden while the
        // fee is unparsed or larger than the gross.
        if (parsedFee != null && parsedFee <= receipt.optLong("grossCents")) {
            InfoRow("Neto recibido", money(receipt.optLong("grossCents") - parsedFee))
        }
    } else if (banks.isEmpty()) {
        // With no banks set up the receipt stays unregistered, and the text says the shift can
        // still be closed.
        Text(
            "Configura tu banco en Flujo de Caja para registrar este abono. Puedes cerrar el turno ahora.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
