/*
 * Immutable billing state whose fields all default to null or false, so BillingState() needs no
 * arguments.
 */
package com.quameria.businessstarter.billing

data class BillingState(
    val actorId: String? = null,
    val workspaceId: String? = null,
    val loading: Boolean = false,
    val subscription: BillingSubscription? = null,
    val error: String? = null,
)
