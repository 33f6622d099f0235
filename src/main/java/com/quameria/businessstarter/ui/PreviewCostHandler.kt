/*
 * Hands a cost-preview JSON payload to the food controller, which reports the outcome through the
 * result callback.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController
import org.json.JSONObject

class PreviewCostHandler(private val foodController: FoodController) {
    operator fun invoke(payload: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        foodController.previewCost(payload, callback)
    }
}
