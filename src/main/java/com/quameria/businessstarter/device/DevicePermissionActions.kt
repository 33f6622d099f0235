/*
 * Bundles permission status, request and settings callbacks with a busy flag for callers.
 */
package com.quameria.businessstarter.device

internal class DevicePermissionActions(
    val status: (DeviceCapability) -> DevicePermissionStatus,
    val request: (DeviceCapability, String) -> Unit,
    val openSettings: () -> Unit,
    val busy: Boolean,
)
