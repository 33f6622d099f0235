package com.quameria.businessstarter.inventory

/**
 * Classification tree of the catalog. A brand carries the family ids it applies to; "*" or none
 * means every family. An empty sector or mode set on a leaf means any.
 */
data class InventoryTaxonomy(
    val leaves: List<TaxonomyLeaf> = emptyList(),
    val brands: List<Pair<TaxonomyOption, Collection<String>>> = emptyList(),
    val models: List<TaxonomyOption> = emptyList(),
    val units: List<String> = emptyList(),
) {
    fun choices(sector: String, type: String, bundle: Boolean): List<TaxonomyLeaf> {
        val mode = if (bundle) "BUNDLE" else type
        return leaves.filter { (it.sectors.isEmpty() || sector in it.sectors) && (it.modes.isEmpty() || mode in it.modes) }
    }
}
