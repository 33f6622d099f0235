/*
 * Stored link from a product item to one component item and its per-unit quantity.
 */
package com.quameria.businessstarter.data

data class RecipeComponentRecord(
    val id: String,
    val productItemId: String,
    val componentItemId: String,
    val quantityMicroPerUnit: Long,
)
