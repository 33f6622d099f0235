/*
 * Item with a string quantity and unit, plus optional recipe and warehouse ids.
 */
package com.quameria.businessstarter.food

data class FoodComponent(
    val itemId: String,
    val quantity: String,
    val unit: String,
    val recipeId: String? = null,
    val warehouseId: String? = null
)
