/*
 * Immutable record of a food place, tied to a warehouse by id; active by default.
 */
package com.quameria.businessstarter.food

data class FoodPlace(
    val id: String,
    val name: String,
    val warehouseId: String = "",
    val active: Boolean = true,
    val version: Long = 0,
    val code: String = "",
)
