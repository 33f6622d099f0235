/*
 * Snapshot of vender screen state: the loaded context, detail, history and breakdown JSON,
 * loading, submitting and sending flags, error, notice and warning texts, completion details,
 * received alerts and paging offsets.
 */
package com.quameria.businessstarter.vender

import org.json.JSONObject

/**
 * The defaults describe the first, empty state: nothing loaded, both offsets at zero, and the
 * order bucket set to PENDING.
 */
data class VenderState(
    val context: JSONObject? = null,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val pending: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val selectedPoint: String = "",
    val detail: JSONObject? = null,
    val history: JSONObject? = null,
    val breakdown: JSONObject? = null,
    val reading: Boolean = false,
    val completedOperation: String = "",
    val completedId: String = "",
    val completedKind: String = "",
    val receivedAlert: JSONObject? = null,
    val receivedAlerts: List<JSONObject> = emptyList(),
    val orderOffset: Int = 0,
    val quoteOffset: Int = 0,
    val orderBucket: String = "PENDING",
    val cartEpoch: Long = 0,
    val discardedCartNotice: Boolean = false,
    val cached: Boolean = false,
    val warning: String? = null,
    val completionTitle: String = "",
    val completionMessage: String = "",
    val completionNote: String = "",
    val sending: Boolean = false,
    val availability: String = "",
)
