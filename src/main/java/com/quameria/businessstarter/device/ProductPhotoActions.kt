/*
 * Lets the user attach a product photo by camera capture, the photo picker or the document picker,
 * and turns the chosen image into a stored file path through InventoryPhotoStore.import. A
 * saveable active string records which flow is in progress, and DeviceResultGate checks each
 * launcher result against it before the result is used. The camera and picker results all lead to
 * importBackground, which switches active to "import" so the keyed effect copies the image off the
 * main thread. Busy state goes out through onBusyChanged at each step, and finish must run after
 * every outcome to clear active.
 */
package com.quameria.businessstarter.device

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.quameria.businessstarter.inventory.InventoryPhotoStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProductPhotoActions(
    enabled: Boolean,
    onPhoto: (String) -> Unit,
    onError: (String) -> Unit,
    onBusyChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // These wrappers let the long-running effect call the latest callbacks without restarting when
    // the caller passes new lambdas.
    val photoResult by rememberUpdatedState(onPhoto)
    val problem by rememberUpdatedState(onError)
    val busyResult by rememberUpdatedState(onBusyChanged)
    // The values are saveable so that a flow in progress survives activity recreation while an
    // external app is in front.
    var active by rememberSaveable { mutableStateOf("") }
    var capturePath by rememberSaveable { mutableStateOf("") }
    var importUri by rememberSaveable { mutableStateOf("") }
    fun finish() {
        active = ""
        busyResult(false)
    }
    // The effect is keyed on both values, so it restarts whenever a new import is requested, and
    // it does nothing unless active is "import" and a URI is set.
    LaunchedEffect(active, importUri) {
        if (active == "import" && importUri.isNotBlank()) {
            var cancelled = false
            var preparedPath: String? = null
            try {
                val path = withContext(Dispatchers.IO) {
                    // preparedPath is captured inside the IO block so the cancellation handler can
                    // delete a file written before the coroutine was cancelled.
                    InventoryPhotoStore.import(
                        context,
                        Uri.parse(importUri),
                    ).also { prepared ->
                        preparedPath = prepared
                    }
                }
                photoResult(path)
            } catch (exception: CancellationException) {
                // A cancelled import leaves no prepared file behind and skips the cleanup below.
                cancelled = true
                preparedPath?.let { path -> File(path).delete() }
                throw exception
            } catch (_: Exception) {
                problem("No se pudo preparar la foto. Elige una imagen de hasta 8 MB o continúa sin foto.")
            } finally {
                // On success or failure, the camera temp file is discarded and all state is reset.
                // For gallery and document imports, capturePath is blank.
                if (!cancelled) {
                    DeviceCameraFiles.discard(context, capturePath)
                    capturePath = ""
                    importUri = ""
                    finish()
                }
            }
        }
    }
    fun importBackground(source: android.net.Uri, temporaryPath: String = "") {
        importUri = source.toString()
        capturePath = temporaryPath
        active = "import"
        busyResult(true)
    }
    val capture = rememberLauncherForActivityResult(ProductPhotoCaptureContract()) { success ->
        if (!DeviceResultGate.accepts(active, "camera")) return@rememberLauncherForActivityResult
        val path = capturePath
        capturePath = ""
        active = ""
        // An empty file counts as a failure: a result of true with a length of 0 discards the file
        // and ends the flow.
        if (success && path.isNotBlank() && File(path).length() > 0L) {
            // The temp path is passed on so that the import effect deletes the camera file once
            // the copy finishes.
            importBackground(
                DeviceCameraFiles.uri(context, File(path)),
                path,
            )
        } else {
            DeviceCameraFiles.discard(context, path)
            finish()
        }
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (!DeviceResultGate.accepts(active, "gallery")) return@rememberLauncherForActivityResult
        active = ""
        // A null URI means the user backed out of the picker.
        if (uri != null) importBackground(uri) else finish()
    }
    val document = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (!DeviceResultGate.accepts(active, "document")) return@rememberLauncherForActivityResult
        active = ""
        if (uri != null) importBackground(uri) else finish()
    }
    val permissions = rememberDevicePermissions { capability ->
        if (capability == DeviceCapability.CAMERA && DeviceResultGate.canLaunch(active)) {
            try {
                val file = DeviceCameraFiles.create(context)
                capturePath = file.path
                active = "camera"
                busyResult(true)
                capture.launch(DeviceCameraFiles.uri(context, file))
            } catch (_: Throwable) {
                DeviceCameraFiles.discard(context, capturePath)
                capturePath = ""
                finish()
                problem("No se pudo abrir la cámara. Puedes elegir una foto o continuar sin ella.")
            }
        }
    }
    LaunchedEffect(active) {
        // Busy is reported again from active itself, which also covers state restored after
        // recreation.
        busyResult(active.isNotEmpty())
    }
    // All three buttons share this flag, so a pending permission request or a running flow
    // disables every source.
    val canLaunch = enabled && DeviceResultGate.canLaunch(active) && !permissions.busy
    Column {
        OutlinedButton(
            onClick = { permissions.request(DeviceCapability.CAMERA, "La cámara permite fotografiar el producto para su ficha de catálogo. La foto se adjunta cuando guardas el artículo.") },
            enabled = canLaunch,
        ) { Text("Tomar foto") }
        // active is set before the launch so the gallery result passes the gate, and finish undoes
        // it if the launch throws.
        OutlinedButton(
            onClick = {
                active = "gallery"
                busyResult(true)
                try {
                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } catch (_: Throwable) {
                    finish()
                    problem("No se pudo abrir la galería. Prueba desde archivos.")
                }
            },
            enabled = canLaunch,
        ) { Text("Elegir foto") }
        // The document picker is limited to image MIME types and is handled the same way as the
        // gallery.
        TextButton(
            onClick = {
                active = "document"
                busyResult(true)
                try {
                    document.launch(arrayOf("image/*"))
                } catch (_: Throwable) {
                    finish()
                    problem("No se pudo abrir el selector de archivos. Puedes continuar sin foto.")
                }
            },
            enabled = canLaunch,
        ) { Text("Seleccionar desde archivos") }
    }
}
