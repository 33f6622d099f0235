/*
 * Immutable record of one workspace member's identity, role, branch and account flags; fields
 * after active default to empty strings or false when not given.
 */
package com.quameria.businessstarter.auth

data class WorkspaceMember(
    val userId: String,
    val email: String,
    val displayName: String,
    val shortName: String,
    val role: String,
    val active: Boolean,
    val username: String = "",
    val jobTitle: String = "",
    val phone: String = "",
    val homeAddress: String = "",
    val avatar: String = "",
    val mustChangePassword: Boolean = false,
    val branchId: String = "",
    val branchName: String = "",
    val roleClass: String = "",
    val isOwner: Boolean = false,
)
