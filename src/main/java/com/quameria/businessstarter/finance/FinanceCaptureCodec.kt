package com.quameria.businessstarter.finance

import org.json.JSONObject

/**
 * Shape checks for the finance capture payloads. Each returns the payload when it holds the
 * fields of its kind, or null; the payload itself is sent unchanged.
 */
object FinanceCaptureCodec {
    fun foodAdjustmentDraft(payload: JSONObject): JSONObject? = payload.takeIf {
        it.optString("description").isNotBlank() && it.optString("itemId").isNotBlank() && it.optLong("amountCents") > 0L
    }

    fun transferDraft(payload: JSONObject): JSONObject? = payload.takeIf {
        it.optString("sourceBoxId").isNotBlank() && it.optString("destinationBoxId").isNotBlank() &&
            it.optString("sourceBoxId") != it.optString("destinationBoxId") && it.optLong("amountCents") > 0L
    }

    fun movementDraft(payload: JSONObject): JSONObject? = payload.takeIf {
        it.optString("type") in setOf("IN", "OUT") && it.optString("boxId").isNotBlank() && it.optLong("amountCents") > 0L
    }

    fun transactionDraft(payload: JSONObject): JSONObject? = payload.takeIf { (it.optJSONArray("lines")?.length() ?: 0) > 0 }
}
