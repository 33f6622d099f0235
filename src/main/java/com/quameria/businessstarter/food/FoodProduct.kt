package com.quameria.businessstarter.food

import org.json.JSONObject

// ---------------------------------------------------------------------------
// Model
// ---------------------------------------------------------------------------

data class FoodProduct(
    val id: String,
    val name: String,
    val nature: String,
    val unit: String,
    val priceCents: Long,
    val mode: FoodStockMode,
    val freeFallback: FoodStockMode,
    val category: String,
    val photoPath: String,
    val quantity: String?,
    val available: String?,
    val version: Long,
    val sequence: Long,
    val recipeId: String?,
    val balances: List<FoodBalance>,
    val active: Boolean = true,
    val updatedAt: String = "",
    // Modo resuelto; por defecto, el modo configurado.
    val effectiveMode: FoodStockMode = mode,
    val needsConfiguration: Boolean = false,
    val tracking: String = "NONE",
    val expiryRequired: Boolean = false,
    val quantityDecimals: Int = 3,
    val costMethod: String = "AVERAGE",
    // SKU opcional y costo unitario opcional.
    val sku: String = "",
    val unitCost: String? = null,
    // Ficha de catalogo; vacia por defecto.
    val catalog: JSONObject = JSONObject(),
) {
    /** Vendible: ni ingrediente ni preparacion, activo y con precio positivo. */
    val sellable: Boolean get() = nature != "INGREDIENT" && nature != "PREPARATION" && active && priceCents > 0

    /** Saldo del almacen indicado, o null si no hay ninguno. */
    fun at(warehouse: String): FoodBalance? = balances.find { it.warehouseId == warehouse }
}
