/*
 * An internal enum with two values, `RECIPE` and `BASE`, for food recipe screens.
 */
package com.quameria.businessstarter.ui

internal enum class FoodRecipeSection { RECIPE, BASE }
