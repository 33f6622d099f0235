/*
 * Recursively turns org.json objects and arrays into plain Kotlin maps and lists, so
 * BillingContract can check values with ordinary Kotlin casts.
 */
@file:JvmName("BillingApiKt")

package com.quameria.businessstarter.billing

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toValues(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    decodeJson(get(key))
}

private fun decodeJson(value: Any?): Any? = when (value) {
    // JSONObject.NULL becomes Kotlin null, so a JSON null fails the String and Map casts
    // downstream instead of passing as an object.
    null, JSONObject.NULL -> null
    is JSONObject -> value.toValues()
    is JSONArray -> List(value.length()) { index -> decodeJson(value.get(index)) }
    else -> value
}
