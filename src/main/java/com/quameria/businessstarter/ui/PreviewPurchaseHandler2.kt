/*
 * Sends a purchase-preview payload to the food controller and lets it report success or failure
 * via the callback.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController
import org.json.JSONObject

class PreviewPurchaseHandler2(private val foodController: FoodController) {
    operator fun invoke(payload: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        foodController.previewPurchase(payload, callback)
    }
}
