/*
 * Stock snapshot for one warehouse: nullable string quantities plus a sequence number.
 */
package com.quameria.businessstarter.food

data class FoodBalance(
    val warehouseId: String,
    val quantity: String?,
    val available: String?,
    val sequence: Long
)
