/*
 * Immutable view of one actor's organization that combines its branch list with capacity maps.
 * Derived values are recomputed on each access, so ids matching no branch yield null or empty
 * names.
 */
package com.quameria.businessstarter.organization

data class OrganizationContext(
    val workspaceId: String,
    val organizationId: String,
    val ownerUserId: String,
    val actorId: String,
    val owner: Boolean,
    val operationalBranchId: String,
    val reportScope: String,
    val branches: List<MobileBranch>,
    val organizationCapacity: Map<String, CapacityMetric>,
    val branchCapacity: Map<String, BranchCapacity>,
    val profileBlocked: Boolean = false,
    val pendingCount: Int = 0,
    val profileMessage: String = "",
    val businessName: String = "",
    val fiscalLabel: String = "",
) {
    data class Limits(val maxBranches: Int, val maxUsers: Int)

    /**
     * Needs an owner whose operational branch is both active and the matrix; a missing branch
     * gives false.
     */
    val canViewReports: Boolean get() = owner && operationalBranch?.let { it.active && it.matrix } == true
    val reportBranchName: String get() = if (reportScope == "ALL") "Todas · Consolidado" else branches.firstOrNull { it.id == reportScope }?.name.orEmpty()
    val selectedBranchIds: Set<String> get() = branches.filter { it.selected }.map { it.id }.toSet()
    val activeBranchCount: Int get() = branches.count { it.active }
    /**
     * Adds only the ADMIN and STANDARD entries, with absent keys counting as 0: ADMIN occupied 2
     * and no STANDARD gives 2.
     */
    val activeUserCount: Int get() = listOf("ADMIN", "STANDARD").sumOf { organizationCapacity[it]?.occupied ?: 0 }
    val limits: Limits get() = Limits(organizationCapacity["BRANCH"]?.usable ?: 0, listOf("ADMIN", "STANDARD").sumOf { organizationCapacity[it]?.usable ?: 0 })

    val operationalBranch: MobileBranch? get() = branches.find { it.id == operationalBranchId }
}
