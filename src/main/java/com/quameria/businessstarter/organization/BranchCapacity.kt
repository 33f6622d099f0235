/*
 * Pairs warehouse and point-of-sale capacity metrics, each defaulting to all zeros.
 */
package com.quameria.businessstarter.organization

data class BranchCapacity(
    val warehouses: CapacityMetric = CapacityMetric(),
    val pos: CapacityMetric = CapacityMetric()
)
