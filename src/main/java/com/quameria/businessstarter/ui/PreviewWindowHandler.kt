/*
 * Hands a window-preview JSON payload to the food controller, which returns its outcome through
 * the result callback.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController
import org.json.JSONObject

class PreviewWindowHandler(private val foodController: FoodController) {
    operator fun invoke(payload: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        foodController.previewWindow(payload, callback)
    }
}
