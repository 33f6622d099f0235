/*
 * Eligibility flags; the defaults describe an unmanaged, unlinked account allowed a personal
 * workspace.
 */
package com.quameria.businessstarter.auth

data class AccountEligibility(
    val managed: Boolean = false,
    val personalWorkspaceAllowed: Boolean = true,
    val managedOrganizationName: String? = null,
    val linkedWorkspace: Boolean = false,
)
