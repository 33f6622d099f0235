/*
 * Triggers a refresh on the food controller and returns whatever the refresh returns.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController

class RefreshHandler(private val foodController: FoodController) {
    operator fun invoke() = foodController.refresh()
}
