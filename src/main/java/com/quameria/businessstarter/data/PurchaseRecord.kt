/*
 * Holds one purchase with supplier details, document type and number, total, payment method and
 * creation time.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.PaymentMethod

/**
 * The supplier id may be null, while the supplier name and phone are always set; credit terms and
 * their issue text default to null.
 */
data class PurchaseRecord(
    val id: String,
    val supplierId: String?,
    val supplierName: String,
    val supplierPhone: String,
    val documentType: PurchaseDocumentType,
    val documentNumber: String,
    val totalCents: Long,
    val paymentMethod: PaymentMethod,
    val createdAt: Long,
    val creditTerms: PurchaseCreditTerms? = null,
    val creditTermsIssue: String? = null,
)
