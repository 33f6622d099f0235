/*
 * Stored item whose stock is split into on-hand, reserved, in-transit and blocked amounts, with
 * defaulted commercial details and stock value.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.shared.ItemType

data class ItemRecord(
    val id: String,
    val organizationId: String,
    val name: String,
    val type: ItemType,
    val unitName: String,
    val salePriceCents: Long,
    val purchaseCostCents: Long,
    val stockMicro: Long,
    val trackStock: Boolean,
    val active: Boolean = true,
    val details: CommercialDetails = CommercialDetails(),
    val stockValueCents: Long = 0,
    val reservedMicro: Long = 0,
    val transitMicro: Long = 0,
    val blockedMicro: Long = 0,
) {
    /**
     * Subtracts reserved and blocked but not transit, then floors at zero: stock 5, reserved 4,
     * blocked 3 gives 0 rather than -2.
     */
    val availableMicro: Long get() = (stockMicro - reservedMicro - blockedMicro).coerceAtLeast(0)
}
