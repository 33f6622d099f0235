/*
 * One sale line, naming an item and the quantity sold.
 */
package com.quameria.businessstarter.data

data class SaleLineInput(
    val itemId: String,
    val quantityMicro: Long,
)
