package com.quameria.businessstarter.food

import org.json.JSONObject

data class FoodContext(
    val workspaceId: String,
    val configured: Boolean,
    val enabled: Boolean,
    val sector: String,
    val automationEnabled: Boolean,
    val permissions: Set<String>,
    val pointsOfSale: List<FoodPlace>,
    val warehouses: List<FoodPlace>,
    val pointOfSaleLimit: Int?,
    val warehouseLimit: Int?,
    val products: List<FoodProduct>,
    val recipes: List<FoodRecipe>,
    val productions: List<FoodProduction>,
    val orders: List<JSONObject>,
    val templates: List<JSONObject>,
    val revision: Long,
    val serverTime: String,
    val raw: JSONObject
) {
    fun permits(action: String): Boolean = action in permissions

    /** Every point of sale, active or not. */
    val allPointsOfSale: List<FoodPlace> get() = pointsOfSale

    /** Whether this person may switch the business's capabilities (free sale without stock). */
    val canAdministerCapabilities: Boolean get() = permits("capabilities")

    // In manual fallback mode only the entry points named under "freeCapacity"
    // in the raw server payload are offered.
    val manualFallback: Boolean get() = FoodContract.manualFallback(this, workspaceId)

    /**
     * manualFallback is a getter, so it is evaluated again for every place.
     */
    fun salePoints(): List<FoodPlace> = pointsOfSale.filter {
        // Only an exact match with "freeCapacity.pointOfSaleId" passes in fallback mode, and
        // inactive places are dropped in either mode.
        it.active && (!manualFallback || it.id == raw.optJSONObject("freeCapacity")?.optString("pointOfSaleId"))
    }

    fun entryWarehouses(): List<FoodPlace> {
        val allowed = raw.optJSONObject("freeCapacity")?.optJSONArray("warehouseIds")
            ?.let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }.orEmpty()
        return warehouses.filter { it.active && (!manualFallback || it.id in allowed) }
    }
}
