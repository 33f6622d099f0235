/*
 * Maps permission facts to one status, checking in a fixed priority: scoped selection, grant,
 * rationale, then prior request. For example, not granted, rationale false and requested true
 * gives BLOCKED.
 */
package com.quameria.businessstarter.device

internal object DevicePermissionPolicy {
    fun resolve(
        granted: Boolean,
        requested: Boolean,
        rationale: Boolean,
        scopedSelection: Boolean = false,
    ): DevicePermissionStatus = when {
        scopedSelection -> DevicePermissionStatus.SELECTED_ONLY
        granted -> DevicePermissionStatus.ALLOWED
        rationale -> DevicePermissionStatus.DENIED
        requested -> DevicePermissionStatus.BLOCKED
        else -> DevicePermissionStatus.NOT_REQUESTED
    }
}
