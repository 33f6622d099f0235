/*
 * Pairs four taxonomy levels, family to subtype, with sector and mode sets and a tracking value.
 */
package com.quameria.businessstarter.inventory

data class TaxonomyLeaf(
    val id: String,
    val family: TaxonomyOption,
    val group: TaxonomyOption,
    val type: TaxonomyOption,
    val subtype: TaxonomyOption,
    val sectors: Set<String>,
    val modes: Set<String>,
    val tracking: String,
)
