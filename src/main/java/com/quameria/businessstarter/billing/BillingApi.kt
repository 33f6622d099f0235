/*
 * Fetches a workspace's subscription through AccountStore's billing request and passes the decoded
 * JSON to BillingContract, which validates it against the same workspace id.
 */
package com.quameria.businessstarter.billing

import com.quameria.businessstarter.auth.AccountStore
import java.net.URLEncoder

class BillingApi(
    private val accounts: AccountStore,
) : BillingService {
    override suspend fun subscription(workspaceId: String): BillingSubscription {
        // Encoding keeps characters such as & or spaces in the id from breaking the query string.
        val query = URLEncoder.encode(workspaceId, "UTF-8")
        val raw = accounts.billingRequest("GET", "/v1/billing/subscription?workspaceId=$query")
        return BillingContract.subscription(raw.toValues(), workspaceId)
    }
}
