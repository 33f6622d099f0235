/*
 * Turns a server JSON payload into a FoodContext snapshot for one workspace, and reads a
 * manual-fallback flag from such a snapshot. context checks the payload's workspace id first, then
 * maps products, recipes, productions and places into typed rows, keeping the raw JSON alongside.
 * Parsing fails fast: a mismatched workspace, a missing required key or an unknown stock mode name
 * throws rather than yielding a partial context.
 */
package com.quameria.businessstarter.food

import org.json.JSONObject

object FoodContract {
    /**
     * True only when the context exists, belongs to the given workspace, is enabled and its raw
     * payload holds the JSON boolean true; a string "true" does not count.
     */
    fun manualFallback(context: FoodContext?, workspace: String?): Boolean =
        context != null && workspace != null && context.workspaceId == workspace && context.enabled && context.raw.opt("manualFallbackActive") == true

    fun context(j: JSONObject, workspace: String): FoodContext {
        // The snake_case key is read first; the camelCase key is used only when it is absent.
        val actual = j.optString("workspace_id", j.optString("workspaceId"))
        require(actual == workspace) { "La respuesta pertenece a otro negocio.".toString() }
        val products = j.optJSONArray("products").rows().map { p ->
            val mode = FoodStockMode.valueOf(p.getString("stockMode"))
            FoodProduct(
                p.getString("itemId"), p.getString("name"), p.getString("nature"), p.getString("unit"),
                p.optLong("priceCents"), mode,
                FoodStockMode.valueOf(p.optString("freeFallbackMode", "NO_STOCK")), p.optString("category"),
                p.optString("photoPath"), p.optional("quantity"), p.optional("available"),
                p.getLong("version"), p.optLong("expectedLedgerSequence", -1), p.optional("recipeId"),
                p.optJSONArray("balances").rows().map { b -> FoodBalance(b.getString("warehouseId"), b.optional("quantity"), b.optional("available"), b.optLong("expectedLedgerSequence", p.optLong("expectedLedgerSequence", -1))) },
                p.optBoolean("active", true), p.optString("updatedAt"), FoodStockMode.valueOf(p.optString("effectiveStockMode", mode.name)),
                p.optBoolean("needsConfiguration"), p.optString("tracking", "NONE"), p.optBoolean("expiryRequired"),
                p.optInt("quantityDecimals", 3), p.optString("costMethod", "AVERAGE"), p.optString("sku"), p.optional("unitCost"),
                p.optJSONObject("catalog") ?: JSONObject()
            )
        }
        val recipes = j.optJSONArray("recipes").rows().map { r ->
            FoodRecipe(r.getString("id"), r.getString("name"), r.optString("productItemId"), r.optString("status", "DRAFT"), r.optLong("version"), r.optString("yieldQuantity", "1"), r.optJSONArray("components").rows().map { c -> FoodComponent(c.optString("itemId"), c.getString("quantity"), c.optString("unit"), c.optional("recipeId"), c.optional("warehouseId")) }, r)
        }
        val permissions = j.optJSONObject("permissions") ?: JSONObject()
        // Permissions become the set of keys whose value reads as true; both limits are null, not
        // zero, when the key is absent or JSON null.
        return FoodContext(actual, j.optBoolean("configured"), j.optBoolean("enabled"), j.optString("sector"), j.optBoolean("automationEnabled"), permissions.keys().asSequence().filter(permissions::optBoolean).toSet(), places(j, "pointsOfSale"), places(j, "warehouses"), j.takeIf { it.has("pointOfSaleLimit") && !it.isNull("pointOfSaleLimit") }?.getInt("pointOfSaleLimit"), j.takeIf { it.has("warehouseLimit") && !it.isNull("warehouseLimit") }?.getInt("warehouseLimit"), products, recipes, j.optJSONArray("productions").rows().map { k -> FoodProduction(k.getString("id"), k.getString("recipeId"), k.optString("name", k.optString("recipeName", "Producción")), k.getString("status"), k.getLong("version"), k.optString("quantity", k.optString("plannedQuantity", "0")), k.optional("goodQuantity"), k) }, j.optJSONArray("orders").rows(), j.optJSONArray("templates").rows(), j.optLong("revision", -1), j.optString("serverTime"), j)
    }

    /**
     * Points of sale and warehouses share this row shape.
     */
    private fun places(j: JSONObject, key: String) =
        j.optJSONArray(key).rows().map { FoodPlace(it.getString("id"), it.getString("name"), it.optString("warehouseId"), it.optBoolean("active", true), it.optLong("version"), it.optString("code")) }
}
