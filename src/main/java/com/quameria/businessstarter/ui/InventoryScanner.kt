/*
 * Shows a dialog that reads a product code from the back camera or from typed input, checks it
 * with Gtin and passes it once to onDetected. InventoryScanner holds the dialog state and the
 * accept gate that both input paths go through. CameraBarcodePreview binds a CameraX preview and
 * an analysis use case to the lifecycle, and sends frames to an ML Kit scanner on one background
 * thread. Results come back on the main thread. Once a code is accepted, consumed removes the
 * camera from composition, and its effect then releases the camera, the scanner and the thread.
 */
package com.quameria.businessstarter.ui

import android.view.HapticFeedbackConstants
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.quameria.businessstarter.device.DeviceCapability
import com.quameria.businessstarter.device.DevicePermissionStatus
import com.quameria.businessstarter.device.rememberDevicePermissions
import com.quameria.businessstarter.inventory.Gtin
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun InventoryScanner(
    onDismiss: () -> Unit,
    onDetected: (String) -> Unit
) {
    val device = rememberDevicePermissions()
    // Only ALLOWED counts as camera access. This is read again on each recomposition, so granting
    // permission shows the camera.
    val hasCamera = device.status(DeviceCapability.CAMERA) == DevicePermissionStatus.ALLOWED
    var error by remember { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the typed text and the consumed flag across configuration changes, so
    // the camera stays off and no second code is delivered after a rotation.
    var manual by rememberSaveable { mutableStateOf("") }
    var consumed by rememberSaveable { mutableStateOf(false) }
    // The camera callbacks capture accept, so onDetected is read through updated state to always
    // call the latest lambda.
    val latestDetected = rememberUpdatedState(onDetected)
    val view = LocalView.current

    // Both input paths use this. If Gtin.requireValid throws, its message becomes the shown error.
    // Otherwise the value it returns, not the raw input, is passed on.
    fun accept(value: String) {
        if (consumed) return
        runCatching { Gtin.requireValid(value) }
            .onSuccess { valid ->
                consumed = true
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                latestDetected.value(valid)
            }
            .onFailure { error = it.message }
    }

    InventoryModal("Escanear EAN / DUN", onDismiss) {
        Text("Coloca un solo código dentro de la cámara.", style = MaterialTheme.typography.titleMedium)
        // After a code is consumed, neither the camera nor the permission button is shown. Only
        // manual entry remains, and it is disabled.
        if (hasCamera && !consumed) {
            CameraBarcodePreview(
                modifier = Modifier.fillMaxWidth().height(300.dp),
                onCode = ::accept,
                onError = { error = it }
            )
        } else if (!hasCamera) {
            // The button is disabled while device.busy, so a second permission request cannot
            // start while one is pending.
            OutlinedButton(
                onClick = {
                    device.request(
                        DeviceCapability.CAMERA,
                        "La cámara permite leer el código de barras. Las imágenes del lector no se guardan; también puedes escribir el código."
                    )
                },
                enabled = !device.busy
            ) { Text("Permitir cámara") }
        }
        InventoryNote("EAN, UPC y DUN: 8, 12, 13 o 14 dígitos. El lector funciona sin descargar un modelo adicional. No guardamos imágenes de la cámara.")
        LabeledTextField(
            label = "Escribir código manualmente",
            value = manual,
            onValueChange = { manual = it.take(40) }
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(
            onClick = { accept(manual) },
            enabled = !consumed && manual.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Usar código") }
    }
}

@Composable
private fun CameraBarcodePreview(
    modifier: Modifier,
    onCode: (String) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembering the view keeps one PreviewView across recompositions, which matters because the
    // effect is keyed on it.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // The effect restarts only when owner or previewView changes, so the handlers are read through
    // updated state.
    val codeHandler = rememberUpdatedState(onCode)
    val errorHandler = rememberUpdatedState(onError)

    AndroidView(factory = { previewView }, modifier = modifier)

    DisposableEffect(owner, previewView) {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // One thread means frames are analysed one at a time. onDispose shuts it down.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        // Frames are skipped once the effect is disposed or a code has been delivered.
        val closing = AtomicBoolean(false)
        // This flag is separate from the caller's consumed flag. compareAndSet lets only one
        // success listener deliver a code when several scans finish.
        val consumed = AtomicBoolean(false)
        // ITF is the symbology that carries 14-digit DUN codes. The other formats cover 8-, 12-
        // and 13-digit codes.
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_ITF
                )
                .build()
        )
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // While the analyzer is busy, older frames are dropped, so the scanner gets the newest
        // frame instead of a backlog.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        var providerRef: ProcessCameraProvider? = null
        analysis.setAnalyzer(analysisExecutor) { imageProxy ->
            val media = imageProxy.image
            // Every ImageProxy must be closed, or CameraX stops sending frames. A skipped frame is
            // closed here, and a processed one is closed in the complete listener.
            if (closing.get() || consumed.get() || media == null) {
                imageProxy.close()
                return@setAnalyzer
            }
            scanner.process(InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees))
                .addOnSuccessListener(mainExecutor) { barcodes ->
                    val value = barcodes.mapNotNull { it.rawValue }.firstOrNull(Gtin::isValid)
                    if (value != null && !closing.get() && consumed.compareAndSet(false, true)) {
                        // onCode is accept, which validates the normalized value again before
                        // reporting it.
                        codeHandler.value(Gtin.normalize(value))
                    }
                }
                .addOnFailureListener(mainExecutor) {
                    if (!closing.get()) errorHandler.value("No se pudo leer el código. Prueba con más luz o escríbelo.")
                }
                .addOnCompleteListener { imageProxy.close() }
        }
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // The provider arrives asynchronously. If the effect was disposed first, binding is
            // skipped so the camera is not opened after teardown.
            if (closing.get()) return@addListener
            runCatching {
                val provider = providerFuture.get()
                // This is stored so onDispose can unbind. It stays null if disposal came first.
                providerRef = provider
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.onFailure { errorHandler.value("No se pudo abrir la cámara. Puedes escribir el código.") }
        }, mainExecutor)
        // closing is set first, so in-flight ML Kit listeners drop their results. Then frame
        // delivery stops, only these two use cases are unbound, and the scanner and thread are
        // released.
        onDispose {
            closing.set(true)
            analysis.clearAnalyzer()
            providerRef?.unbind(preview, analysis)
            scanner.close()
            analysisExecutor.shutdown()
        }
    }
}
