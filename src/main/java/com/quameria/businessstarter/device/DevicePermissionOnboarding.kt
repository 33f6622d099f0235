/*
 * Runs a one-time onboarding flow of two dialogs, notifications first and then camera, driven by a
 * string stage held in Compose state. Each dialog's Continue button launches a runtime permission
 * request. The permission result, Skip, dismissing the dialog, or finding the permission already
 * granted all call advance, which moves NOTIFICATIONS to CAMERA and CAMERA to DONE. Reaching DONE
 * stores a completed flag in shared preferences, so later launches start at DONE and show nothing.
 * A granted notification permission also triggers an immediate device registration.
 */
package com.quameria.businessstarter.device

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.quameria.businessstarter.notifications.FcmDeviceRegistration

@Composable
fun DevicePermissionOnboarding() {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("quameria_permission_intro_56", Context.MODE_PRIVATE) }
    val manager = remember(context) { DevicePermissionManager(context) }
    // The stage is read from preferences only on first composition and takes one of three values:
    // NOTIFICATIONS, CAMERA or DONE.
    var stage by remember { mutableStateOf(if (prefs.getBoolean("completed", false)) "DONE" else "NOTIFICATIONS") }

    // Launchers must be registered unconditionally during composition, before any button can call
    // launch on them.
    val notification = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) FcmDeviceRegistration.requestNow(context)
        // The flow advances whether the permission was granted or denied, so a refusal never
        // blocks onboarding.
        advance(prefs, { stage = it }, "NOTIFICATIONS")
    }

    // The grant result is ignored because the camera is optional and the flow moves on either way.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        advance(prefs, { stage = it }, "CAMERA")
    }

    // Skips a step whose permission is already granted.
    LaunchedEffect(stage) {
        // The effect restarts on every stage change, so each new stage is checked once for an
        // existing grant before its dialog is acted on.
        if (stage == "NOTIFICATIONS" && manager.status(DeviceCapability.NOTIFICATIONS) == DevicePermissionStatus.ALLOWED) {
            advance(prefs, { stage = it }, "NOTIFICATIONS")
        }
        if (stage == "CAMERA" && manager.status(DeviceCapability.CAMERA) == DevicePermissionStatus.ALLOWED) {
            advance(prefs, { stage = it }, "CAMERA")
        }
    }

    // DONE matches no branch, so nothing is drawn once onboarding is complete.
    when (stage) {
        "NOTIFICATIONS" -> AlertDialog(
            icon = { Icon(Icons.Rounded.Notifications, null) },
            title = { Text("Stay on track") },
            text = {
                Text(
                    "Choose Continue if you want a quick in-app prompt to fill missing plan details, " +
                        "finish setup, or return to guided app tips. Reminder names are encrypted before " +
                        "push delivery; the full reminder content opens inside the signed-in app."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (Build.VERSION.SDK_INT >= 33) {
                        manager.markRequested(DeviceCapability.NOTIFICATIONS)
                        notification.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        advance(prefs, { stage = it }, "NOTIFICATIONS")
                    }
                }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { advance(prefs, { stage = it }, "NOTIFICATIONS") }) { Text("Skip") } },
            onDismissRequest = { advance(prefs, { stage = it }, "NOTIFICATIONS") },
        )
        "CAMERA" -> AlertDialog(
            icon = { Icon(Icons.Rounded.PhotoCamera, null) },
            title = { Text("Add proof when useful") },
            text = { Text("Camera is optional. It lets you attach a photo as proof when a milestone needs one. Manual completion still works.") },
            confirmButton = {
                TextButton(onClick = {
                    manager.markRequested(DeviceCapability.CAMERA)
                    camera.launch(Manifest.permission.CAMERA)
                }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { advance(prefs, { stage = it }, "CAMERA") }) { Text("Skip") } },
            onDismissRequest = { advance(prefs, { stage = it }, "CAMERA") },
        )
    }
}

/**
 * Any stage other than NOTIFICATIONS maps to DONE. For example, calling advance with "CAMERA" sets
 * DONE and persists completed=true, while calling it with "NOTIFICATIONS" only sets CAMERA.
 */
private fun advance(prefs: SharedPreferences, set: (String) -> Unit, current: String) {
    val next = if (current == "NOTIFICATIONS") "CAMERA" else "DONE"
    set(next)
    // apply writes asynchronously, but the in-memory stage is already DONE, so the dialogs close
    // immediately.
    if (next == "DONE") prefs.edit().putBoolean("completed", true).apply()
}
