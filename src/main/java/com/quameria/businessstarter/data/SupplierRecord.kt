package com.quameria.businessstarter.data

/**
 * Balance is in whole cents, so 12.50 is stored as 1250.
 */
data class SupplierRecord(
    val id: String,
    val organizationId: String,
    val name: String,
    val phone: String,
    val balanceCents: Long,
    /** Plazo de crédito por defecto del proveedor (días). Null si no se define. */
    val defaultCreditDays: Int? = null,
)
