/*
 * Bundles a nullable organization context with a String callback, defaulting to null and a no-op.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.organization.OrganizationContext

data class BranchReportScopeAccess(
    val context: OrganizationContext? = null,
    val select: (String) -> Unit = {}
)
