/*
 * Immutable value pairing one item record with its quantity, cost and allocated price.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.ItemRecord

data class ComponentProjection(val item: ItemRecord, val quantityMicro: Long, val costCents: Long, val allocatedPriceCents: Long)
