/*
 * Purchase read result that starts loading, with no data or error.
 */
package com.quameria.businessstarter.ui

import org.json.JSONObject

data class PurchaseReadState(
    val data: JSONObject? = null, val loading: Boolean = true, val error: String? = null
)
