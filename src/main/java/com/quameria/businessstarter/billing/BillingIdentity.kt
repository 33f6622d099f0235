/*
 * Pairs an actor with a workspace and records whether that actor can manage.
 */
package com.quameria.businessstarter.billing

data class BillingIdentity(
    val actorId: String,
    val workspaceId: String,
    val canManage: Boolean,
)
