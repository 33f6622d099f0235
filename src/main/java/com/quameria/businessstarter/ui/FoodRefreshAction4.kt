/*
 * Binds a FoodController to a no-argument function value that calls its refresh.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController
import kotlin.jvm.internal.FunctionReferenceImpl

private class FoodRefreshAction4(
    controller: FoodController?
) : FunctionReferenceImpl(0, controller, FoodController::class.java, "refresh", "refresh()V", 0),
    () -> Any? {
    /**
     * The cast throws if the controller given at construction was null.
     */
    override fun invoke() {
        (receiver as FoodController).refresh()
    }
}
