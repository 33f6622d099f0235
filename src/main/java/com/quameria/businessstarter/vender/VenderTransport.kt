/*
 * Abstracts the call that vender code uses to send JSON requests and receive responses.
 */
package com.quameria.businessstarter.vender

import org.json.JSONObject

interface VenderTransport {
    suspend fun request(method: String, path: String, body: JSONObject?): JSONObject
}
