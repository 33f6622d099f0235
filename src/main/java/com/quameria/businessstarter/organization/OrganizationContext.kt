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
) {
    /**
     * Null when no branch has operationalBranchId; with duplicate ids, the first match in list
     * order wins.
     */
    val operationalBranch: MobileBranch? get() = branches.find { it.id == operationalBranchId }
}
