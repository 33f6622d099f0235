/*
 * Pairs a day's start timestamp and label with its sales cents.
 */
package com.quameria.businessstarter.data

data class DailySalesPoint(
    val dayStart: Long,
    val label: String,
    val salesCents: Long
)
