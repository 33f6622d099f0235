/*
 * Describes one member of an organization, with a role and an active flag.
 */
package com.quameria.businessstarter.data

data class TeamMemberRecord(
    val id: String,
    val organizationId: String,
    val name: String,
    val role: String,
    val active: Boolean,
)
