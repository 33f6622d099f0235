/*
 * One purchased item line, with quantityMicro and unitCostCents as Long integers.
 */
package com.quameria.businessstarter.data

data class PurchaseLineInput(
    val itemId: String,
    val quantityMicro: Long,
    val unitCostCents: Long,
    val lotCode: String = "",
    val expiresOn: String = ""
)
