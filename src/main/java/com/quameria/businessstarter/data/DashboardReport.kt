/*
 * Summarizes business figures for a time window, with money in cents; margin and operating result
 * are recomputed on each read.
 */
package com.quameria.businessstarter.data

data class DashboardReport(
    val fromMillis: Long,
    val toExclusiveMillis: Long,
    val salesCents: Long = 0,
    val costCents: Long = 0,
    val expensesCents: Long = 0,
    val cashNetCents: Long = 0,
    val receivablesCents: Long = 0,
    val payablesCents: Long = 0,
    val lowStockCount: Int = 0,
    val pendingOrders: Int = 0,
    val dailySales: List<DailySalesPoint> = emptyList()
) {
    val grossMarginCents get() = salesCents - costCents
    /**
     * For example, sales 10000, cost 6000 and expenses 1500 give 2500.
     */
    val operatingResultCents get() = grossMarginCents - expensesCents
}
