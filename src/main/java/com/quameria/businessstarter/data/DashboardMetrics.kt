/*
 * Holds today's dashboard totals in cents plus stock and order counts. Margin and operating result
 * are recomputed on every read.
 */
package com.quameria.businessstarter.data

data class DashboardMetrics(
    val salesTodayCents: Long = 0,
    val costTodayCents: Long = 0,
    val expensesTodayCents: Long = 0,
    val cashNetTodayCents: Long = 0,
    val receivablesCents: Long = 0,
    val payablesCents: Long = 0,
    val lowStockCount: Int = 0,
    val pendingOrders: Int = 0
) {
    val grossMarginTodayCents: Long get() = salesTodayCents - costTodayCents
    /**
     * Example: sales 1000, cost 600, expenses 150 give 250.
     */
    val operatingResultTodayCents: Long get() = grossMarginTodayCents - expensesTodayCents
}
