/*
 * Identifies whose finance data is requested and derives a cache key and a query-string suffix
 * from it.
 */
package com.quameria.businessstarter.finance

import java.net.URLEncoder

data class FinanceIdentity(
    val actor: String,
    val workspace: String,
    val branch: String,
    val reportScope: String
) {
    val key: String get() = "finance|$actor|$workspace|$branch"
    /**
     * Each non-blank field becomes a URL-encoded "&name=value" pair, so the result is either empty
     * or starts with "&".
     */
    val query: String
        get() = (if (branch.isNotBlank()) "&branchId=${URLEncoder.encode(branch, "UTF-8")}" else "") +
            (if (reportScope.isNotBlank()) "&reportScope=${URLEncoder.encode(reportScope, "UTF-8")}" else "")
}
