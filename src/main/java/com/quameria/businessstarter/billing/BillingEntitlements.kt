/*
 * Holds plan limits; users and storage are always set, the other limits are nullable.
 */
package com.quameria.businessstarter.billing

data class BillingEntitlements(
    val maxUsers: Int,
    val maxBranches: Int?,
    val maxWarehouses: Int?,
    val storageMb: Long,
    val dteMonthly: Int?,
)
