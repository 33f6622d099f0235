/*
 * Shows a searchable, paged supplier directory built from the JSON in `state.inventoryContext`,
 * and opens a modal editor for viewing, creating or changing one supplier. Rows are filtered by a
 * text query and a cash/credit chip, sorted by name, then sliced into pages of ten. A tap on a row
 * stores that supplier's JSON text in the `editor` state; the create button stores an empty string
 * instead. The editor checks its fields and builds a payload that it sends through `onSubmit` as
 * "inventory.supplier.save". Two helpers at the end decide whether a supplier counts as credit and
 * how its payment terms are labelled.
 */
package com.quameria.businessstarter.ui

import android.util.Patterns
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.food.FoodState
import kotlin.Result
import org.json.JSONObject

/**
 * Renders the directory and owns the open-editor state; `onRefresh` runs once on entry and again
 * after each successful save.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MobileSuppliersScreen(
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit
) {
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf("ALL") }
    // Null means no editor is open, an empty string means a new supplier, and any other value is a
    // supplier's JSON text; a String can be kept by rememberSaveable.
    var editor by rememberSaveable { mutableStateOf<String?>(null) }
    var page by rememberSaveable { mutableIntStateOf(0) }
    val context = state.inventoryContext
    // While the inventory context is still null, the list is empty rather than null.
    val suppliers = context?.let { objectRows(it, "suppliers") }.orEmpty()
    HeaderContent("Proveedores", "Directorio y condiciones de pago")
    // The Unit key makes this run only on the first composition, not on recompositions.
    LaunchedEffect(Unit) { onRefresh() }
    // A row passes when the chip is "ALL", or when the chip's value is "CREDIT" and the supplier
    // allows credit, or any other value and it does not. It must also have the query, ignoring
    // case, in its name, tax id, phone, contact or email; an empty query matches every row.
    val visible = suppliers
        .filter { supplier ->
            val credit = supplierAllowsCredit(supplier)
            (filter == "ALL" || (filter == "CREDIT") == credit) && listOf(
                supplier.optString("name"), supplier.optString("tax_id"), supplier.optString("phone"),
                supplier.optJSONObject("details")?.optString("contact").orEmpty(),
                supplier.optJSONObject("details")?.optString("email").orEmpty()
            ).any { it.contains(query, true) }
        }.sortedBy { it.optString("name").lowercase() }
    // Ten suppliers per page.
    val lastPage = ((visible.size - 1) / 10).coerceAtLeast(0)
    // Clamps the page when results shrink. Here lastPage is (size − 1) / 10, so 25 rows give 2;
    // zero rows give −1 / 10 = 0 in Kotlin. If the user was on page 2 and a filter leaves 12 rows,
    // lastPage becomes 1 and the page moves back to 1.
    LaunchedEffect(lastPage) { page = page.coerceAtMost(lastPage) }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The weight lets the list fill the height left over, so the create action below it stays
        // visible.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { FoodNotice(state, onRefresh, onRetry) }
            item {
                // A change to the query resets to the first page so the new matches start from the
                // top.
                OutlinedTextField(query, { query = it; page = 0 }, placeholder = { Text("Buscar proveedor") }, leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("ALL" to "Todos", "CASH" to "Contado", "CREDIT" to "Crédito").forEach { (value, label) ->
                        FilterChip(selected = filter == value, onClick = { filter = value; page = 0 }, label = { Text(label) })
                    }
                }
            }
            // Until the context arrives, this shows the inventory error if there is one, otherwise
            // a loading text; only the error case offers a retry through onRefresh.
            if (context == null) item { Text(state.inventoryError ?: "Consultando proveedores…"); if (state.inventoryError != null) TextButton(onClick = onRefresh) { Text("Reintentar") } }
            else item { Text("Directorio · ${visible.size}", style = MaterialTheme.typography.titleMedium, color = purchaseInk, fontWeight = FontWeight.SemiBold) }
            // Takes this page's slice; for example, page 1 shows rows 10 to 19 of the filtered
            // list.
            val pageRows = visible.drop(page * 10).take(10)
            // Lazy list keys must be unique, so each supplier is expected to carry a distinct id.
            items(pageRows, key = { it.optString("id") }) { supplier ->
                val credit = supplierAllowsCredit(supplier)
                val terms = supplierTermsLabel(supplier)
                // The whole card is clickable and passes the supplier's JSON text to the editor.
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth().clickable { editor = supplier.toString() },
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.outlinedCardColors(containerColor = purchasePaper),
                    border = BorderStroke(1.dp, Color(0x261D1F21))
                ) {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(supplier.optString("name"), color = purchaseInk, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(supplier.optString("tax_id"), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // The badge uses the same credit check as the filter chips, so a row
                            // shown under "Crédito" always reads "Crédito".
                            Text(if (credit) "Crédito" else "Contado", style = MaterialTheme.typography.labelSmall, color = (if (credit) Color(0xFF9F7700) else Color(0xFF1B7A4A)))
                        }
                        Box(Modifier.fillMaxWidth().height(15.dp), contentAlignment = Alignment.Center) {
                            HorizontalDivider(color = Color(0xFF212426))
                        }
                        Text(terms, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Tells an empty directory apart from a filter that matches nothing.
            if (context != null && visible.isEmpty()) item { PurchaseEmpty(if (suppliers.isEmpty()) "Crea tu directorio" else "Sin coincidencias", if (suppliers.isEmpty()) "Agrega proveedores y conserva sus datos y condiciones de pago." else "Prueba otro nombre o cambia los filtros.") }
            // The pager appears only when there is more than one page of ten.
            if (visible.size > 10) item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { page-- }, enabled = page > 0) { Text("←") }
                    Text("${page + 1} / ${lastPage + 1}", textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                    TextButton(onClick = { page++ }, enabled = page < lastPage) { Text("→") }
                }
            }
        }
        // Only a context that grants canManageSuppliers shows the create action.
        if (context?.optBoolean("canManageSuppliers") == true) {
            // Creation is disabled while a submission is running or another request is pending.
            ProcurementAction("Crear proveedor", !state.submitting && state.pending == null) { editor = "" }
        }
    }
    editor?.let { value ->
        // An empty editor value opens the form for a new supplier.
        val selected = value.takeIf { it.isNotBlank() }?.let(::JSONObject)
        // The same permission flag decides whether the editor shows inputs or a read-only view.
        MobileSupplierEditor(
            original = selected,
            canEdit = context?.optBoolean("canManageSuppliers") == true,
            onSubmit = onSubmit,
            onRefresh = onRefresh,
            onDismiss = { editor = null },
            onSaved = { editor = null }
        )
    }
}

/**
 * Holds a local copy of each field in saveable state, checks and builds the save payload, and
 * reports the result through `onSaved` or an inline error.
 */
@Composable
fun MobileSupplierEditor(
    original: JSONObject?,
    canEdit: Boolean,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit
) {
    // A new supplier starts with no details and cash terms.
    val details = original?.optJSONObject("details") ?: JSONObject()
    val originalTerms = original?.optJSONObject("terms") ?: JSONObject().put("type", "CONTADO")
    var name by rememberSaveable { mutableStateOf(original?.optString("name").orEmpty()) }
    var tax by rememberSaveable { mutableStateOf(original?.optString("tax_id").orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(original?.optString("phone").orEmpty()) }
    var contact by rememberSaveable { mutableStateOf(details.optString("contact")) }
    var role by rememberSaveable { mutableStateOf(details.optString("contact_role")) }
    var email by rememberSaveable { mutableStateOf(details.optString("email")) }
    var address by rememberSaveable { mutableStateOf(details.optString("address")) }
    var notes by rememberSaveable { mutableStateOf(details.optString("notes")) }
    var termsType by rememberSaveable { mutableStateOf(originalTerms.optString("type", "CONTADO")) }
    // Days start at 30 when the terms have no days value, and are kept as text so the field can
    // hold input that is not yet valid.
    var days by rememberSaveable { mutableStateOf(originalTerms.optInt("days", 30).toString()) }
    // Busy and error use plain remember, so they are not restored if the screen is recreated.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Every check throws, and the catch below turns the message into the shown error; nothing is
    // submitted unless all checks pass. For example, "NET_DAYS" with "45" builds
    // {"type":"NET_DAYS","days":45}, while "0" or "2000" fails the 1..1825 range.
    val save: () -> Unit = {
        error = null
        try {
            require(name.isNotBlank() && tax.isNotBlank() && contact.isNotBlank() && phone.isNotBlank()) {
                "Completa el nombre, la identificación fiscal, el contacto y el teléfono."
            }
            require(email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                "Revisa el correo electrónico."
            }
            // Terms other than cash or net days are kept as they were.
            val terms = when (termsType) {
                "CONTADO" -> JSONObject().put("type", "CONTADO")
                "NET_DAYS" -> days.toIntOrNull()?.takeIf { it in 1..1825 }
                    ?.let { JSONObject().put("type", "NET_DAYS").put("days", it) }
                    ?: throw IllegalArgumentException("Indica días de crédito enteros entre 1 y 1825.")
                else -> JSONObject(originalTerms.toString())
                }
            // Every text field is trimmed, and optional fields are sent as empty strings instead
            // of being left out.
            val payload = JSONObject().put("profileSchema", "MOBILE_V1").put("name", name.trim())
                .put("tax_id", tax.trim()).put("phone", phone.trim()).put("terms", terms)
                .put("details", JSONObject().put("contact", contact.trim()).put("contact_role", role.trim())
                    .put("email", email.trim()).put("address", address.trim()).put("notes", notes.trim()))
            // An edit carries the original id and version as expected_version; if either is
            // absent, getString or getLong throws and the message becomes the error.
            original?.let { payload.put("id", it.getString("id")).put("expected_version", it.getLong("version")) }
            // Busy is set before the call and cleared in its callback, which shows the progress
            // bar until a result comes back.
            busy = true
            onSubmit("inventory.supplier.save", payload) {
                busy = false
                // On success the list is refreshed before the editor closes; on failure the editor
                // stays open with the failure message.
                it.onSuccess { message -> onRefresh(); onSaved(message) }.onFailure { value -> error = value.message }
            }
        } catch (value: Exception) { error = value.message }
    }
    MobileInventoryModal(
        title = if (original == null) "Crear proveedor" else "Proveedor",
        onDismiss = onDismiss,
        busy = busy,
        footer = {
            if (canEdit) {
                InventorySaveFooter(
                    label = "Guardar proveedor",
                    busy = busy,
                    error = error,
                    onSave = save
                )
            } else {
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Cerrar") }
            }
        },
        canEdit && name.isNotBlank()
    ) {
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("Guardando y seleccionando proveedor…", style = MaterialTheme.typography.bodySmall)
        }
        // Without permission, the fields are shown as text from the same state values.
        if (!canEdit) {
            InfoRow("Nombre comercial", name)
            InfoRow("Identificación fiscal", tax)
            InfoRow("Contacto", contact)
            InfoRow("Cargo", role)
            InfoRow("Teléfono", phone)
            InfoRow("Correo", email)
            InfoRow("Dirección", address)
            // A new supplier has no stored terms, so the terms row appears only for an existing
            // one.
            original?.let { InfoRow("Condición de pago", supplierTermsLabel(it)) }
            Text(notes)
        } else {
            Text("Datos del proveedor", style = MaterialTheme.typography.titleMedium, color = purchaseInk, fontWeight = FontWeight.Bold)
            LabeledTextField("Nombre comercial *", name, { name = it })
            LabeledTextField("Identificación fiscal *", tax, { tax = it })
            Spacer(Modifier.height(8.dp))
            Text("Contacto", style = MaterialTheme.typography.titleMedium, color = purchaseInk, fontWeight = FontWeight.Bold)
            LabeledTextField("Persona de contacto *", contact, { contact = it })
            LabeledTextField("Cargo (opcional)", role, { role = it })
            LabeledTextField("Teléfono *", phone, { phone = it })
            LabeledTextField("Correo (opcional)", email, { email = it })
            Text("Condición de pago", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Choosing either option replaces a stored terms type that is neither of these,
                // and that original type is then no longer kept on save.
                PurchasePaymentChoice("Contado", "Pago al comprar", false, termsType == "CONTADO", Modifier.weight(1f)) { termsType = "CONTADO" }
                PurchasePaymentChoice("Crédito", "Plazo pactado", true, termsType == "NET_DAYS", Modifier.weight(1f)) { termsType = "NET_DAYS" }
            }
            // Any other stored type, such as "PREPAGO", is sent back unchanged by the save logic.
            if (termsType !in listOf("CONTADO", "NET_DAYS")) {
                Text("Se conserva la condición pactada existente.", style = MaterialTheme.typography.bodySmall)
            }
            if (termsType == "NET_DAYS") {
                // The days field is shown only for credit and is locked while saving.
                PurchaseIntegerField("Días de crédito *", days, { days = it }, !busy)
            }
            Text("Esta es la condición habitual del proveedor. En cada compra puedes elegir pagar de contado.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Text("Ubicación y notas", style = MaterialTheme.typography.titleMedium, color = purchaseInk, fontWeight = FontWeight.Bold)
            LabeledTextField("Dirección (opcional)", address, { address = it }, singleLine = false)
            LabeledTextField("Otros datos pactados (opcional)", notes, { notes = it }, singleLine = false)
        }
    }
}

/**
 * An explicit allowsCredit flag takes priority over the terms. With no terms the supplier is cash.
 * Day-based types count as credit only with a positive day count, so NET_DAYS with 0 days is cash,
 * and any other non-empty type counts as credit.
 */
fun supplierAllowsCredit(supplier: JSONObject?): Boolean {
    if (supplier == null) return false
    if (supplier.has("allowsCredit")) return supplier.optBoolean("allowsCredit")
    val terms = supplier.optJSONObject("terms") ?: return false
    return when (terms.optString("type")) {
        "", "PREPAGO", "CONTADO" -> false
        "EOM_PLUS_DAYS", "NET_DAYS" -> terms.optInt("days") > 0
        else -> true
    }
}

/**
 * Missing or empty terms read as "Contado". NET_DAYS without days shows "0 días", because optInt
 * returns 0 when the value is absent, and types other than these, including EOM_PLUS_DAYS, get the
 * generic agreed-terms label.
 */
fun supplierTermsLabel(supplier: JSONObject): String {
    val terms = supplier.optJSONObject("terms") ?: return "Contado"
    return when (terms.optString("type")) {
        "PREPAGO" -> "Prepago"
        "NET_DAYS" -> "Crédito · ${terms.optInt("days")} días"
        "", "CONTADO" -> "Contado"
        else -> "Crédito · condición pactada"
    }
}
