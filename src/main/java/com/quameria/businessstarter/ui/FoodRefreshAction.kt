/*
 * Exposes FoodController.refresh as a no-argument callback bound to one controller.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController

private class FoodRefreshAction(private val food: FoodController) : () -> Unit {
    override fun invoke() {
        food.refresh()
    }
}
