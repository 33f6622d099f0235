/*
 * Builds a GET target under /v1/mobile-inventory from the path, the encoded workspace, the
 * optional branch suffix and the caller's query, then returns the transport reply.
 */
package com.quameria.businessstarter.food

import java.net.URLEncoder

import org.json.JSONObject

internal suspend fun FoodController.requestInventory(
    path: String,
    who: FoodIdentity,
    query: String
): JSONObject {
    val target = "/v1/mobile-inventory/$path?workspace_id=${
        URLEncoder.encode(who.workspace, "UTF-8")
    }${who.query}&$query"
    return transport.request("GET", target, null)
}
