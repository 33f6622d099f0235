/*
 * Possible permission states produced by DevicePermissionPolicy.resolve and
 * DevicePermissionManager.status.
 */
package com.quameria.businessstarter.device

internal enum class DevicePermissionStatus {
    ALLOWED, NOT_REQUESTED, DENIED, BLOCKED, SELECTED_ONLY
}
