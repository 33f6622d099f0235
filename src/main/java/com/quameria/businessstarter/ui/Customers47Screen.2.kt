/*
 * Shows a paged, filterable list of customer-type records fetched through the caller-supplied
 * request function, and an add-record dialog. The list screen holds the filters, page number and a
 * revision counter as saved state; a LaunchedEffect keyed on them refetches whenever any one
 * changes, so every control only edits state and never calls request itself. Selecting a row swaps
 * the whole screen for a profile composable, and closing it clears the selection. The create
 * dialog posts a JSON body built from its form state and, on success, reports back so the list
 * resets to page one and reloads by bumping the revision.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists records with search, status and type filters, and 20-row paging. The admin flag chooses
 * the editable or read-only profile and shows the add button. request is called with a method, a
 * path, an optional JSON body and a fourth string, and returns the parsed JSON response.
 */
@Composable
fun Customers47Screen(
    admin: Boolean,
    request: suspend (String, String, JSONObject?, String) -> JSONObject
) {
    var query by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableIntStateOf(1) }
    // Held with remember rather than rememberSaveable, so after recreation it starts empty; the
    // effect below runs again on entry and fills it.
    var data by remember { mutableStateOf(JSONObject()) }
    var error by rememberSaveable { mutableStateOf("") }
    var loading by rememberSaveable { mutableStateOf(false) }
    // Bumped to force a reload with unchanged filters, after a save or a profile callback, because
    // the effect restarts when any key value changes.
    var revision by rememberSaveable { mutableIntStateOf(0) }
    var create by rememberSaveable { mutableStateOf(false) }
    // The id of the row being viewed; blank means the list is shown.
    var selected by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("all") }
    // Blank means no type filter; otherwise one of the four type chip values.
    var type by rememberSaveable { mutableStateOf("") }
    // Any change to these keys cancels the running fetch and starts a new one, so only the latest
    // filter combination writes data.
    LaunchedEffect(status, type, query, page, revision) {
        loading = true
        // Cleared at the start so a message from an earlier failed load does not linger over fresh
        // results.
        error = ""
        try {
            // Only the free-text query is URL-encoded, for example "a b" becomes "a+b"; status and
            // type come from fixed chip values.
            val encoded = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
            // The fourth argument joins the revision with a fresh random UUID, so each run passes
            // a different value even when the revision is the same.
            data = request(
                "GET",
                "/api/app47/customers?status=$status&type=${type.trim()}&q=$encoded&page=$page&pageSize=20",
                null,
                "$revision:${UUID.randomUUID()}"
            )
        } catch (caught: Throwable) {
            // Cancellation is rethrown so that a run replaced by a newer key change ends quietly
            // instead of writing its cancellation as an error.
            if (caught is CancellationException) throw caught
            // data keeps its previous value on failure, so the old rows stay visible under the
            // error text once loading ends.
            error = caught.message ?: "Failed to load data"
        } finally {
            // Runs on success and failure. A cancelled run leaves loading to the run that replaced it.
            if (isActive) loading = false
        }
    }
    // A non-blank selection replaces the entire screen, and the early return also skips the create
    // dialog below.
    if (selected.isNotBlank()) {
        if (admin) {
            // The first lambda closes the profile by clearing the selection; the trailing one
            // bumps revision so the list reloads when shown again.
            Customer47Profile(selected, request, { selected = "" }) { revision += 1 }
        } else {
            Customer47ReadOnlyProfile(selected, request) { selected = "" }
        }
        return
    }
    Column(
        androidx.compose.ui.Modifier
            .fillMaxSize(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
    ) {
        Text("Customers & employees", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        LazyColumn {
            item {
                androidx.compose.material3.Card(
                    androidx.compose.ui.Modifier
                        .fillMaxWidth(),
                    colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = Color.White),
                    elevation = androidx.compose.material3.CardDefaults.cardElevation(defaultElevation = 0.dp),
                    shape = MaterialTheme.shapes.small
                ) {
                    Column(
                        androidx.compose.ui.Modifier.background(Color.White).padding(12.dp),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
                    ) {
                        // The draft text is keyed on the committed query, so typing does not
                        // trigger a fetch, and the draft resets whenever query changes elsewhere.
                        var searchText by remember(query) { mutableStateOf(query) }
                        Row(
                            androidx.compose.ui.Modifier
                                .fillMaxWidth(),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween
                        ) {
                            OutlinedTextField(
                                searchText,
                                { searchText = it },
                                label = { Text("Search") },
                                singleLine = true,
                                modifier = androidx.compose.ui.Modifier
                                    .fillMaxWidth(
                                        fraction = 0.7f
                                    )
                                    .onKeyEvent {
                                        // Both key-down and key-up events for Enter match this
                                        // check; writing the same page and query twice changes
                                        // nothing, so only one fetch results.
                                        if (it.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                                            // A new search returns to page 1, because the old page
                                            // number may lie past the end of the new result set.
                                            page = 1
                                            query = searchText.trim()
                                            true
                                        } else {
                                            false
                                        }
                                    },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = {
                                    page = 1
                                    query = searchText.trim()
                                })
                            )
                        }
                        Row(
                            androidx.compose.ui.Modifier.horizontalScroll(
                                androidx.compose.foundation.rememberScrollState(
                                    0
                                )
                            ),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                        ) {
                            // Status chips are exclusive: clicking one sets it, and clicking the
                            // selected one leaves it set; each click also resets the page.
                            FilterChip("All", status == "all") {
                                status = "all"; page = 1
                            }
                            FilterChip("Active", status == "active") {
                                status = "active"; page = 1
                            }
                            FilterChip("Inactive", status == "inactive") {
                                status = "inactive"; page = 1
                            }
                            // Type chips toggle: clicking "Customers" while type is "customer"
                            // sets type back to "", which removes the type filter.
                            FilterChip("Customers", type == "customer") {
                                type = if (type == "customer") "" else "customer"; page = 1
                            }
                            FilterChip("Vendors", type == "vendor") {
                                type = if (type == "vendor") "" else "vendor"; page = 1
                            }
                            FilterChip("Teams", type == "team") {
                                type = if (type == "team") "" else "team"; page = 1
                            }
                            FilterChip("Employees", type == "employee") {
                                type = if (type == "employee") "" else "employee"; page = 1
                            }
                            // Clear appears only when some setting differs from its default:
                            // status "all", blank type and query, page 1.
                            if (query.isNotBlank() || type.isNotBlank() || status != "all" || page > 1) {
                                TextButton({
                                    // searchText is cleared here as well, because when query is
                                    // already blank, remember(query) would not reset the draft.
                                    status = "all"; type = ""; query = ""; page = 1; searchText = ""
                                }) { Text("Clear") }
                            }
                        }
                    }
                }
            }
            // Only admins get the button that opens the create dialog.
            if (admin) {
                item {
                    Button(
                        { create = true },
                        androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = MaterialTheme.shapes.small
                    ) {
                        Text(
                            "Add customer or employee",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }
            }
            // The rows are read from "customers", then from "items", and otherwise from an empty
            // array, which leads to the empty-state message.
            val rows =
                data.optJSONArray("customers") ?: data.optJSONArray("items") ?: JSONArray()
            // Loading takes priority, so the rows already held are hidden during every refetch,
            // including paging.
            if (loading) item {
                Text("Loading data...", style = MaterialTheme.typography.bodyLarge)
            } else if (rows.length() == 0) item {
                Text("No customer or employee records found.", color = androidx.compose.ui.graphics.Color.Gray)
            } else items(rows.length()) { index ->
                val item = rows.optJSONObject(index) ?: JSONObject()
                // Clicking stores the row's id; a row without an id yields "", so the selection
                // stays blank and no profile opens.
                androidx.compose.material3.Card({ selected = item.optString("id") }, androidx.compose.ui.Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small) {
                    Row(
                        androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        Box(
                            androidx.compose.ui.Modifier.width(150.dp),
                            contentAlignment = androidx.compose.ui.Alignment.Center
                        ) {
                            // The number is followed by a legacy suffix only when legacy_cnno is
                            // non-blank, for example "C-12" and "900" give "C-12 • Legacy: 900".
                            Text(
                                item.optString("customer_no") + if (item.optString(
                                        "legacy_cnno"
                                    ).isBlank()
                                ) "" else " • Legacy: " + item.optString("legacy_cnno"),
                                style = MaterialTheme.typography.labelMedium,
                                color = androidx.compose.ui.graphics.Color.Gray,
                                maxLines = 2,
                                softWrap = false,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                        }
                        androidx.compose.material3.VerticalDivider(
                            androidx.compose.ui.Modifier
                                .width(1.dp)
                                .height(40.dp)
                        )
                        Column(
                            androidx.compose.ui.Modifier
                                .weight(1f)
                                .padding(start = 12.dp),
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                                4.dp
                            )
                        ) {
                            Text(
                                item.optString("legal_name"),
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                item.optString("primary_phone") + " • " + item.optString("primary_email"),
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Column(
                            androidx.compose.ui.Modifier.width(190.dp),
                            horizontalAlignment = androidx.compose.ui.Alignment.End,
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                                4.dp
                            )
                        ) {
                            Text(
                                item.optString("type"),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelLarge
                            )
                            Text(
                                item.optString("payment_type"),
                                style = MaterialTheme.typography.labelMedium,
                                color = androidx.compose.ui.graphics.Color.Gray,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                        }
                        Column(
                            androidx.compose.ui.Modifier.width(120.dp),
                            horizontalAlignment = androidx.compose.ui.Alignment.End
                        ) {
                            Text(
                                "Balance",
                                style = MaterialTheme.typography.labelMedium,
                                color = androidx.compose.ui.graphics.Color.Gray
                            )
                            // The raw balance string is passed unchanged to formatOmr; a missing
                            // balance passes "".
                            Text(
                                formatOmr(item.optString("balance")),
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }
                }
            }
            // The pager is shown only with results on screen, so it disappears while loading and
            // on an empty page.
            if (!loading && rows.length() > 0) {
                item {
                    Row(
                        androidx.compose.ui.Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // Changing the page restarts the load effect; Previous is disabled on page
                        // 1, so the page never drops below 1.
                        TextButton(
                            { page -= 1 },
                            enabled = page > 1
                        ) { Text("Previous") }
                        Text(
                            "Page $page",
                            modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp)
                        )
                        // Next is enabled only when a full page came back; 20 must match
                        // pageSize=20 in the URL. For example, 7 rows means the last page, while
                        // exactly 20 rows on the last page allows one step to an empty page.
                        TextButton(
                            { page += 1 },
                            enabled = rows.length() == 20
                        ) { Text("Next") }
                    }
                }
            }
        }
    }
    // onClose only hides the dialog; onSaved also returns to page 1 and bumps revision so the list
    // reloads and shows the new record.
    if (create) {
        Customer47Create(
            admin,
            request,
            { create = false },
            { create = false; page = 1; revision += 1 })
    }
}

/**
 * Holds the form state for one new record and, for admins, posts it once validation passes. The
 * busy flag blocks a second submit, Cancel and dismissal while a request is in flight. Errors stay
 * inside the dialog so the user can correct the fields and retry.
 */
@Composable
private fun Customer47Create(
    admin: Boolean,
    request: suspend (String, String, JSONObject?, String) -> JSONObject,
    onClose: () -> Unit,
    onSaved: () -> Unit
) {
    // Sent as meta.legal_kind, so it is always present in the body, defaulting to "NATURAL".
    var kind by rememberSaveable { mutableStateOf("NATURAL") }
    var name by rememberSaveable { mutableStateOf("") }
    var trade by rememberSaveable { mutableStateOf("") }
    var doc by rememberSaveable { mutableStateOf("") }
    var nrc by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var department by rememberSaveable { mutableStateOf("") }
    var district by rememberSaveable { mutableStateOf("") }
    var credit by rememberSaveable { mutableStateOf(false) }
    // Credit days start at "30" and are checked against 0..180 only when credit is on.
    var days by rememberSaveable { mutableStateOf("30") }
    var limit by rememberSaveable { mutableStateOf("") }
    // Neither is saveable, so after recreation the dialog shows no error and is no longer busy.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Created once per dialog instance and used both as client_id and as the request's fourth
    // argument, so a retry after a failed save reuses the same value.
    val key = remember { UUID.randomUUID().toString() }
    // Dismissal is ignored while a save is running.
    val closeAction = remember(onClose) { { if (!busy) onClose() } }
    // usePlatformDefaultWidth = false lets the card use nearly the full window width instead of
    // the platform's dialog width.
    Dialog(
        onDismissRequest = closeAction,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        androidx.compose.material3.Card(
            androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(12.dp),
            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = Color.White),
            elevation = androidx.compose.material3.CardDefaults.cardElevation(defaultElevation = 0.dp),
            shape = MaterialTheme.shapes.small
        ) {
            // The form scrolls vertically so that all fields and both buttons stay reachable on
            // short screens.
            Column(
                androidx.compose.ui.Modifier
                    .background(Color.White)
                    .padding(12.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState(0)),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Add customer, vendor, or employee",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                Button(
                    {
                        // Checks run in order and stop at the first match: the busy guard, the
                        // name, then the credit limit and days; each failure only sets error and
                        // sends nothing.
                        when {
                            busy -> Unit
                            name.isBlank() -> error = "Enter customer or employee name"
                            credit && limit.isBlank() -> error = "Enter credit limit"
                            // Days outside the range fail, for example "200"; a blank or
                            // non-numeric value maps to 0 and passes, and blank is later sent as
                            // "30".
                            credit && ((days.toIntOrNull()
                                ?: 0) !in 0..180) -> error = "Credit days must be between 0 and 180"

                            // Sets busy before launching so that a second tap finds busy true and
                            // does nothing.
                            admin -> {
                                busy = true; error = null; scope.launch {
                                try {
                                    val body = JSONObject().apply {
                                        put("client_id", key)
                                        // The record type is always sent as "customer", whatever
                                        // the form holds.
                                        put("type", "customer")
                                        put("legal_name", name)
                                        put("payment_type", if (credit) "CREDIT" else "CASH")
                                        put(
                                            "primary_phone",
                                            com.quameria.businessstarter.core.normalizePhone(phone)
                                        )
                                        // The limit goes as a string; without credit it is always
                                        // "0", and with credit it is already non-blank from
                                        // validation.
                                        put("credit_limit", if (credit) limit.ifBlank { "0" } else "0")
                                        // meta carries legal_kind plus only the optional fields
                                        // that are non-blank, so empty inputs are left out of it.
                                        put(
                                            "meta",
                                            JSONObject().apply {
                                                put("legal_kind", kind)
                                                if (trade.isNotBlank()) put("trade_name", trade)
                                                if (doc.isNotBlank()) put("document_id", doc)
                                                if (nrc.isNotBlank()) put("nrc", nrc)
                                                // The normalized phone is also copied into meta, but
                                                // only when one was typed; the top-level
                                                // primary_phone is always set.
                                                if (phone.isNotBlank()) put(
                                                    "phone",
                                                    com.quameria.businessstarter.core.normalizePhone(
                                                        phone
                                                    )
                                                )
                                                if (email.isNotBlank()) put("email", email)
                                                if (contact.isNotBlank()) put("contact_person", contact)
                                                if (address.isNotBlank()) put("address", address)
                                                if (department.isNotBlank()) put("department", department)
                                                if (district.isNotBlank()) put("district", district)
                                                if (credit) put(
                                                    "credit_terms_days",
                                                    days.ifBlank { "30" }
                                                )
                                            })
                                    }
                                    // The response body is ignored; the request succeeds when it
                                    // returns without throwing.
                                    request("POST", "/api/app47/customers", body, key)
                                    // Runs only after the POST returns, so the list reload sees
                                    // the new record.
                                    onSaved()
                                } catch (caught: Throwable) {
                                    // The dialog stays open with its fields intact, showing the
                                    // message for a retry.
                                    error = caught.message ?: "Failed to save"
                                } finally {
                                    // Runs on success and failure alike, so the Save button,
                                    // Cancel and dismissal become available again.
                                    busy = false
                                }
                            } }
                            else -> onSaved()
                        }
                    },
                    androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !busy,
                    shape = MaterialTheme.shapes.small
                ) { Text("Save listing", style = MaterialTheme.typography.titleSmall) }
                // Cancel follows the same busy guard as closeAction, so the dialog cannot close
                // while a save is running.
                TextButton({ if (!busy) onClose() }, androidx.compose.ui.Modifier.fillMaxWidth()) {
                    Text(
                        "Cancel",
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
