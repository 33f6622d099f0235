/*
 * ERP connection status with an optional organization id; the sharing and fiscal flags default to
 * false.
 */
package com.quameria.businessstarter.billing

data class BillingErpConnection(
    val status: String,
    val organizationId: String?,
    val sharedInventory: Boolean = false,
    val sharedSales: Boolean = false,
    val fiscalEmission: Boolean = false,
)
