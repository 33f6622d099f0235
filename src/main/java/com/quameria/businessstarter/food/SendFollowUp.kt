/*
 * Follows up a finished request: a returned context for a kind not starting with "inventory."
 * replaces the state's context, and any other case calls refreshNow.
 */
package com.quameria.businessstarter.food

import org.json.JSONObject

internal suspend fun FoodController.sendFollowUp(
    response: JSONObject,
    request: JSONObject,
    who: FoodIdentity,
    generation: Long
) {
    if (response.optJSONObject("context") != null &&
        !request.optString("kind").startsWith("inventory.")
    ) {
        // If the identity or generation no longer matches, nothing is updated and no refresh runs.
        if (matches(who, generation)) {
            mutable.value = mutable.value.copy(context = FoodContract.context(
                response.getJSONObject("context"),
                who.workspace
            ))
        }
    } else {
        refreshNow(who, generation)
    }
}
