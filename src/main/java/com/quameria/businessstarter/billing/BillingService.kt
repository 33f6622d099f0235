/*
 * Defines a suspending lookup of a workspace's billing subscription, which may return null.
 */
package com.quameria.businessstarter.billing

import java.io.UnsupportedEncodingException

import org.json.JSONException

interface BillingService {
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun subscription(workspaceId: String): BillingSubscription?
}
