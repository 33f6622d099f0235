/*
 * Wraps a FoodController refresh as a no-argument function for UI callbacks.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController

private class InventoryTransferRefresh(
    private val controller: FoodController,
) : () -> Unit {
    override fun invoke() {
        controller.refresh()
    }
}
