/*
 * Fetches a sale receipt through the controller, checks and unpacks it into cached files, renders
 * its PDF pages to bitmaps, and shows them in a full-screen dialog. From the dialog the user can
 * share the receipt as images, PDF or text. The composable starts a load and, on success, runs
 * renderReceipt on the IO dispatcher. The resulting ReceiptArtifact holds the PDF file, the text
 * file, and one bitmap plus PNG file per page. That artifact is the shared state: the list draws
 * its bitmaps, shareReceipt hands its files to other apps, and a disposable effect recycles its
 * bitmaps once it is replaced or the dialog leaves composition.
 */
package com.quameria.businessstarter.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.widget.ImageView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.quameria.businessstarter.vender.VenderController
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Validates the payload in order (MIME type, decoded size and header, SHA-256 against the sent
 * digest, file name) before writing anything, so a rejected payload writes no files. Each failed
 * require throws IllegalArgumentException, and its message, when given, becomes the error the
 * preview shows. Files go under a cache directory named after the hash, so the same receipt bytes
 * map to the same directory and a second render overwrites the earlier files.
 */
fun renderReceipt(context: Context, data: JSONObject): ReceiptArtifact {
    require(data.getString("mime") == "application/pdf") { "El recibo recibido no es un PDF válido." }
    val bytes = Base64.decode(data.getString("base64"), Base64.DEFAULT)
    // Accepts at most 20 MiB and requires the PDF magic header.
    require(bytes.size in 5..20_971_520 &&
        bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray()))
    // Formats each digest byte as two lowercase hex digits, giving a 64-character string; the
    // comparison below is case-sensitive, so the sent digest must also be lowercase.
    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    require(sha == data.getString("sha256")) { "El recibo llegó incompleto. Vuelve a consultar." }
    val name = data.getString("filename")
    // Only letters, digits, underscore, dot and hyphen, 1 to 150 characters; a name with a slash
    // or a space fails here with no message.
    require(Regex("[A-Za-z0-9_.-]{1,150}").matches(name))
    val directory = File(context.cacheDir, "finance_exports/receipt-$sha").apply { mkdirs() }
    val pdf = File(directory, name).apply { writeBytes(bytes) }
    // Text and image names reuse the PDF name minus a trailing .pdf: "venta.pdf" gives
    // "venta.txt", while a name without that suffix just gets .txt appended.
    val text = File(directory, "${name.removeSuffix(".pdf")}.txt")
        .apply { writeBytes(Base64.decode(data.getString("textBase64"), Base64.DEFAULT)) }
    // Filled as pages render, so the outer catch can recycle every bitmap already created if a
    // later page fails.
    val pages = mutableListOf<ReceiptPage>()
    try {
        ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)
            .use { descriptor -> PdfRenderer(descriptor).use { renderer ->
                require(renderer.pageCount in 1..32) {
                    "Este recibo es demasiado extenso para mostrarlo en el teléfono."
                }
                // Running pixel count across all pages, checked against the 24 million limit
                // below.
                var totalPixels = 0L
                repeat(renderer.pageCount) { index ->
                    // Each page is rendered 864 px wide; page height and total pixels are capped.
                    renderer.openPage(index).use { page -> val width = 864
                        // Height keeps the page's aspect ratio at the fixed width, computed in
                        // Long to avoid Int overflow; a 612 x 792 page gives 792 * 864 / 612 =
                        // 1118 px, or 965,952 pixels, so 24 such pages fit under the total cap and
                        // a 25th would exceed it.
                        val height = (page.height.toLong() * width / page.width)
                            .toInt().coerceAtLeast(1)
                        totalPixels += width.toLong() * height
                        // Checked before allocating, so an oversized page never creates a bitmap;
                        // the height cap rejects pages more than about 5.8 times taller than wide.
                        require(height <= 5000 &&
                            totalPixels <= 24_000_000L) {
                            "Este recibo es demasiado extenso para compartirlo como imagen."
                        }
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                                try {
                                    // A new ARGB_8888 bitmap starts transparent and rendering only
                                    // draws page content, so it is cleared to white first to keep
                                    // the PNG background opaque.
                                    eraseColor(android.graphics.Color.WHITE)
                                    page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    // A single-page receipt gets name.png; a multi-page one gets
                                    // name-1.png, name-2.png and so on.
                                    val suffix = if (renderer.pageCount > 1) "-${index + 1}.png" else ".png"
                                    val image = File(directory, "${name.removeSuffix(".pdf")}$suffix")
                                    // check turns a false return from compress into
                                    // IllegalStateException, which the catch below handles.
                                    image.outputStream().use { check(compress(Bitmap.CompressFormat.PNG, 100, it)) }
                                    pages += ReceiptPage(this, image)
                                } catch (failure: Throwable) {
                                    // The bitmap is not yet in pages at this point, so it is
                                    // recycled here before rethrowing.
                                    recycle()
                                    throw failure
                                }
                            }
                    }
                }
            } }
        return ReceiptArtifact(pdf, text, pages)
    } catch (failure: Throwable) {
        // Recycles the bitmaps of pages that finished before the failure; the failing page's
        // bitmap was already recycled in the inner catch.
        pages.forEach { it.bitmap.recycle() }
        throw failure
    }
}

/**
 * Maps the chosen format to files and a MIME type, then opens the system chooser. Format must be
 * exactly PDF, PNG or TXT; anything else makes error throw IllegalStateException before any intent
 * is built.
 */
fun shareReceipt(context: Context, receipt: ReceiptArtifact, format: String) {
    val files = when (format) {
        "PDF" -> listOf(receipt.pdf)
        "PNG" -> receipt.pages.map { it.image }
        "TXT" -> listOf(receipt.text)
        else -> error("Formato no disponible")
    }
    val type = when (format) { "PDF" -> "application/pdf"; "PNG" -> "image/png"; else -> "text/plain" }
    // getUriForFile throws IllegalArgumentException for a file outside the paths configured for
    // this authority; the caller's runCatching turns any throw here into its share error message.
    val uris = files.map { FileProvider.getUriForFile(context, "${context.packageName}.device.files", it) }
    // PNG for a multi-page receipt yields several URIs and so uses ACTION_SEND_MULTIPLE, while PDF
    // and TXT always send one file.
    val action = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
    val intent = Intent(action).apply {
        this.type = type
        if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris.single())
        else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        // Listing every URI in clipData lets the read-permission flag reach the receiving app for
        // each file; uris.first() has an element because renderReceipt requires at least one page.
        clipData = ClipData.newRawUri("Recibo Acmeco", uris.first()).apply {
            uris.drop(1).forEach { addItem(ClipData.Item(it)) }
        }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Compartir recibo"))
}

/**
 * State is keyed by documentId, so switching documents resets the artifact, error, flags and
 * chosen format. Incrementing attempt reruns the load for the same document.
 */
@Composable
fun VenderReceiptPreview(
    controller: VenderController,
    documentId: String,
    onDismiss: () -> Unit,
    shareInitially: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var artifact by remember(documentId) { mutableStateOf<ReceiptArtifact?>(null) }
    var error by remember(documentId) { mutableStateOf<String?>(null) }
    var loading by remember(documentId) { mutableStateOf(true) }
    var sharing by remember(documentId) { mutableStateOf(shareInitially) }
    var format by remember(documentId) { mutableStateOf("PNG") }
    var attempt by remember(documentId) { mutableIntStateOf(0) }
    // Each run clears the error and shows the spinner. Rendering is launched in the remembered
    // composition scope rather than the effect's own, and its file and bitmap work runs on
    // Dispatchers.IO.
    LaunchedEffect(documentId, attempt) {
        loading = true; error = null
        controller.load("document", mapOf("id" to documentId, "format" to "PREVIEW")) { result ->
            result.onSuccess {
                scope.launch {
                    // Any throw from renderReceipt, including its require messages, becomes the
                    // shown error, and loading ends in both outcomes.
                    runCatching { withContext(Dispatchers.IO) { renderReceipt(context, it) } }
                        .onSuccess { artifact = it }.onFailure { error = it.message }
                    loading = false
                }
            }.onFailure { error = it.message; loading = false }
        }
    }
    // Captures the artifact this effect was created for, so when artifact changes or the dialog
    // leaves composition, the old pages' bitmaps are recycled rather than the new ones.
    DisposableEffect(artifact) {
        val current = artifact
        onDispose { current?.pages?.forEach { it.bitmap.recycle() } }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF2F3F7)) {
            Column(Modifier.fillMaxSize()) {
                Surface(color = Color(0xFF873653)) { Row(
                    Modifier.fillMaxWidth().padding(8.dp, 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "Cerrar", tint = Color.White) }
                    Text("Recibo de venta", Modifier.weight(1f), color = Color.White,
                        style = MaterialTheme.typography.titleMedium)
                    // Toggles the format chips; stays disabled until a receipt has rendered.
                    IconButton(onClick = { sharing = !sharing }, enabled = artifact != null) {
                        Icon(Icons.Filled.Share, "Compartir", tint = Color.White)
                    }
                } }
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Shows a spinner while loading, otherwise the page list if rendering
                    // succeeded; when neither applies this area stays empty and the error block
                    // below appears.
                    if (loading) CircularProgressIndicator()
                    else artifact?.let { loaded ->
                        LazyColumn(
                            Modifier.fillMaxSize().testTag("receipt.preview"),
                            contentPadding = PaddingValues(14.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            items(loaded.pages.size) { index ->
                                val page = loaded.pages[index]
                                // An ImageView with adjustViewBounds and FIT_CENTER takes the full
                                // row width and a height that follows the bitmap's aspect ratio;
                                // update reassigns the bitmap whenever the row recomposes.
                                AndroidView(
                                    modifier = Modifier.fillMaxWidth(),
                                    factory = { ctx -> ImageView(ctx).apply {
                                        background = GradientDrawable().apply {
                                            setColor(android.graphics.Color.WHITE); cornerRadius = 8f
                                            shape = GradientDrawable.RECTANGLE
                                        }
                                        scaleType = ImageView.ScaleType.FIT_CENTER
                                        adjustViewBounds = true; elevation = 4f
                                    } },
                                    update = { it.setImageBitmap(page.bitmap) }
                                )
                            }
                        }
                    }
                    // Load or render failures appear here with a retry button only while no
                    // artifact exists; errors raised after a successful render appear in the
                    // bottom panel instead.
                    if (error != null && artifact == null) Column(
                        Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(error.orEmpty())
                        // Changing attempt restarts the LaunchedEffect keyed on it.
                        TextButton(onClick = { attempt++ }) { Text("Reintentar") }
                    }
                }
                Surface(shadowElevation = 5.dp) { Column(
                    Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Format chips appear after the first press of the share button, or from the
                    // start when shareInitially is true; PNG is preselected.
                    if (sharing) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf("PNG" to "Imagen", "PDF" to "PDF", "TXT" to "Texto").forEach { (value, label) ->
                                FilterChip(selected = format == value, onClick = { format = value },
                                    label = { Text(label) }, modifier = Modifier.weight(1f))
                            }
                        }
                        Text("La imagen conserva exactamente el recibo que estás viendo.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Shows errors raised while a receipt is loaded, such as a failure to open the
                    // share menu.
                    error?.takeIf { artifact != null }?.let { Text(it,Modifier,color=MaterialTheme.colorScheme.error) }
                    Button(
                        onClick = { if (!sharing) sharing = true else artifact?.let {
                            runCatching { shareReceipt(context, it, format) }
                                .onFailure { error = "No se pudo abrir el menú para compartir." } } },
                        modifier = Modifier.fillMaxWidth().testTag("receipt.share"),
                        enabled = artifact != null && !loading
                    ) { Icon(Icons.Filled.Share, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp))
                        Text("Compartir recibo") }
                } }
            }
        }
    }
}
