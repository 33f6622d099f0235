/*
 * Integer counts for one capacity, zero by default, plus a nullable unitPriceMinor.
 */
package com.quameria.businessstarter.organization

data class CapacityMetric(
    val included: Int = 0,
    val purchased: Int = 0,
    val grandfathered: Int = 0,
    val occupied: Int = 0,
    val reserved: Int = 0,
    val available: Int = 0,
    val usable: Int = 0,
    val unitPriceMinor: Int? = null
)
