/*
 * Exposes purchaseDocumentLabel as a private function object from PurchaseDocumentType to String.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.data.PurchaseDocumentType

private object PurchasesDocumentTypeLabel : (PurchaseDocumentType) -> String {
    override fun invoke(type: PurchaseDocumentType) = purchaseDocumentLabel(type)
}
