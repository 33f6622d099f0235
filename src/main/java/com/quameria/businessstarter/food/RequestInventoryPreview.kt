/*
 * Posts the workspace, the optional branch, the operation id, the kind and the payload to the
 * inventory preview endpoint and returns the reply.
 */
package com.quameria.businessstarter.food

import org.json.JSONObject

internal suspend fun FoodController.requestInventoryPreview(
    who: FoodIdentity,
    operationId: String,
    kind: String,
    payload: JSONObject
): JSONObject {
    val body = JSONObject()
        .put("workspace_id", who.workspace)
        .apply { if (who.branch.isNotBlank()) put("branch_id", who.branch) }
        .put("operation_id", operationId)
        .put("kind", kind)
        .put("payload", JSONObject(payload.toString()))
    return transport.request("POST", "/v1/mobile-inventory/preview", body)
}
