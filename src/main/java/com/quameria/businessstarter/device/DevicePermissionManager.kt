/*
 * Works out each capability's permission status from system checks and a private preferences store
 * of past requests. status reads the grant, clears the stored flag once it is granted, asks the
 * current activity whether a rationale is due, and then passes these facts to
 * DevicePermissionPolicy. markRequested should be called when a request is made, so that a later
 * denial without a rationale reads as BLOCKED.
 */
package com.quameria.businessstarter.device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

internal class DevicePermissionManager(private val context: Context) {
    /**
     * Keys are capability names; true means a request was made and has not yet been seen as
     * granted.
     */
    private val history = context.getSharedPreferences("device_permission_requests", Context.MODE_PRIVATE)

    fun permission(capability: DeviceCapability): String? = when (capability) {
        DeviceCapability.CAMERA -> Manifest.permission.CAMERA
        // Before API 33, notifications need no runtime permission, so null is returned.
        DeviceCapability.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
        else -> null
    }

    fun status(capability: DeviceCapability): DevicePermissionStatus {
        // These three capabilities always report SELECTED_ONLY without any system check.
        if (capability in setOf(DeviceCapability.CONTACTS, DeviceCapability.PHOTOS, DeviceCapability.DOCUMENTS)) {
            return DevicePermissionStatus.SELECTED_ONLY
        }
        val permission = permission(capability)
        val granted = if (capability == DeviceCapability.NOTIFICATIONS) {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } else {
            // A null permission counts as granted here.
            permission == null || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (granted && history.getBoolean(capability.name, false)) {
            history.edit().remove(capability.name).apply()
        }
        // Rationale is false when there is no permission or deviceActivity returns null.
        val rationale = permission?.let {
            deviceActivity(context)?.let { activity ->
                ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
            }
        } ?: false
        // A null permission is treated as already requested, so notifications turned off before
        // API 33 resolve to BLOCKED.
        return DevicePermissionPolicy.resolve(
            granted = granted,
            requested = history.getBoolean(capability.name, false) || permission == null,
            rationale = rationale,
        )
    }

    fun markRequested(capability: DeviceCapability) {
        history.edit().putBoolean(capability.name, true).apply()
    }

    fun openSettings() {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
