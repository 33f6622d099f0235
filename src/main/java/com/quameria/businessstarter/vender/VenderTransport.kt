package com.quameria.businessstarter.vender

import org.json.JSONObject

interface VenderTransport {
    /**
     * The result is nullable, so callers must handle a missing response.
     */
    suspend fun request(method: String, path: String, body: JSONObject?): JSONObject?
}
