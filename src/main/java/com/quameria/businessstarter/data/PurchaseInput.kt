/*
 * Carries one purchase submission: the supplier by id or draft, the document, the item lines and
 * the payment. Each instance gets a fresh random UUID requestId unless one is given, and
 * creditTerms stays null unless set.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.PaymentMethod
import java.util.UUID

data class PurchaseInput(
    val supplierId: String?,
    val supplierDraft: SupplierDraft?,
    val saveSupplier: Boolean,
    val documentType: PurchaseDocumentType,
    val documentNumber: String,
    val lines: List<PurchaseLineInput>,
    val paymentMethod: PaymentMethod,
    val notes: String = "",
    val incomingId: String? = null,
    val requestId: String = UUID.randomUUID().toString(),
    val creditTerms: PurchaseCreditTerms? = null
)
