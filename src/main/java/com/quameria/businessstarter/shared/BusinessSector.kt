/*
 * Sectors the profile engine uses to choose capabilities and labels.
 */
package com.quameria.businessstarter.shared

enum class BusinessSector {
    FOOD_AND_BEVERAGE,
    RETAIL,
    SERVICES,
    WORKSHOP_REPAIR,
    DISTRIBUTION,
    LIGHT_PRODUCTION,
}
