/*
 * Turns a FoodController's previewWindow into a two-argument function value: a JSON payload goes
 * in, and the answer comes back as a Result through the completion.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.food.FoodController
import kotlin.Result
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

private class FoodPreviewWindowHandler(
    controller: FoodController?
) : FunctionReferenceImpl(
    2,
    controller,
    FoodController::class.java,
    "previewWindow",
    "previewWindow(Lorg/json/JSONObject;Lkotlin/jvm/functions/Function1;)V",
    0
), (JSONObject, (Result<JSONObject>) -> Unit) -> Any? {
    /**
     * The cast throws if the controller passed to the constructor was null; any output reaches the
     * caller only through complete.
     */
    override fun invoke(payload: JSONObject, complete: (Result<JSONObject>) -> Unit) {
        (receiver as FoodController).previewWindow(payload, complete)
    }
}
