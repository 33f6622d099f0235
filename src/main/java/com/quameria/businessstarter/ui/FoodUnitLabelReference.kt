/*
 * A capture-free (String) -> String function object that delegates to foodUnitLabel.
 */
package com.quameria.businessstarter.ui

private object FoodUnitLabelReference : (String) -> String { override fun invoke(value: String) = foodUnitLabel(value) }
