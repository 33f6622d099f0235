/*
 * Compose building blocks for choosing the customer of a quote: a launcher that reads a name and
 * phone from the device contacts, a debounced, paged customer search backed by the controller's
 * "customers" query, and a sheet that creates a customer through the controller's submit call. The
 * picker yields a (name, phone) pair of the same type that QuoteCustomerCapture takes as its
 * prefill contact. Search rows report the chosen customer through onDetails and onSelected, while
 * the form reports the new id through onCreated. Each composable keeps its own error text and
 * shows it inline or in a dialog. A small lookup at the end maps catalog type keys to Spanish
 * labels.
 */
package com.quameria.businessstarter.ui

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.vender.VenderController
import com.quameria.businessstarter.vender.VenderState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Returns a function that opens the system picker limited to phone entries. The chosen row is read
 * through the content resolver, and any problem is stored in local error state that drives an
 * AlertDialog.
 */
@Composable
fun rememberQuoteContactPicker(onPicked: (Pair<String, String>) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The remembered result callback reads onPicked through this holder, so it always calls the
    // caller's latest lambda without being rebuilt.
    val pickedState = rememberUpdatedState(onPicked)
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the context and the holder object, so a new onPicked lambda from the caller does
    // not recreate this callback.
    val onResult = remember(context, pickedState) {
        { r: ActivityResult ->
            if (r.resultCode == Activity.RESULT_OK) {
                // A cancelled pick or a result without a URI does nothing, and no error is shown.
                r.data?.data?.let { uri ->
                    runCatching {
                        // The projection order fixes the column indexes read below: 0 is the
                        // display name and 1 is the number. A null or empty cursor passes
                        // silently, while any thrown exception ends in the manual-creation
                        // message.
                        context.contentResolver.query(
                            uri,
                            arrayOf(
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                            ),
                            null,
                            null,
                            null
                        )?.use { c ->
                            if (c.moveToFirst()) {
                                // orEmpty turns null columns into blanks, so a contact with no
                                // name is still accepted but one with a blank number is rejected.
                                val name = c.getString(0).orEmpty()
                                val phone = c.getString(1).orEmpty()
                                if (phone.isNotBlank()) pickedState.value(name to phone)
                                else error = "Este contacto no tiene teléfono."
                            }
                        }
                    }.onFailure {
                        error = "No pudimos leer ese contacto. Puedes crear el cliente manualmente."
                    }
                }
            }
        }
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        onResult
    )
    // The dialog stays up while error is non-null, and both dismissing it and pressing the button
    // clear it.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            title = { Text("Seleccionar contacto") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { error = null }) { Text("Cerrar") }
            }
        )
    }
    return remember(launcher) {
        {
            // Launching throws when no app can handle ACTION_PICK for this type. runCatching turns
            // that into the "no contacts app" message instead of a crash.
            val launched = runCatching {
                launcher.launch(
                    Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
                )
            }
            launched.onFailure {
                error = "No hay una agenda disponible. Crea el cliente manualmente."
            }
        }
    }
}

/**
 * The query text is hoisted to the caller, while results, page offset, loading flag and error live
 * here.
 */
@Composable
internal fun QuoteCustomerSearch(
    c: VenderController,
    query: String,
    onQuery: (String) -> Unit,
    selectedName: String,
    onSelected: (id: String, name: String) -> Unit,
    onDetails: (JSONObject) -> Unit = {},
    browseAll: Boolean = false,
    onBrowse: () -> Unit = {}
) {
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var offset by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    // Changing the query or browse mode returns to the first page. The fetch effect below is
    // restarted by that offset change, and the restart cancels any stale-offset run while it is
    // still in its delay.
    LaunchedEffect(query, browseAll) { offset = 0 }
    // Any change of query, page or mode cancels the running fetch and starts over. The old result
    // is cleared first, so the list, pager and empty message disappear while waiting.
    LaunchedEffect(query, offset, browseAll) {
        error = null; result = null
        // A blank query outside browse mode sends no request and leaves loading false.
        if (query.isBlank() && !browseAll) return@LaunchedEffect
        loading = true
        try {
            // Debounce keystrokes before querying.
            delay(260)
            result = c.query(
                "customers",
                mapOf("search" to query, "offset" to offset.toString())
            )
        } catch (e: Exception) {
            // Cancellation from a restart must propagate, otherwise it would be shown as an error
            // message.
            if (e is CancellationException) throw e
            error = e.message
        } finally {
            // This runs on cancellation too. A restarted run sets the flag back to true.
            loading = false
        }
    }
    OutlinedTextField(
        query,
        onQuery,
        Modifier.fillMaxWidth(),
        placeholder = { Text("Buscar cliente por nombre, teléfono o DUI") },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        trailingIcon = {
            IconButton(onClick = onBrowse) { Icon(Icons.Outlined.People, "Explorar clientes") }
        },
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Rows come from the response's items array; a null result gives no rows.
    val items = result?.optJSONArray("items").objects()
    if (!items.isNullOrEmpty()) {
        Surface(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(16.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE6D7DC))
        ) {
            Column {
                // A tap hands the whole customer object to onDetails first, then its id and name
                // to onSelected.
                items.forEachIndexed { index, customer ->
                    Surface(
                        onClick = {
                            onDetails(customer)
                            onSelected(customer.optString("id"), customer.optString("name"))
                        },
                        color = Color.Transparent
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF8ECF1)
                            ) {
                                Icon(
                                    Icons.Outlined.PersonAdd,
                                    null,
                                    Modifier.padding(9.dp).size(20.dp),
                                    tint = VOlive
                                )
                            }
                            Column(Modifier.weight(1f)) {
                                Text(customer.optString("name"), fontWeight = FontWeight.SemiBold, color = VInk)
                                // The phone comes from the phone key, falling back to telephone,
                                // and the line is omitted when both are blank.
                                customer.optString("phone").ifBlank { customer.optString("telephone") }
                                    .takeIf { it.isNotBlank() }
                                    ?.let { Text("Tel. $it", style = MaterialTheme.typography.bodySmall) }
                                customer.optString("dui").takeIf { it.isNotBlank() }
                                    ?.let { Text("DUI: $it", style = MaterialTheme.typography.labelSmall) }
                            }
                            Icon(Icons.Outlined.ChevronRight, "Seleccionar cliente", tint = VWine)
                        }
                    }
                    // Dividers go only between rows, not after the last one.
                    if (index < items.lastIndex) HorizontalDivider(color = Color(0xFFF0E8ED))
                }
            }
        }
    }
    // A null result shows nothing here. A response without a count also reads as 0 through optInt,
    // so it shows the no-match hint.
    if (result?.optInt("count") == 0) Text(
        "Sin coincidencias; puedes crear un cliente.",
        style = MaterialTheme.typography.bodySmall
    )
    val total = result?.optInt("count") ?: 0
    // Paging appears only when count is above 10 and moves in steps of 10. For example, from
    // offset 0 Siguiente goes to 10, and Anterior goes back to 0, clamped at 0. Siguiente stays
    // disabled unless the response carries a non-null nextOffset.
    if (total > 10) Row {
        TextButton(
            onClick = { offset = (offset - 10).coerceAtLeast(0) },
            enabled = offset > 0
        ) { Text("Anterior") }
        Spacer(Modifier.weight(1f))
        TextButton(
            onClick = { offset += 10 },
            enabled = result?.isNull("nextOffset") == false
        ) { Text("Siguiente") }
    }
    error?.let { Text(it, color = VWine) }
}

/**
 * Fields survive configuration changes through rememberSaveable. The contact prefill is used only
 * for their initial values, so a later change of contact does not overwrite what was typed.
 */
@Composable
internal fun QuoteCustomerCapture(
    state: VenderState,
    c: VenderController,
    contact: Pair<String, String>?,
    onDismiss: () -> Unit,
    onCreated: (id: String, name: String) -> Unit
) {
    var name by rememberSaveable { mutableStateOf(contact?.first.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(contact?.second.orEmpty()) }
    var dui by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    VSheet(
        if (contact == null) "Crear cliente" else "Contacto para la cotización",
        onDismiss,
        !state.submitting && !state.pending
    ) {
        if (contact != null) Text(
            "Contacto elegido de tu agenda. Revisa el nombre y teléfono.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(
            name,
            { name = it },
            Modifier.fillMaxWidth(),
            label = { Text("Nombre") },
            singleLine = true
        )
        OutlinedTextField(
            phone,
            { phone = it },
            Modifier.fillMaxWidth(),
            label = { Text("Teléfono") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )
        // DUI input is cut to its first 10 characters.
        OutlinedTextField(
            dui,
            { dui = it.take(10) },
            Modifier.fillMaxWidth(),
            label = { Text("DUI") },
            singleLine = true
        )
        OutlinedTextField(
            email,
            { email = it },
            Modifier.fillMaxWidth(),
            label = { Text("Correo") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true
        )
        // The address field appears only for manual creation. In the contact flow it stays empty
        // but is still sent.
        if (contact == null) OutlinedTextField(
            address,
            { address = it },
            Modifier.fillMaxWidth(),
            label = { Text("Dirección") },
            minLines = 2
        )
        error?.let { Text(it, color = VWine) }
        // Saving needs a non-blank name and phone and no submission in progress. Every text value
        // is trimmed, and formal is true only when no contact was picked.
        Button(
            onClick = {
                val payload = JSONObject()
                    .put("name", name.trim())
                    .put("phone", phone.trim())
                    .put("dui", dui.trim())
                    .put("email", email.trim())
                    .put("address", address.trim())
                    .put("formal", contact == null)
                c.submit("customer.create", payload) { r ->
                    r.onSuccess { onCreated(it, name.trim()) }
                    // On success the returned value is passed on as the new id together with the
                    // trimmed name. A failure shows its message under the fields.
                    r.exceptionOrNull()?.let { error = it.message }
                }
            },
            Modifier.fillMaxWidth(),
            enabled = name.isNotBlank() && phone.isNotBlank() && !state.submitting && !state.pending,
            colors = ButtonDefaults.buttonColors(VWine)
        ) { Text(if (state.submitting) "Guardando…" else "Guardar y seleccionar") }
    }
}

/**
 * The empty key stands for the "all" filter, and unknown keys come back unchanged. For example,
 * "INPUT" gives "Materia prima" and "OTHER" gives "OTHER". The map is rebuilt on every call.
 */
internal fun catalogTypeLabel(key: String) = mapOf(
    "" to "Todos",
    "INPUT" to "Materia prima",
    "MERCHANDISE" to "Producto terminado",
    "PREPARED" to "Preparado por pedido",
    "PRODUCED" to "Producción",
    "OPERATING_CONSUMABLE" to "Insumo"
)[key] ?: key
