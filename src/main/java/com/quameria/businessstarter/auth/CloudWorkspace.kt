/*
 * Workspace profile, member role, plan limits and current usage, where collaborator counts default
 * to the user figures minus the admin figures.
 */
package com.quameria.businessstarter.auth

data class CloudWorkspace(
    val id: String,
    val name: String,
    val formalStatus: String,
    val sector: String,
    val profileSummary: String,
    val role: String,
    val planCode: String,
    val planName: String,
    val maxUsers: Int,
    val maxAdmins: Int,
    val usedUsers: Int,
    val usedAdmins: Int,
    val maxCollaborators: Int = (maxUsers - maxAdmins).coerceAtLeast(0),
    val usedCollaborators: Int = (usedUsers - usedAdmins).coerceAtLeast(0),
    val ownerUserId: String = "",
)
