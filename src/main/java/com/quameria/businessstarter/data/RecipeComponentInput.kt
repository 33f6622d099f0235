/*
 * Input pairing a component item with the quantity it takes per product unit.
 */
package com.quameria.businessstarter.data

data class RecipeComponentInput(
    val componentItemId: String,
    val quantityMicroPerUnit: Long,
)
