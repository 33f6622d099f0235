/*
 * Holds one line of a sale, tied to it by saleId, with per-unit price and cost in cents.
 */
package com.quameria.businessstarter.data

data class SaleLineRecord(
    val id: String,
    val saleId: String,
    val itemId: String,
    val itemName: String,
    val quantityMicro: Long,
    val unitPriceCents: Long,
    val unitCostCents: Long,
)
