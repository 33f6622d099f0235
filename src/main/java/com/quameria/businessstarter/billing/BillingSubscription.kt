/*
 * Holds one workspace's billing state: plan, status, seats, entitlements, and optional access
 * mode, capability codes, server time, payment and grace dates and ERP connection, which
 * MobileAccess reads to decide access.
 */
package com.quameria.businessstarter.billing

data class BillingSubscription(
    val workspaceId: String,
    val planCode: String,
    val planName: String,
    val status: String,
    val periodEnd: String?,
    val additionalSeats: Int,
    val entitlements: BillingEntitlements,
    val providerReady: Boolean,
    val message: String? = null,
    val capabilities: Set<String>? = null,
    val accessMode: String? = null,
    val serverTime: String? = null,
    val paymentDueAt: String? = null,
    val graceEndsAt: String? = null,
    val organizationId: String? = null,
    val erpConnection: BillingErpConnection? = null
)
