/*
 * Adapts FoodController.previewPurchase into a two-argument function, handing over the JSON
 * payload and the result callback unchanged.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController
import org.json.JSONObject

private class PreviewPurchaseAction(private val food: FoodController) : (
    JSONObject,
    (Result<JSONObject>) -> Unit,
) -> Unit {
    override fun invoke(payload: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        food.previewPurchase(payload, callback)
    }
}
