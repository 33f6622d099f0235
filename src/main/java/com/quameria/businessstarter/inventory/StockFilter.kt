/*
 * Narrows item records by text search, family, brand, type and status label, then orders them by a
 * sort label; summary describes the settings.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.shared.ItemType

data class StockFilter(
    val query: String = "",
    val family: String = "",
    val brand: String = "",
    val type: ItemType? = null,
    val status: String = "Todos",
    val sort: String = "Nombre",
) {
    fun apply(items: List<ItemRecord>): List<ItemRecord> {
        // Folded once and matched as a substring of each item's folded searchable text; a blank
        // query matches all.
        val q = fold(query)
        val filtered = items.filter { item ->
            val d = item.details
            val searchable = fold(listOf(item.name, d.sku, d.mobileCode, d.structuredSku, d.legacySkuAlias, d.searchAliases.joinToString(" "), d.barcode, d.brand, d.family, d.category, d.subcategory, d.color, d.attributes.values.joinToString(" ")).joinToString(" "))
            (q.isBlank() || searchable.contains(q)) && (family.isBlank() || d.family == family) &&
                (brand.isBlank() || d.brand == brand) && (type == null || item.type == type) && when(status) {
                    "Stock bajo" -> item.trackStock && lowStock(d, item.availableMicro)
                    "En tránsito" -> item.transitMicro > 0
                    "Con reservas" -> item.reservedMicro > 0
                    "Bandeos" -> d.isBundle
                    "Agotados" -> item.trackStock && item.stockMicro == 0L
                    "Con existencia" -> item.trackStock && item.stockMicro > 0
                    else -> true
                }
        }
        // SKU and Código share ascending displayCode order, Existencia and Valor sort descending,
        // and any other value, such as Nombre, sorts by folded name.
        return when(sort) {
            "SKU", "Código" -> filtered.sortedBy { displayCode(it.details) }
            "Existencia" -> filtered.sortedByDescending { it.stockMicro }
            "Valor" -> filtered.sortedByDescending { it.stockValueCents }
            else -> filtered.sortedBy { fold(it.name) }
        }
    }
    /**
     * Blank fields show as todas, and parts are joined with middle dots.
     */
    fun summary(): String = listOf(
        "Búsqueda: ${query.ifBlank { "todas" }}", "Familia: ${family.ifBlank { "todas" }}",
        "Marca: ${brand.ifBlank { "todas" }}", "Tipo: ${type?.name ?: "todos"}", "Estado: $status", "Orden: $sort"
    ).joinToString(" · ")
}
