/*
 * Snapshot of inventory permission flags and warehouse settings; the defaults grant no permission,
 * leave loaded false and every string empty.
 */
package com.quameria.businessstarter.inventory

data class InventoryAccess(
    val loaded: Boolean = false,
    val write: Boolean = false,
    val viewCost: Boolean = false,
    val transform: Boolean = false,
    val configure: Boolean = false,
    val plan: String = "",
    val principalWarehouse: String = "",
    val rawWarehouse: String = "",
    val message: String = "",
)
