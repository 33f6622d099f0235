/*
 * Immutable branch record with its points and flags, held in lists by OrganizationContext and
 * looked up by id.
 */
package com.quameria.businessstarter.organization

data class MobileBranch(
    val id: String,
    val name: String,
    val code: String,
    val address: String,
    val matrix: Boolean,
    val active: Boolean,
    val selected: Boolean,
    val points: List<BranchPoint>,
    val localAdminOccupied: Boolean = false,
    val phone: String? = null,
)
