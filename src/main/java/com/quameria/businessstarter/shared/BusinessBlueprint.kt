/*
 * Holds what BusinessProfileEngine.build derives for one business.
 */
package com.quameria.businessstarter.shared

data class BusinessBlueprint(
    val sector: BusinessSector,
    val capabilities: Set<BusinessCapability>,
    val suggestedItemTypes: Set<ItemType>,
    val summary: String,
)
