/*
 * Holds the finance data together with its loading, submitting, exporting, error and notice status
 * as one immutable value.
 */
package com.quameria.businessstarter.finance

import org.json.JSONObject

data class FinanceState(
    val context: JSONObject? = null,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val pending: Boolean = false,
    val period: String = "THIS_MONTH",
    val exporting: Boolean = false,
    val notice: String? = null
)
