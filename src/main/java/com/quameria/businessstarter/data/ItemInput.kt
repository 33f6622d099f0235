/*
 * Holds the values for a new item, with prices as Long cents and opening stock as a Long micro
 * amount.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.ItemType

data class ItemInput(
    val name: String,
    val type: ItemType,
    val unitName: String,
    val salePriceCents: Long,
    val purchaseCostCents: Long,
    val openingStockMicro: Long,
    val trackStock: Boolean,
)
