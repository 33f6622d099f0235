package com.quameria.businessstarter.device

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Asks for a device capability when a feature needs it: the caller's rationale is shown first,
 * then Android's request (or Settings once the permission is blocked). onGranted fires once the
 * capability is usable, at once when it already is.
 */
@Composable
internal fun rememberDevicePermissions(onGranted: (DeviceCapability) -> Unit = {}): DevicePermissionActions {
    val context = LocalContext.current
    val manager = remember(context) { DevicePermissionManager(context) }
    val granted by rememberUpdatedState(onGranted)
    // The capability waiting for Android's answer, saved so the answer is matched after recreation.
    var pending by rememberSaveable { mutableStateOf("") }
    var asking by remember { mutableStateOf<Pair<DeviceCapability, String>?>(null) }
    // Bumped after each answer, so status is read again.
    var revision by remember { mutableIntStateOf(0) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        val capability = DeviceCapability.entries.firstOrNull { it.name == pending }
        pending = ""
        revision++
        if (allowed && capability != null) granted(capability)
    }
    asking?.let { (capability, rationale) ->
        val blocked = manager.status(capability) == DevicePermissionStatus.BLOCKED || manager.permission(capability) == null
        AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text(capability.title) },
            text = { Text(rationale) },
            confirmButton = {
                TextButton(onClick = {
                    asking = null
                    if (blocked) {
                        manager.openSettings()
                    } else {
                        manager.markRequested(capability)
                        pending = capability.name
                        launcher.launch(manager.permission(capability)!!)
                    }
                }) { Text(if (blocked) "Abrir ajustes" else "Continuar") }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text("Ahora no") } },
        )
    }
    return DevicePermissionActions(
        status = { capability -> revision.let { manager.status(capability) } },
        request = { capability, rationale ->
            when (manager.status(capability)) {
                DevicePermissionStatus.ALLOWED, DevicePermissionStatus.SELECTED_ONLY -> granted(capability)
                else -> asking = capability to rationale
            }
        },
        openSettings = manager::openSettings,
        busy = pending.isNotEmpty() || asking != null,
    )
}
