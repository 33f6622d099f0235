/*
 * Carries what one transformation of an item needs; only item, both quantities and reference have
 * no default.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.RecipeComponentInput
import java.util.UUID

data class TransformationInput(
    val itemId: String,
    val plannedQuantityMicro: Long,
    val goodQuantityMicro: Long,
    val extraCostCents: Long = 0L,
    val reference: String,
    val notes: String = "",
    val actualInputs: List<RecipeComponentInput> = emptyList(),
    val requestId: String = UUID.randomUUID().toString(),
)
