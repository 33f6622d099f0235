/*
 * Shows a searchable, paged list of customers that it fetches through the injected request
 * function. From that list it opens a full-screen form to create a customer or a full-screen
 * record to view one. The list screen owns the query, page and revision keys, and any change to
 * them re-runs the fetch; a finished save bumps revision so the list reloads. The create form
 * keeps each field in its own state object and threads them through the surface and body into
 * submitCustomer, which validates them, builds the JSON payload and launches the save. The detail
 * dialog fetches either the record or its audit trail by tab, and it records payments through
 * MoneyPaymentDialog and onPayment.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.shared.PaymentMethod

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import org.json.JSONObject

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import java.util.UUID
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray

// Customers screen: search field, paged customer list (10 per page), loading and error states,
// and the create and detail dialogs it opens.
@Composable
fun Customers47Screen(admin: Boolean, request: suspend (String, String, JSONObject?, String?) -> JSONObject?, snapshot: AppSnapshot, onPayment: (String, Long, PaymentMethod) -> Unit) {
    // Query and page use rememberSaveable, so they survive recreation. The fetched data, error and
    // flags use plain remember, so after recreation they start empty and the effect fetches the
    // same page again.
    var query by rememberSaveable { mutableStateOf("") }; var page by rememberSaveable { mutableIntStateOf(1) }
    var data by remember { mutableStateOf<JSONObject?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    // Revision holds no meaning of its own: it is only an effect key, so bumping it repeats the
    // fetch with the same query and page. Create and selected decide which dialog is shown, and
    // selected holds the id that the detail dialog loads.
    var loading by remember { mutableStateOf(false) }; var revision by remember { mutableIntStateOf(0) }; var create by remember { mutableStateOf(false) }; var selected by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query, page, revision) {
        // Data is not cleared here, so the previous page stays on screen under the progress bar
        // until the new response replaces it. Clearing error at the start hides an old message
        // while the retry is in flight.
        loading = true; error = null
        // Cancelling a stale request rethrows so it never sets an error. LaunchedEffect cancels
        // the running request whenever query, page or revision changes; a cancelled run leaves
        // loading to the run that replaced it. The query is URL-encoded, so an empty search is sent as "q=".
        // page_size=10 must match the 10 used by the next-page check below.
        try { data = request("GET", "?page_size=10&page=${page}&q=" + URLEncoder.encode(query, "UTF-8"), null, null) }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { if (isActive) loading = false }
    }
    HeaderContent("Clientes", "Contactos y expedientes del negocio.")
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            // Editing the search also resets page to 1, so a new query never asks for a page past
            // the end of its results. Each keystroke changes the effect keys, which cancels the
            // request still running.
            Spacer(Modifier.height(12.dp)); OutlinedTextField(query, { query = it; page = 1 }, Modifier.fillMaxWidth(), label = { Text("Buscar") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, shape = RoundedCornerShape(16.dp))
            Spacer(Modifier.height(14.dp)); if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Retry only bumps revision. The effect then reruns with the unchanged query and page.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton({ revision++ }) { Text("Reintentar") } }
            // While an error is shown, the list, the empty state and the paging row are all
            // hidden, so only the message and the retry button remain.
            if (error == null) {
                val items = data?.let { rows(it, "items") }.orEmpty()
                // The empty state needs a finished load (not loading, data present) with no rows.
                // The hint changes with the query: a blank search invites creating the first
                // customer, and a non-blank search suggests trying another term.
                if (!loading && data != null && items.isEmpty()) EmptyState("Sin resultados", if (query.isBlank()) "Crea tu primer cliente para reunir sus datos y condiciones." else "Prueba otro nombre o documento.")
                // Tapping a card stores its customer_account_id in selected, which opens
                // Customer47Detail below. The optString call yields an empty string when the key
                // is missing.
                items.forEach { item -> Card({ selected = item.optString("customer_account_id") }, Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(20.dp)) {
                    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Only the exact value "JURIDICA" gets the business icon and label. Any
                        // other person_type, including a missing one, is shown as a natural
                        // person.
                        Icon(if (item.optString("person_type") == "JURIDICA") Icons.Outlined.Business else Icons.Outlined.Person, null, Modifier.size(34.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) { Text(item.optString("legal_name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium); Text(if (item.optString("person_type") == "JURIDICA") "Persona jurídica" else "Persona natural", color = MaterialTheme.colorScheme.onSurfaceVariant); Text(item.optString("customer_code"), style = MaterialTheme.typography.labelSmall) }; Icon(Icons.Outlined.ChevronRight, "Abrir expediente")
                    }
                } }
                // A response without total counts as 0, which keeps the next button disabled.
                val total = data?.optInt("total") ?: 0
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Next is enabled while the rows already passed are fewer than total. Example:
                    // with total 25, page 2 gives 20 < 25, so it is enabled; page 3 gives 30 < 25,
                    // so it is disabled. Previous stops at page 1.
                    TextButton({ page-- }, enabled = page > 1) { Text("Anterior") }; Text("Página $page", Modifier.padding(top = 12.dp)); TextButton({ page++ }, enabled = page * 10 < total) { Text("Siguiente") }
                }
            }
        }
        // The action sits outside the weighted scrolling column, so it stays pinned below the list
        // however long the list is.
        ProcurementAction("Crear cliente") { create = true }
    }
    // A finished save closes the form and bumps revision, so the list refetches and shows the new
    // customer.
    if (create) Customer47Create(admin, request, { create = false }) { create = false; revision++ }
    // Dismissing the detail dialog clears selected, which removes Customer47Detail from
    // composition.
    selected?.let { Customer47Detail(it, admin, request, snapshot, onPayment) { selected = null } }
}

// Dialog for a new customer: holds the form state the surface, body and submit share. Input
// survives recreation, but error and busy do not; the key is reused by a retry.
@Composable
private fun Customer47Create(admin: Boolean, request: suspend (String, String, JSONObject?, String?) -> JSONObject?, onClose: () -> Unit, onSaved: () -> Unit) {
    // The person type starts as NATURAL. Every form field uses rememberSaveable, so typed input
    // survives configuration changes while the dialog stays open.
    val kind = rememberSaveable { mutableStateOf("NATURAL") }; val name = rememberSaveable { mutableStateOf("") }; val trade = rememberSaveable { mutableStateOf("") }
    val doc = rememberSaveable { mutableStateOf("") }; val nrc = rememberSaveable { mutableStateOf("") }; val phone = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }; val contact = rememberSaveable { mutableStateOf("") }; val address = rememberSaveable { mutableStateOf("") }
    val department = rememberSaveable { mutableStateOf("") }; val district = rememberSaveable { mutableStateOf("") }; val credit = rememberSaveable { mutableStateOf(false) }
    val days = rememberSaveable { mutableStateOf("30") }; val limit = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }; val busy = remember { mutableStateOf(false) }
    // The scope is tied to this dialog's composition, so a save still running is cancelled when
    // the dialog leaves composition. The key is created once per opening, because closing the
    // dialog removes it from composition and a later opening remembers a fresh UUID.
    val scope = rememberCoroutineScope(); val key = remember { UUID.randomUUID().toString() }
    // Turning off the platform default width lets the surface fill the whole screen. Back and
    // outside-tap dismissals go through onCloseIfIdle.
    Dialog(onDismissRequest = { onCloseIfIdle(onClose, busy) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        customer47CreateSurface(name, kind, doc, contact, credit, days, limit, trade, nrc, phone, email, address, department, district, scope, request, admin, key, onSaved, onClose, busy, error)
    }
}

/**
 * These getters and setters only read or write the given state's value. Because a read goes
 * through the state object, Compose still tracks it when one is called during composition.
 */
private fun getName(nameState: MutableState<String>): String = nameState.value

private fun setName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun getKind(kindState: MutableState<String>): String = kindState.value

private fun getTrade(tradeState: MutableState<String>): String = tradeState.value

private fun setTrade(tradeState: MutableState<String>, value: String) {
    tradeState.value = value
}

private fun getDoc(docState: MutableState<String>): String = docState.value

private fun setDoc(docState: MutableState<String>, value: String) {
    docState.value = value
}

private fun getNrc(nrcState: MutableState<String>): String = nrcState.value

private fun setNrc(nrcState: MutableState<String>, value: String) {
    nrcState.value = value
}

private fun getPhone(phoneState: MutableState<String>): String = phoneState.value

private fun setPhone(phoneState: MutableState<String>, value: String) {
    phoneState.value = value
}

private fun getEmail(emailState: MutableState<String>): String = emailState.value

private fun setEmail(emailState: MutableState<String>, value: String) {
    emailState.value = value
}

private fun getContact(contactState: MutableState<String>): String = contactState.value

private fun setContact(contactState: MutableState<String>, value: String) {
    contactState.value = value
}

private fun getAddress(addressState: MutableState<String>): String = addressState.value

private fun setAddress(addressState: MutableState<String>, value: String) {
    addressState.value = value
}

private fun getDepartment(departmentState: MutableState<String>): String = departmentState.value

private fun setDepartment(departmentState: MutableState<String>, value: String) {
    departmentState.value = value
}

private fun getDistrict(districtState: MutableState<String>): String = districtState.value

private fun setDistrict(districtState: MutableState<String>, value: String) {
    districtState.value = value
}

private fun getCredit(creditState: MutableState<Boolean>): Boolean = creditState.value

private fun setCredit(creditState: MutableState<Boolean>, value: Boolean) {
    creditState.value = value
}

private fun getDays(daysState: MutableState<String>): String = daysState.value

private fun setDays(daysState: MutableState<String>, value: String) {
    daysState.value = value
}

private fun getLimit(limitState: MutableState<String>): String = limitState.value

private fun setLimit(limitState: MutableState<String>, value: String) {
    limitState.value = value
}

/**
 * The error state holds the message shown under the form; null means no message.
 */
private fun getError(errorState: MutableState<String?>): String? = errorState.value

private fun setError(errorState: MutableState<String?>, value: String?) {
    errorState.value = value
}

/**
 * Busy is true from the moment submitCustomer launches a save. While it is set, the save button,
 * the close icon and dialog dismissal are all disabled.
 */
private fun getBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun setBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}

// Closing is ignored while a save is in progress.
private fun onCloseIfIdle(onClose: () -> Unit, busyState: MutableState<Boolean>) {
    if (!getBusy(busyState)) onClose()
}

// Full-size surface hosting the customer creation form.
@Composable
private fun customer47CreateSurface(
    nameState: MutableState<String>,
    kindState: MutableState<String>,
    docState: MutableState<String>,
    contactState: MutableState<String>,
    creditState: MutableState<Boolean>,
    daysState: MutableState<String>,
    limitState: MutableState<String>,
    tradeState: MutableState<String>,
    nrcState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    addressState: MutableState<String>,
    departmentState: MutableState<String>,
    districtState: MutableState<String>,
    scope: CoroutineScope,
    request: suspend (String, String, JSONObject?, String?) -> JSONObject?,
    admin: Boolean,
    key: String,
    onSaved: () -> Unit,
    onClose: () -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // Arguments are passed by position, and most share the type MutableState<String>, so
        // reordering them here or in customer47CreateBody still compiles but silently wires
        // fields to the wrong state. Keep both lists in the same order.
        customer47CreateBody(
            nameState,
            kindState,
            docState,
            contactState,
            creditState,
            daysState,
            limitState,
            tradeState,
            nrcState,
            phoneState,
            emailState,
            addressState,
            departmentState,
            districtState,
            scope,
            request,
            admin,
            key,
            onSaved,
            onClose,
            busyState,
            errorState,
        )
    }
}

// Body of the new-customer form: the header bar, the scrolling fields for the
// person type, identification, contact and address, the admin-only credit
// section, and the save button.
@Composable
private fun customer47CreateBody(
    nameState: MutableState<String>,
    kindState: MutableState<String>,
    docState: MutableState<String>,
    contactState: MutableState<String>,
    creditState: MutableState<Boolean>,
    daysState: MutableState<String>,
    limitState: MutableState<String>,
    tradeState: MutableState<String>,
    nrcState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    addressState: MutableState<String>,
    departmentState: MutableState<String>,
    districtState: MutableState<String>,
    scope: CoroutineScope,
    request: suspend (String, String, JSONObject?, String?) -> JSONObject?,
    admin: Boolean,
    key: String,
    onSaved: () -> Unit,
    onClose: () -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Nuevo cliente", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The close icon is disabled while busy, matching onCloseIfIdle for back and
            // outside-tap dismissals, so no path closes the form mid-save.
            IconButton(onClick = onClose, enabled = !busyState.value) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar")
            }
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The dropdown stores the raw codes NATURAL and JURIDICA and only displays the
            // friendly labels. submitCustomer compares against these exact codes.
            SimpleDropdown(
                "Tipo de persona",
                kindState.value,
                listOf("NATURAL", "JURIDICA"),
                { if (it == "NATURAL") "Persona natural" else "Persona jurídica" },
            ) {
                // Changing the person type clears the document, whose meaning depends on it
                kindState.value = it
                docState.value = ""
            }

            Text("Identificación", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            LabeledTextField(
                if (kindState.value == "NATURAL") "Nombre completo *" else "Razón social *",
                nameState.value,
            ) { nameState.value = it }

            // Trade name, NRC and contact person are only shown for JURIDICA. Switching to NATURAL
            // hides them without clearing them, and submitCustomer ignores them for natural
            // persons.
            if (kindState.value == "JURIDICA") {
                LabeledTextField("Nombre comercial", tradeState.value) { tradeState.value = it }
            }

            // The same doc state serves as DUI for natural persons and NIT for legal ones. Its
            // label marks NIT as required, which submitCustomer enforces.
            LabeledTextField(
                if (kindState.value == "NATURAL") "DUI (opcional)" else "NIT *",
                docState.value,
            ) { docState.value = it }

            if (kindState.value == "JURIDICA") {
                LabeledTextField("NRC (si aplica)", nrcState.value) { nrcState.value = it }
            }

            Text("Contacto", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (kindState.value == "JURIDICA") {
                LabeledTextField("Persona de contacto *", contactState.value) { contactState.value = it }
            }

            LabeledTextField("Teléfono", phoneState.value) { phoneState.value = it }
            LabeledTextField("Correo electrónico", emailState.value) { emailState.value = it }

            Text("Dirección", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            LabeledTextField("Departamento", departmentState.value) { departmentState.value = it }
            LabeledTextField("Distrito", districtState.value) { districtState.value = it }
            LabeledTextField("Dirección completa", addressState.value) { addressState.value = it }

            // The credit section is only composed for admins. Since this is the only place
            // creditState can change, a non-admin always submits with credit off.
            if (admin) {
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Venta al crédito", fontWeight = FontWeight.Bold)
                        Text("Plazo y límite para este cliente", style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(creditState.value, { creditState.value = it })
                }
                if (creditState.value) {
                    // Days starts as "30". It is validated only on submit, where it must parse as
                    // an integer from 1 to 730.
                    LabeledTextField("Días de crédito", daysState.value) { daysState.value = it }
                    MoneyInput("Límite de crédito $", limitState.value, { limitState.value = it })
                    Text("La condición quedará autorizada o pendiente de aprobación según las atribuciones del administrador.", style = MaterialTheme.typography.bodySmall)
                }
            }

            // The error message appears at the end of the scrolling fields, so on a long form the
            // user may need to scroll to see it.
            errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(18.dp))
        }

        // The button is outside the scrolling column, so it stays visible. Disabling it while busy
        // stops a second tap from launching a second save.
        Button(
            enabled = !busyState.value,
            onClick = {
                submitCustomer(scope, nameState, kindState, docState, contactState, errorState, creditState, daysState, limitState, tradeState, nrcState, phoneState, emailState, addressState, departmentState, districtState, busyState, request, admin, key, onSaved)
            },
            modifier = Modifier.fillMaxWidth().padding(20.dp).height(54.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text(if (busyState.value) "Guardando…" else "Guardar cliente")
        }
    }
}

// Full-screen dialog that loads a customer's record or audit trail (by tab) and hosts the payment dialog.
@Composable private fun Customer47Detail(id: String, admin: Boolean, request: suspend (String,String,JSONObject?,String?)->JSONObject?, snapshot: AppSnapshot, onPayment: (String,Long,PaymentMethod)->Unit, onClose: () -> Unit) {
    // The payment dialog flag, the selected tab and the results of both fetches are kept
    // separately. Switching tabs therefore does not discard the other tab's data.
    val pay = remember { mutableStateOf(false) }
    val tab = remember { mutableIntStateOf(0) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val audit = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loading starts as true so the progress bar shows on the very first frame, before the effect
    // has started.
    val loading = remember { mutableStateOf(true) }
    // The effect is keyed on the id and the tab index, so every tab switch refetches that tab's
    // source: tab 0 reads "/id" into data, and tab 1 reads "/id/audit" into audit. Cancellation is
    // rethrown and loading is left to the run that replaced it, as in the list screen.
    LaunchedEffect(id, tab.intValue) { loading.value = true; error.value = null; try { if (tab.intValue == 0) { data.value=request("GET","/$id",null,null)} else { audit.value=request("GET","/$id/audit",null,null)} } catch(c:CancellationException){throw c}catch(t:Exception){error.value=t.message}finally{if(isActive)loading.value=false} }
    // Unlike the create form, this dialog has no busy guard: dismissing it calls onClose straight
    // away.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) { customer47DetailContent(admin, onClose, tab, loading, error, data, snapshot, pay, audit) }
    }
    // The payment dialog is composed beside the full-screen dialog rather than inside it.
    // onPayment is called only when the record has a non-blank mobile_customer_id, yet the dialog
    // closes after any valid save either way.
    if (pay.value) MoneyPaymentDialog("Registrar abono", { pay.value = false }) { amount, method -> data.value?.optString("mobile_customer_id")?.takeIf(String::isNotBlank)?.let { onPayment(it, amount, method) }; pay.value = false }
}

/**
 * Tabs appear only for admins. For other users the tab index stays 0, so the audit trail is never
 * fetched. The balance comes from the local snapshot, while the record fields come from the server
 * response.
 */
@Composable
private fun customer47DetailContent(
    admin: Boolean,
    onClose: () -> Unit,
    tab: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<JSONObject?>,
    snapshot: AppSnapshot,
    pay: MutableState<Boolean>,
    audit: MutableState<JSONObject?>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Ficha del cliente",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = onClose) {
                closeIconContent()
            }
        }
        if (admin) {
            // The tab row and each tab's selected flag read the same index. Setting it changes the
            // effect key in Customer47Detail, which starts a fetch for the new tab.
            TabRow(selectedTabIndex = tab47Index(tab)) {
                Tab(tab47Index(tab) == 0, { setTab47(tab, 0) }, text = { tabFirstLabel() })
                Tab(tab47Index(tab) == 1, { setTab47(tab, 1) }, text = { tabSecondLabel() })
            }
        }
        if (isLoading(loading)) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error47Text(error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The balance row appears only when the local snapshot holds a customer whose id equals
        // the record's mobile_customer_id. Records without a local match show no balance and no
        // payment button.
        if (tab47Index(tab) == 0) {
            val value = customer47(data)
            if (value != null) {
                val local = snapshot.customers.firstOrNull { it.id == value.optString("mobile_customer_id") }
                if (local != null) {
                    InfoRow("Saldo pendiente", money(local.balanceCents))
                    // The payment button appears only for a positive balance in cents. A zero or
                    // negative balance shows the amount alone.
                    if (local.balanceCents > 0) {
                        OutlinedButton(onClick = { setPayFlag(pay, true) }) { payButtonLabel() }
                    }
                }
            }
        }
        // Only this lower column scrolls. The header, tabs, progress bar, error and balance stay
        // fixed above it.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (tab47Index(tab) == 0) {
                val value = customer47(data)
                if (value != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(value.optString("legal_name"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    InfoRow("Código", value.optString("customer_code"))
                    InfoRow("Tipo", if (value.optString("person_type") == "JURIDICA") "Persona jurídica" else "Persona natural")
                    value.optString("trade_name").takeIf { it.isNotBlank() }?.let { InfoRow("Nombre comercial", it) }
                    // Each identity shows its type as the label. An empty raw_value is shown as
                    // "Protegido" instead of blank.
                    rows(value, "identities").forEach { InfoRow(it.optString("id_type"), it.optString("raw_value").ifBlank { "Protegido" }) }
                    HorizontalDivider()
                    Text("Contacto", fontWeight = FontWeight.Bold)
                    rows(value, "contacts").forEach { contact ->
                        Text(contact.optString("name"))
                        contact.optString("phone").takeIf { it.isNotBlank() }?.let { Text(it) }
                        contact.optString("email").takeIf { it.isNotBlank() }?.let { Text(it) }
                    }
                    HorizontalDivider()
                    Text("Direcciones", fontWeight = FontWeight.Bold)
                    rows(value, "sites").forEach { site ->
                        Text(site.optString("address"))
                        // Blank parts are dropped before joining. Example: district "" and
                        // department "San Salvador" give "San Salvador" with no leading comma.
                        Text(listOf(site.optString("district"), site.optString("department")).filter { it.isNotBlank() }.joinToString(", "))
                    }
                }
            } else {
                val value = auditData(audit)
                // Nothing renders while audit is null, meaning it is not loaded yet or failed. A
                // loaded but empty items list shows the no-events message.
                value?.let { rows(it, "items") }?.let { rows ->
                    if (rows.isEmpty()) Text("No hay eventos disponibles.")
                    rows.forEach { event ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(event.optString("action"), fontWeight = FontWeight.Bold)
                                // When the event has no actor_name, the fallback text is shown.
                                Text(event.optString("actor_name", "Usuario histórico"))
                                // A missing created_at is read as 0 by optLong before it is
                                // formatted.
                                Text(dateLabel(event.optLong("created_at")), style = MaterialTheme.typography.bodySmall)
                                // The fields array is joined with joinToString's default
                                // separator. Example: ["phone","email"] becomes "Campos: phone,
                                // email". Events without details or fields show no line.
                                event.optJSONObject("details")?.optJSONArray("fields")?.let { fields ->
                                    Text("Campos: " + (0 until fields.length()).map { fields.optString(it) }.joinToString())
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * These helpers only read or write the given state, so callers see the same values the effect and
 * the dialogs write.
 */
private fun setTab47(tab: MutableIntState, value: Int) { tab.intValue = value }
private fun tab47Index(tab: MutableIntState): Int = tab.intValue
private fun setPayFlag(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun isLoading(target: MutableState<Boolean>): Boolean = target.value
private fun error47Text(target: MutableState<String?>): String? = target.value
private fun customer47(target: MutableState<JSONObject?>): JSONObject? = target.value
private fun auditData(target: MutableState<JSONObject?>): JSONObject? = target.value

/**
 * These fixed labels and the close icon are split out as small composables with no state of their
 * own.
 */
@Composable private fun closeIconContent() = Icon(Icons.Default.Close, contentDescription = "Cerrar")
@Composable private fun tabFirstLabel() = Text("Expediente")
@Composable private fun tabSecondLabel() = Text("Auditoría")
@Composable private fun payButtonLabel() = Text("Registrar abono")

// Validates the form state, builds the customer and payload JSON, and launches the save.
internal fun submitCustomer(
    scope: CoroutineScope,
    nameState: MutableState<String>, kindState: MutableState<String>,
    docState: MutableState<String>, contactState: MutableState<String>,
    errorState: MutableState<String?>,
    creditState: MutableState<Boolean>, daysState: MutableState<String>,
    limitState: MutableState<String>, tradeState: MutableState<String>,
    nrcState: MutableState<String>, phoneState: MutableState<String>,
    emailState: MutableState<String>, addressState: MutableState<String>,
    departmentState: MutableState<String>, districtState: MutableState<String>,
    busyState: MutableState<Boolean>,
    request: suspend (String, String, JSONObject?, String?) -> JSONObject?,
    admin: Boolean, key: String, onSaved: () -> Unit
) {
    // The name is always required. For JURIDICA, the NIT in doc and the contact person are also
    // required. For NATURAL, the DUI may be left blank.
    if (getName(nameState).isBlank() ||
        (getKind(kindState) == "JURIDICA" &&
            (getDoc(docState).isBlank() || getContact(contactState).isBlank()))) {
        setError(errorState, "Completa los campos obligatorios."); return
    }
    if (getCredit(creditState)) {
        // Text that does not parse becomes 0, which fails the 1..730 range check. Example: "abc"
        // becomes 0 and is rejected, while "45" passes.
        val days = getDays(daysState).toIntOrNull() ?: 0
        if (days !in 1..730) {
            setError(errorState, "Indica un plazo y límite de crédito válidos."); return
        }
        // A limit that cannot be parsed is treated as 0 cents and rejected. Only the parsed cents
        // are checked; the payload carries the trimmed text as typed.
        val limitMinor = parseMoneyCents(getLimit(limitState)) ?: 0L
        if (limitMinor <= 0L) {
            setError(errorState, "Indica un plazo y límite de crédito válidos."); return
        }
    }
    // For NATURAL, trade_name is sent as an empty string even if text was typed earlier under
    // JURIDICA. The country code is fixed to SV in the customer, its identities and its site.
    val customerJson = JSONObject()
        .put("person_type", getKind(kindState))
        .put("legal_name", getName(nameState).trim())
        .put("trade_name", if (getKind(kindState) == "JURIDICA") getTrade(tradeState).trim() else "")
        .put("country_code", "SV")
        .put("identity_intent", "COMMERCIAL_RELATIONSHIP")
    // Identities may end up as an empty array, for example a natural person with no DUI. The
    // document's id_type follows the person type: DUI or NIT.
    customerJson.put("identities", JSONArray().apply {
        if (getDoc(docState).isNotBlank()) put(JSONObject()
            .put("issuing_country", "SV")
            .put("id_type", if (getKind(kindState) == "NATURAL") "DUI" else "NIT")
            .put("value", getDoc(docState).trim()))
        // An NRC is added only for JURIDICA. A value typed before switching to NATURAL is ignored.
        if (getKind(kindState) == "JURIDICA" && getNrc(nrcState).isNotBlank()) put(JSONObject()
            .put("issuing_country", "SV").put("id_type", "NRC").put("value", getNrc(nrcState).trim()))
    })
    // Exactly one contact is always sent. Its name is the contact person for JURIDICA and falls
    // back to the legal name otherwise, then is trimmed. Example: a NATURAL customer named "Ana "
    // gets the contact name "Ana".
    customerJson.put("contacts", JSONArray().put(JSONObject()
        .put("name", (if (getKind(kindState) == "JURIDICA") getContact(contactState) else "").ifBlank { getName(nameState) }.trim())
        .put("phone", getPhone(phoneState).trim())
        .put("email", getEmail(emailState).trim())
        .put("purposes", JSONArray().put("COMMERCIAL"))))
    // A site is sent only when the address is non-blank. Department and district typed without an
    // address are dropped.
    if (getAddress(addressState).isNotBlank()) {
        customerJson.put("sites", JSONArray().put(JSONObject()
            .put("label", "Dirección principal")
            .put("address", getAddress(addressState).trim())
            .put("department", getDepartment(departmentState).trim())
            .put("district", getDistrict(districtState).trim())
            .put("country_code", "SV")
            .put("uses", JSONArray().put("BILL_TO").put("SHIP_TO"))
            .put("primary_for", JSONArray().put("BILL_TO").put("SHIP_TO"))))
    }
    val payload = JSONObject().put("customer", customerJson)
    // The commercial block exists only with credit on. Its days come from toInt, which the 1..730
    // check above has already shown will parse.
    if (getCredit(creditState)) {
        payload.put("commercial", JSONObject()
            .put("credit", JSONObject()
                .put("payment_mode", "CREDIT")
                .put("limit", getLimit(limitState).trim())
                .put("days", getDays(daysState).toInt()))
            .put("reason", "Condiciones solicitadas al crear el cliente en Mobile"))
    }
    // Busy is set and the old error cleared before launching, so the save button and close paths
    // are disabled at once, before the coroutine starts.
    setBusy(busyState, true); setError(errorState, null)
    // The save runs in the dialog's scope and receives the payload, the customer JSON, the
    // idempotency key and the busy and error states, so it can report back into the form.
    scope.launch { customer47CreateSave(request, admin, payload, customerJson, key, onSaved, errorState, busyState)
    }
}

@Composable
fun MoneyPaymentDialog(title: String, onDismiss: () -> Unit, onSave: (Long, PaymentMethod) -> Unit) {
    var amount by remember { mutableStateOf("") }; var method by remember { mutableStateOf(PaymentMethod.CASH) }
    // Save does nothing unless the amount parses to more than 0 cents, so the dialog stays open on
    // invalid input. Cancel and outside dismissal both call onDismiss. The method defaults to CASH
    // and offers four choices.
    AlertDialog(onDismissRequest=onDismiss,title={Text(title)},text={Column(verticalArrangement=Arrangement.spacedBy(8.dp)){ MoneyInput("Importe $",amount,{amount=it}); SimpleDropdown("Método", method, listOf(PaymentMethod.CASH,PaymentMethod.CARD,PaymentMethod.TRANSFER,PaymentMethod.OTHER), ::paymentLabel, {method=it}) } }, confirmButton={Button(onClick={parseMoneyCents(amount)?.takeIf{it>0}?.let{onSave(it,method)}}){Text("Guardar")}}, dismissButton={TextButton(onDismiss){Text("Cancelar")}})
}
