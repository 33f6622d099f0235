/*
 * Renders the fixed-asset area of the finance screens in Compose: a list of registered assets with
 * a net-value summary, a detail sheet per asset with an editable identification and photo, and the
 * entry point to the creation form. FixedAssetsScreen reads everything from the JSON context in
 * FinanceState and picks one view from two saveable values, the `creating` flag and the selected
 * asset id; back navigation clears them in that order. Photos move as references: AssetPhoto loads
 * bytes through the controller and decodes them off the main thread, and AssetPhotoEditor uploads
 * a picked image and hands the returned reference to its caller. The detail sheet holds draft
 * fields until a save command sends them with the asset's profile version.
 */
package com.quameria.businessstarter.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun FixedAssetsScreen(
    state: FinanceState, controller: FinanceController, onBack: (() -> Unit)?, onUpgrade: () -> Unit
) {
    // Both view flags survive configuration changes; an empty `selected` means no asset is open,
    // so the list shows.
    var creating by rememberSaveable { mutableStateOf(false) }
    var selected by rememberSaveable { mutableStateOf("") }
    val context = state.context
    val book = context?.optJSONObject("fixedAssets")
    val assets = book?.rows("rows").orEmpty()
    // The selection is resolved against the current rows on every recomposition, so it is null
    // while the rows do not yet hold that id, a case the detail branch below handles.
    val asset = assets.find { it.optString("id") == selected }
    val busy = state.submitting || state.pending
    // Order matters: while a submit is running, back does nothing; otherwise it closes the form
    // first, then the detail sheet, and only then leaves through onBack, which may be null.
    val back: () -> Unit = {
        when {
            busy -> Unit
            creating -> creating = false
            selected.isNotBlank() -> selected = ""
            else -> onBack?.invoke()
        }
    }
    HeaderContent(
        when {
            creating -> "Registrar activo"
            selected.isNotBlank() -> "Ficha del activo"
            else -> "Activos fijos"
        },
        "Equipos y bienes de tu negocio",
        back.takeIf { creating || selected.isNotBlank() || onBack != null }
    )
    // Enabled under the same condition as the arrow, so while busy the system back press is still
    // captured and swallowed by `back` rather than leaving the screen.
    BackHandler(creating || selected.isNotBlank() || onBack != null, back)
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 20.dp),
        Arrangement.Top, Alignment.Start
    ) {
        FinanceStatus(state, controller)
        // Without a context only the finance status is shown.
        if (context == null) return@Column
        // The capability gate comes before the book check, so an account without the capability
        // sees the upgrade card even when a book is present.
        if (!context.cap("fixedAssets")) {
            ImpulsaCard("Activos fijos con Impulsa", "Registra equipos y consulta su valor y depreciación.", onUpgrade)
            return@Column
        }
        if (book == null) {
            // A missing scope gives null here, which is not "ALL", so it gets the Matriz hint;
            // only an "ALL" scope with no book reads as an access restriction.
            val scope = context.optJSONObject("scope")
            Text(
                if (scope?.optString("reportScope") != "ALL") {
                    "Consulta los activos desde Matriz, en el alcance Consolidado."
                } else "Tu acceso no permite consultar el libro de activos.",
                color = So50Muted
            )
            return@Column
        }
        // The creation form takes precedence over an open selection; its callback only clears the
        // flag.
        if (creating) {
            FixedAssetForm(state, controller, true) { creating = false }
            return@Column
        }
        if (selected.isNotBlank()) {
            if (asset != null) FixedAssetDetail(asset, state, controller)
            else Text("Actualizando la ficha del activo…", color = So50Muted)
            return@Column
        }
        LazyColumn(
            Modifier.weight(1f).testTag("asset-list"),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // An empty list shows the empty panel instead of the summary; `items` below then adds
            // nothing.
            if (assets.isEmpty()) item { emptyAssetsList() } else {
                item {
                    Surface(shape = RoundedCornerShape(17.dp), color = Color(0xFFF5EBEF)) {
                        Column(Modifier.fillMaxWidth().padding(15.dp)) {
                            // Worked case for the total: with no netCents, costCents 500000 and
                            // depreciationCents 120000 show money(380000). `amount` is still
                            // called first and its result discarded when netCents is null or
                            // absent.
                            Text("${assets.size} activos registrados", color = So50Muted)
                            // Without a net value in the book, fall back to cost minus depreciation.
                            Text(
                                amount(book, "netCents").takeUnless { book.isNull("netCents") } ?: money(
                                    book.optLong("costCents") - book.optLong("depreciationCents")
                                ),
                                color = StatementWine, style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                            Text("Valor neto estimado", color = So50Muted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            // LazyColumn keys must be unique, so each row's id must differ; two rows with the same
            // id, blank ones included, make Compose throw.
            items(assets.size, key = { assets[it].optString("id") }) {
                FixedAssetListItem(assets, it, { id -> selected = id }, controller)
            }
        }
        // The create button appears only with the assetsManage permission and stays disabled while
        // a submit is pending.
        if (context.can("assetsManage")) {
            Button(
                { creating = true }, Modifier.fillMaxWidth().padding(vertical = 10.dp)
                    .heightIn(min = 53.dp).testTag("asset-create-fixed"),
                enabled = !busy, shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StatementWine)
            ) { createAssetLabel() }
        }
    }
}

@Composable
fun AssetPhoto(reference: String, controller: FinanceController, modifier: Modifier) {
    // Decodes off the main thread; any failure other than cancellation leaves the placeholder.
    val bitmap by produceState<Bitmap?>(null, reference, controller) {
        value = try {
            val bytes = controller.assetPhoto(reference)
            if (bytes == null) null else withContext(Dispatchers.Default) { decodeBitmap(bytes) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }
    // Copied to a local so the delegated value can be smart-cast to non-null.
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), "Fotografía del activo", modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(Color(0xFFF2EDF0)), Alignment.Center) {
            SoftlyIcon(SoftlyAsset.EQUIPMENT513, null, Modifier.size(48.dp))
        }
    }
}

@Composable
fun AssetPhotoEditor(
    reference: String, controller: FinanceController, enabled: Boolean,
    onPhoto: (String) -> Unit, onBusy: (Boolean) -> Unit, onError: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local flag for the upload in progress, mirrored to the caller through onBusy so the parent
    // can block its own actions.
    var busy by remember { mutableStateOf(false) }
    // The launcher callback is registered once, so it reads these updated holders to call the
    // caller's latest lambdas rather than the ones captured first.
    val currentPhoto by rememberUpdatedState(onPhoto)
    val currentBusy by rememberUpdatedState(onBusy)
    val currentError by rememberUpdatedState(onError)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            busy = true
            currentBusy(true)
            // The composition scope cancels the upload if the editor leaves composition; `finally`
            // still resets both busy flags.
            scope.launch {
                try {
                    // Bytes are read on IO. A null stream fails the `!!`, and that exception goes
                    // to onError like an upload failure. On success only the new reference is
                    // passed up; nothing is persisted here.
                    currentPhoto(controller.uploadAssetPhoto(withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    currentError(error.message ?: error.toString())
                } finally {
                    busy = false
                    currentBusy(false)
                }
            }
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AssetPhoto(reference, controller, Modifier.size(86.dp).clip(RoundedCornerShape(14.dp)))
        Column(Modifier.weight(1f)) {
            OutlinedButton(
                { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = enabled && !busy
            ) {
                Icon(Icons.Outlined.AddPhotoAlternate, null, Modifier.size(19.dp))
                Spacer(Modifier.width(6.dp))
                Text(if (reference.isBlank()) "Agregar foto" else "Cambiar foto")
            }
            if (reference.isNotBlank()) {
                // Removing passes an empty reference to the caller; like a new upload, it only
                // changes the caller's draft.
                TextButton({ currentPhoto("") }, enabled = enabled && !busy) { removePhotoLabel() }
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun FixedAssetDetail(asset: JSONObject, state: FinanceState, controller: FinanceController) {
    val id = asset.optString("id")
    val version = asset.optLong("profileVersion")
    // Edit mode is keyed by id alone, but the drafts are also keyed by profileVersion. When a save
    // moves the asset from version 3 to 4, the fields reload from the server values while edit
    // mode keeps its own value.
    var editing by rememberSaveable(id) { mutableStateOf(false) }
    var brand by rememberSaveable(id, version) { mutableStateOf(asset.optString("brand")) }
    var model by rememberSaveable(id, version) { mutableStateOf(asset.optString("model")) }
    var serial by rememberSaveable(id, version) { mutableStateOf(asset.optString("serialNumber")) }
    var photo by rememberSaveable(id, version) { mutableStateOf(asset.optString("photoRef")) }
    // These two are plain remember, so an upload flag or error message is lost on configuration
    // change.
    var photoBusy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Includes the photo upload, so saving and cancelling wait for an upload to finish.
    val busy = state.submitting || state.pending || photoBusy
    val context = state.context
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(asset.optString("name"), color = So50Ink, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(asset.optString("internalCode"), color = StatementWine, fontWeight = FontWeight.SemiBold)
            if (editing) {
                // The editor works on the draft reference, so a new or removed photo shows before
                // saving.
                AssetPhotoEditor(photo, controller, !busy, { photo = it }, { photoBusy = it }, { error = it })
                // Inputs are cut to 120, 120 and 180 characters as typed.
                LabeledTextField("Marca", brand, { brand = it.take(120) })
                LabeledTextField("Modelo", model, { model = it.take(120) })
                LabeledTextField("Número de serie", serial, { serial = it.take(180) })
            } else {
                // View mode shows the saved photoRef, never the draft.
                asset.optString("photoRef").takeIf(String::isNotBlank)?.let {
                    AssetPhoto(it, controller, Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(17.dp)))
                }
                InfoRow("Categoría", asset.optString("category"))
                InfoRow("Marca", asset.optString("brand").ifBlank { "Sin registrar" })
                InfoRow("Modelo", asset.optString("model").ifBlank { "Sin registrar" })
                InfoRow("Número de serie", asset.optString("serialNumber").ifBlank { "Sin registrar" })
            }
            HorizontalDivider(color = So50Line)
            InfoRow("Fecha de compra", shortDate(asset.optString("purchaseDate")))
            InfoRow("En uso desde", shortDate(asset.optString("availableDate")))
            InfoRow("Costo de compra", amount(asset, "costCents"))
            // Any method other than CASH or TRANSFER, including a missing one, is shown as credit.
            InfoRow(
                "Forma de pago",
                when (asset.optString("method")) {
                    "CASH" -> "Efectivo"
                    "TRANSFER" -> "Transferencia"
                    else -> "A crédito"
                }
            )
            // Purchase details appear only when the asset carries a purchase object.
            asset.optJSONObject("purchase")?.let { purchase ->
                InfoRow("Comprobante", purchase.optString("documentNumber").ifBlank { "Sin registrar" })
                InfoRow("Proveedor", purchase.optJSONObject("supplierSnapshot")?.optString("name").orEmpty().ifBlank { "Sin registrar" })
                // The due date needs the method to be exactly CREDIT, so an unrecognised method
                // reads as credit above but shows no due date.
                if (asset.optString("method") == "CREDIT") InfoRow("Vencimiento", shortDate(purchase.optString("dueDate")))
                if (purchase.optString("notes").isNotBlank()) InfoRow("Observaciones", purchase.optString("notes"))
            }
            HorizontalDivider(color = So50Line)
            // A missing usefulMonths reads as 0 here.
            InfoRow("Vida útil", "${asset.optInt("usefulMonths")} meses")
            InfoRow("Valor residual", amount(asset, "residualCents"))
            InfoRow("Depreciación acumulada", amount(asset, "depreciationCents"))
            InfoRow("Valor neto estimado", amount(asset, "netCents"))
            Text("Depreciación mensual", color = So50Ink, fontWeight = FontWeight.Bold)
            val history = asset.rows("history")
            if (history.isEmpty()) Text("El primer cargo se registra al terminar el mes de puesta en uso.", color = So50Muted)
            // One row per history entry, in the order the JSON gives them.
            history.forEach { InfoRow(shortDate(it.optString("date")), amount(it, "amountCents")) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        if (context?.can("assetsManage") == true) {
            Button(
                {
                    if (editing) {
                        // Sends the trimmed drafts together with the asset's current
                        // profileVersion as expectedVersion; the photo reference is sent
                        // untrimmed, and an empty string stands for a removed photo.
                        controller.command(
                            "finance.asset.profile.save", JSONObject().put("id", asset.optString("id"))
                                .put("expectedVersion", asset.optLong("profileVersion")).put("brand", brand.trim())
                                .put("model", model.trim()).put("serialNumber", serial.trim())
                                .put("photoRef", photo)
                        ) {
                            if (it.isSuccess) {
                                editing = false
                                error = null
                            }
                            // Runs after both outcomes: it sets null on success and the failure's
                            // message otherwise. A failure whose exception has no message clears
                            // the text and leaves edit mode on.
                            error = it.exceptionOrNull()?.message
                        }
                    } else editing = true
                }, Modifier.fillMaxWidth().padding(vertical = 10.dp).heightIn(min = 52.dp),
                enabled = !busy, shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StatementWine)
            ) { Text(if (editing) "Guardar ficha" else "Editar identificación y foto") }
            if (editing) {
                // Cancelling restores every draft from the asset, so an uploaded but unsaved photo
                // reference is dropped from the form.
                TextButton({
                    editing = false
                    brand = asset.optString("brand")
                    model = asset.optString("model")
                    serial = asset.optString("serialNumber")
                    photo = asset.optString("photoRef")
                    error = null
                }, Modifier.fillMaxWidth(), enabled = !busy) { cancelLabel() }
            }
        }
    }
}

/**
 * Placeholder panel used as the single list item when the book has no rows.
 */
@Composable
private fun emptyAssetsList() {
    So50Panel(Modifier.fillMaxWidth()) {
        SoftlyIcon(SoftlyAsset.EQUIPMENT513, null, Modifier.size(56.dp))
        Text("Aún no registras activos fijos.", color = So50Ink, fontWeight = FontWeight.SemiBold)
        Text("Registra equipos, vehículos o muebles para conocer su valor y depreciación.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Takes the whole list and an index so it can be built straight from the lazy `items` call;
 * tapping passes the asset id to onOpen, which the screen stores as its selection.
 */
@Composable
private fun FixedAssetListItem(assets: List<JSONObject>, index: Int, onOpen: (String) -> Unit, controller: FinanceController) {
    val asset = assets[index]
    Surface({ onOpen(asset.optString("id")) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(17.dp), color = Color.White, border = BorderStroke(1.dp, So50Line)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each row starts its own photo load, restarted whenever its reference changes.
            AssetPhoto(asset.optString("photoRef"), controller, Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)))
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(asset.optString("name"), color = So50Ink, fontWeight = FontWeight.SemiBold)
                Text("${asset.optString("internalCode")} · En uso desde ${shortDate(asset.optString("availableDate"))}", color = So50Muted, style = MaterialTheme.typography.labelSmall)
            }
            Text(asset.amount("netCents"), color = StatementWine, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shared label for the create button, kept out of the screen body.
 */
@Composable
private fun createAssetLabel() = Text("Registrar activo fijo", fontWeight = FontWeight.SemiBold)

@Composable
private fun removePhotoLabel() = Text("Quitar foto")

@Composable
private fun cancelLabel() = Text("Cancelar")

/**
 * Decodes the full image in one pass; BitmapFactory returns null for bytes that are not a
 * decodable image, which AssetPhoto shows as the placeholder.
 */
private fun decodeBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
