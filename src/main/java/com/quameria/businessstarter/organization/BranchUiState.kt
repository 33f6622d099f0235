/*
 * Screen state: an optional organization context plus loading, submitting, error and notice.
 */
package com.quameria.businessstarter.organization

data class BranchUiState(
    var context: OrganizationContext? = null,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val notice: String? = null
) {
    /**
     * Requires the owner and BRANCH availability above zero; a missing context or entry yields
     * false.
     */
    val canCreate: Boolean get() = context?.owner == true && (context?.organizationCapacity?.get("BRANCH")?.available ?: 0) > 0
    val successMessage: String get() = notice.orEmpty()
}
