/*
 * Holds three Float fractions: a height and the sales and expenses shares.
 */
package com.quameria.businessstarter.ui

data class HomeStackedRatios(
    val heightFraction: Float,
    val salesFraction: Float,
    val expensesFraction: Float
)
