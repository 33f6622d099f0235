/*
 * Holds one point's register, warehouse, name, state and optional session id.
 */
package com.quameria.businessstarter.organization

data class BranchPoint(
    val id: String, val registerId: String, val warehouseId: String,
    val name: String, val state: String, val sessionId: String?
)
