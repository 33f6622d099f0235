/*
 * Covers two device helpers under Robolectric. DeviceCameraFiles creates a camera file, gives it a
 * content URI that can be written through, and discards it. The permission test calls
 * rememberDevicePermissions from a Compose test and follows the camera permission from
 * NOT_REQUESTED through a denied result to BLOCKED, then through a granted permission to the
 * callback. The callback passed to rememberDevicePermissions fires only when the capability is
 * granted.
 */
package com.quameria.businessstarter.device

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.activity.compose.ActivityResults
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A plain Application: BusinessStarterApplication is not in the build yet (staging list).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceRobolectricTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun cameraFileGetsContentUriTheCameraCanWriteThrough() {
        val file = DeviceCameraFiles.create(app)
        val uri = DeviceCameraFiles.uri(app, file)
        // The URI uses the app's file-provider authority and the product_camera path, followed by
        // the file name.
        assertEquals("content://com.quameria.businessstarter.device.files/product_camera/${file.name}", uri.toString())
        // Writing three bytes through the content resolver must land in the file on disk.
        app.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        assertEquals(3L, file.length())
        // discard takes the path and deletes the file.
        DeviceCameraFiles.discard(app, file.path)
        assertEquals(false, file.exists())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun permissionRequestRecordsItsOutcome() = runComposeUiTest {
        var granted: DeviceCapability? = null
        lateinit var permissions: DevicePermissionActions
        setContent {
            // The callback records the capability that was granted; it stays null while nothing is
            // granted.
            permissions = rememberDevicePermissions { granted = it }
            // Shows the current status name, so the test can read state changes from the screen.
            Text(permissions.status(DeviceCapability.CAMERA).name)
        }
        onNodeWithText("NOT_REQUESTED").assertExists()
        runOnIdle { permissions.request(DeviceCapability.CAMERA, "Para la foto del producto") }
        // The request shows a Continuar control first; the system request is launched only when it
        // is pressed.
        onNodeWithText("Continuar").performClick()
        // The launched request's input is the camera permission string.
        assertEquals(Manifest.permission.CAMERA, ActivityResults.pending?.input)
        // −1 is PackageManager.PERMISSION_DENIED, so the result is a denial.
        val denied = Intent().putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(-1))
        runOnIdle { ActivityResults.deliver(Activity.RESULT_OK, denied) }
        // After the denial, the status shows BLOCKED and the callback has not run.
        onNodeWithText("BLOCKED").assertExists()
        assertEquals(null, granted)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission already granted, request calls the callback without going through
        // Continuar.
        runOnIdle { permissions.request(DeviceCapability.CAMERA, "Para la foto del producto") }
        assertEquals(DeviceCapability.CAMERA, granted)
    }
}
