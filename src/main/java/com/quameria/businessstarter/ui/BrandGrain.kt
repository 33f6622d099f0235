/*
 * Groups five Float values and an Int color, visible only within this file.
 */
package com.quameria.businessstarter.ui

private data class BrandGrain(
    val u: Float,
    val v: Float,
    val launchX: Float,
    val launchY: Float,
    val size: Float,
    val color: Int
)
