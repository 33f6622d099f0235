/*
 * Normalizes payment source JSON for purchases. purchasePaymentSources copies each row that
 * objectRows returns for paymentSources and gives the copy an id built from its keys.
 * purchasePaymentSource builds a smaller object with boxId, method, and bankId and sessionId when
 * they are present.
 */
package com.quameria.businessstarter.ui

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun purchasePaymentSources(context: JSONObject?): List<JSONObject> =
    (context?.objectRows("paymentSources") ?: emptyList()).map { source ->
        JSONObject(source.toString()).also { copy ->
            val bankId = source.optString("bankId").takeIf {
                // A present, non-blank bankId always replaces any existing id; otherwise an
                // existing non-blank id is kept.
                !source.isNull("bankId") && it.isNotBlank()
            }
            if (bankId != null) {
                // For example, method CARD and bankId b1 give bank:["CARD","b1"].
                copy.put("id", "bank:" + JSONArray(listOf(source.optString("method"), bankId)))
            } else if (copy.optString("id").isBlank()) {
                copy.put(
                    "id",
                    "cash:" + JSONArray(
                        listOf(source.optString("boxId"), source.optString("method"), source.optString("sessionId"))
                    )
                )
            }
        }
    }

@Throws(JSONException::class)
fun purchasePaymentSource(source: JSONObject): JSONObject = JSONObject()
    .put("boxId", source.getString("boxId"))
    .put("method", source.getString("method"))
    .apply {
        // Optional keys are copied only when present and not blank.
        listOf("bankId", "sessionId").forEach { key ->
            if (!source.isNull(key)) {
                source.optString(key).takeIf { it.isNotBlank() }?.let { put(key, it) }
            }
        }
    }
