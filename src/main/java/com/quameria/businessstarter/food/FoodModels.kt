/*
 * JSON helpers: rows keeps only the object entries of a possibly null array, and optional reads
 * non-blank strings.
 */
package com.quameria.businessstarter.food

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.rows(): List<JSONObject> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { index: Int -> optJSONObject(index) }

fun JSONObject.optional(key: String): String? =
    if (has(key) && !isNull(key)) getString(key).takeIf { it.isNotBlank() } else null
