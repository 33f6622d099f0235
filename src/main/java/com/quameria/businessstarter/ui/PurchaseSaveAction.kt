/*
 * Validates the purchase editor's fields, turns them into a one-line PurchaseInput and submits it
 * as an InventoryAction.Purchase, reporting the outcome through the shared busy and error states.
 * PurchaseSaveAction captures the same arguments so the save can be handed around as a plain () ->
 * Unit, and forwards them unchanged. Validation and parse failures are caught and shown as the
 * error message before busy is set, so the form stays editable. busy stays true only while a
 * submission is in flight and is cleared by the submit callback.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.data.PurchaseDocumentType
import com.quameria.businessstarter.data.PurchaseInput
import com.quameria.businessstarter.data.PurchaseLineInput
import com.quameria.businessstarter.data.SupplierDraft
import com.quameria.businessstarter.data.SupplierRecord
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.shared.PaymentMethod
import java.time.LocalDate

/**
 * Registers the purchase of [item] from the editor's fields: a blank [supplierId] means a new supplier
 * typed by name and phone; credit terms come from [credit] only when [method] is CREDIT. The request id
 * stays the same for every resend.
 */
internal fun inventoryPurchaseEditorSave(
    item: ItemRecord,
    request: String,
    credit: PurchaseCreditFormState,
    creditSupplier: SupplierRecord?,
    onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    document: MutableState<String>,
    supplierId: MutableState<String?>,
    supplierName: MutableState<String>,
    expiresOn: MutableState<String>,
    lotCode: MutableState<String>,
    method: MutableState<String>,
    phone: MutableState<String>,
    saveSupplier: MutableState<Boolean>,
    docType: MutableState<String>,
    quantity: MutableState<String>,
    cost: MutableState<String>,
    notes: MutableState<String>,
    incomingId: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    // Ignores taps while a submission is in flight, so repeated taps send one request.
    if (busy.value) return
    try {
        val newSupplier = supplierId.value.isNullOrBlank()
        require(!newSupplier || supplierName.value.isNotBlank()) { "Escribe el proveedor que emitió el documento." }
        require(document.value.isNotBlank()) { "Ingresa el número o referencia del documento." }
        // Expiry is optional. When given, it needs a lot code and must parse with LocalDate.parse,
        // which expects ISO yyyy-MM-dd. A lot code without an expiry passes.
        require(expiresOn.value.isBlank() || (lotCode.value.isNotBlank() && runCatching { LocalDate.parse(expiresOn.value) }.isSuccess)) { "Revisa el lote y la fecha de caducidad." }
        // valueOf throws IllegalArgumentException for a name that is not a PaymentMethod constant;
        // like the require failures, it ends in the catch below.
        val payment = PaymentMethod.valueOf(method.value)
        // The purchase carries exactly one line, for this item; lot and expiry are stored trimmed
        // and may be empty.
        val line = PurchaseLineInput(item.id, positiveQuantity(quantity.value), validMoney(cost.value), lotCode.value.trim(), expiresOn.value.trim())
        val input = PurchaseInput(
            supplierId = supplierId.value.takeUnless { newSupplier },
            supplierDraft = if (newSupplier) SupplierDraft(supplierName.value.trim(), phone.value.trim()) else null,
            saveSupplier = saveSupplier.value,
            documentType = PurchaseDocumentType.valueOf(docType.value),
            documentNumber = document.value.trim(),
            lines = listOf(line),
            paymentMethod = payment,
            notes = notes.value,
            incomingId = incomingId.value,
            requestId = request,
            creditTerms = if (payment == PaymentMethod.CREDIT) credit.build(creditSupplier, newSupplier) else null,
        )
        // Set only after the input was built, so a validation error never locks the form.
        busy.value = true
        error.value = null
        // The callback clears busy first. It then closes the editor on success, or shows the
        // failure's message and keeps the fields for another try with the same request id.
        onSubmit(InventoryAction.Purchase(input)) { result ->
            busy.value = false
            result.onSuccess { onDismiss() }.onFailure { error.value = it.message }
        }
    } catch (failed: Exception) {
        // Messages from require arrive here as IllegalArgumentException messages and become the
        // visible error text.
        error.value = failed.message
    }
}

/**
 * Bundles every argument of inventoryPurchaseEditorSave so the save can be stored or passed as a
 * no-argument callable.
 */
private class PurchaseSaveAction(
    private val item: ItemRecord,
    private val request: String,
    private val credit: PurchaseCreditFormState,
    private val creditSupplier: SupplierRecord?,
    private val onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    private val document: MutableState<String>,
    private val supplierId: MutableState<String?>,
    private val supplierName: MutableState<String>,
    private val expiresOn: MutableState<String>,
    private val lotCode: MutableState<String>,
    private val method: MutableState<String>,
    private val phone: MutableState<String>,
    private val saveSupplier: MutableState<Boolean>,
    private val docType: MutableState<String>,
    private val quantity: MutableState<String>,
    private val cost: MutableState<String>,
    private val notes: MutableState<String>,
    private val incomingId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        inventoryPurchaseEditorSave(
            item,
            request,
            credit,
            creditSupplier,
            onSubmit,
            document,
            supplierId,
            supplierName,
            expiresOn,
            lotCode,
            method,
            phone,
            saveSupplier,
            docType,
            quantity,
            cost,
            notes,
            incomingId,
            busy,
            error,
            onDismiss,
        )
    }
}
