/*
 * Pairs a supplier name and phone, without id, organization or balance.
 */
package com.quameria.businessstarter.data

data class SupplierDraft(
    val name: String,
    val phone: String,
)
