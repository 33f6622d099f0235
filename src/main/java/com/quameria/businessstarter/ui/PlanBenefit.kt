/*
 * A named benefit with free and impulsa boolean flags; impulsa defaults to true.
 */
package com.quameria.businessstarter.ui

data class PlanBenefit(
    val name: String,
    val free: Boolean,
    val impulsa: Boolean = true
)
