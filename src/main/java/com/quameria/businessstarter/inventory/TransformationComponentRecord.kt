/*
 * One transformation component line; its quantity and both money amounts are whole Long numbers.
 */
package com.quameria.businessstarter.inventory

data class TransformationComponentRecord(
    val itemId: String,
    val sku: String,
    val name: String,
    val quantityMicro: Long,
    val costCents: Long,
    val allocatedPriceCents: Long,
)
