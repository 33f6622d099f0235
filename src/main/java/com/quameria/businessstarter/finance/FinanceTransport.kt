/*
 * Sends one request by method, path and optional JSON body, suspending until the JSON reply
 * arrives.
 */
package com.quameria.businessstarter.finance

import org.json.JSONObject

interface FinanceTransport {
    suspend fun request(method: String, path: String, body: JSONObject?): JSONObject
}
