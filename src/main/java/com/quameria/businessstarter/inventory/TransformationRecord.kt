/*
 * Describes one transformation of an item with its totals, creation time and component lines,
 * which default to empty.
 */
package com.quameria.businessstarter.inventory

data class TransformationRecord(
    val id: String,
    val itemId: String,
    val kind: String,
    val quantityMicro: Long,
    val totalCostCents: Long,
    val reference: String,
    val notes: String,
    val createdAt: Long,
    val components: List<TransformationComponentRecord> = emptyList(),
)
