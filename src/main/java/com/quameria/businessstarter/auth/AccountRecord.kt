/*
 * Account snapshot the store returns; only name and email lack defaults, and eligibility defaults
 * to AccountEligibility().
 */
package com.quameria.businessstarter.auth

data class AccountRecord(
    val name: String,
    val email: String,
    val id: String = "",
    val profile: PersonalProfile? = null,
    val eligibility: AccountEligibility = AccountEligibility(),
    val workspace: CloudWorkspace? = null,
    val profileSelectionRequired: Boolean = false,
    val avatar: String = "",
    val staySignedIn: Boolean = false
)
