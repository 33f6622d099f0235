package com.quameria.businessstarter.device

import android.Manifest
import android.app.Application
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
        assertEquals("content://com.quameria.businessstarter.device.files/product_camera/${file.name}", uri.toString())
        app.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        assertEquals(3L, file.length())
        DeviceCameraFiles.discard(app, file.path)
        assertEquals(false, file.exists())
    }

    @Test
    fun permissionRequestRecordsItsOutcome() {
        val manager = DevicePermissionManager(app)
        assertEquals(DevicePermissionStatus.NOT_REQUESTED, manager.status(DeviceCapability.CAMERA))
        manager.markRequested(DeviceCapability.CAMERA)
        assertEquals(DevicePermissionStatus.BLOCKED, manager.status(DeviceCapability.CAMERA))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(DevicePermissionStatus.ALLOWED, manager.status(DeviceCapability.CAMERA))
    }
}
