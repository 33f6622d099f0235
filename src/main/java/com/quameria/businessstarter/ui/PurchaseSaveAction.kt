package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.data.SupplierRecord
import com.quameria.businessstarter.inventory.InventoryAction

/**
 * Zero-argument callable for the purchase editor save. item, request, credit and creditSupplier
 * are fixed at construction, while the MutableState holders themselves are passed, not their
 * values.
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
    /**
     * Arguments are positional and many neighbours share the type MutableState<String>, so a
     * swapped pair would still compile.
     */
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
