package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.InventoryMovementRecord
import com.quameria.businessstarter.data.ItemRecord

/** What an inventory export writes: the listed items under their filters, and the kardex rows for the Excel book. */
data class InventoryReport(
    val scope: String,
    val business: String,
    val createdAt: Long,
    val filters: String,
    val syncNote: String,
    val includeCosts: Boolean,
    val items: List<ItemRecord>,
    val movements: List<InventoryMovementRecord> = emptyList(),
)
