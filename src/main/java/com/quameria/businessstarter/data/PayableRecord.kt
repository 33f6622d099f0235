/*
 * Immutable record of money owed to a supplier, in cents, with optional credit terms and optional
 * issue text.
 */
package com.quameria.businessstarter.data

data class PayableRecord(
    val id: String,
    val supplierId: String,
    val referenceId: String,
    val originalCents: Long,
    val outstandingCents: Long,
    val createdAt: Long,
    val documentNumber: String = "",
    val creditTerms: PurchaseCreditTerms? = null,
    val creditTermsIssue: String? = null
)
