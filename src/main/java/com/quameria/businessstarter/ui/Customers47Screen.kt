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

// Customers screen: search field, paged customer list (10 per page), loading and error states,
// and the create and detail dialogs it opens.
@Composable
fun Customers47Screen(admin: Boolean, request: suspend (String, String, JSONObject?, String?) -> JSONObject?, snapshot: AppSnapshot, onPayment: (String, Long, PaymentMethod) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }; var page by rememberSaveable { mutableIntStateOf(1) }
    var data by remember { mutableStateOf<JSONObject?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }; var revision by remember { mutableIntStateOf(0) }; var create by remember { mutableStateOf(false) }; var selected by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query, page, revision) {
        loading = true; error = null
        // Cancelling a stale request rethrows so it never sets an error. LaunchedEffect cancels
        // the running request whenever query, page or revision changes, and the finally block
        // clears loading even then. The query is URL-encoded, so an empty search is sent as "q=".
        // page_size=10 must match the 10 used by the next-page check below.
        try { data = request("GET", "?page_size=10&page=${page}&q=" + URLEncoder.encode(query, "UTF-8"), null, null) }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { loading = false }
    }
    HeaderContent("Clientes", "Contactos y expedientes del negocio.")
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            // Any edit resets to page 1 so a smaller result set is never shown past its last page.
            Spacer(Modifier.height(12.dp)); OutlinedTextField(query, { query = it; page = 1 }, Modifier.fillMaxWidth(), label = { Text("Buscar") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, shape = RoundedCornerShape(16.dp))
            Spacer(Modifier.height(14.dp)); if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Bumping revision reruns the effect with the same query and page.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton({ revision++ }) { Text("Reintentar") } }
            if (error == null) {
                val items = data?.let { rows(it, "items") }.orEmpty()
                // The empty state needs a finished load with data present, so it never flashes
                // while the first request is running.
                if (!loading && data != null && items.isEmpty()) EmptyState("Sin resultados", if (query.isBlank()) "Crea tu primer cliente para reunir sus datos y condiciones." else "Prueba otro nombre o documento.")
                // Selection is keyed by customer_account_id; optString yields "" when that field
                // is missing.
                items.forEach { item -> Card({ selected = item.optString("customer_account_id") }, Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(20.dp)) {
                    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (item.optString("person_type") == "JURIDICA") Icons.Outlined.Business else Icons.Outlined.Person, null, Modifier.size(34.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) { Text(item.optString("legal_name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium); Text(if (item.optString("person_type") == "JURIDICA") "Persona jurídica" else "Persona natural", color = MaterialTheme.colorScheme.onSurfaceVariant); Text(item.optString("customer_code"), style = MaterialTheme.typography.labelSmall) }; Icon(Icons.Outlined.ChevronRight, "Abrir expediente")
                    }
                } }
                val total = data?.optInt("total") ?: 0
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Next is enabled only while earlier pages hold fewer rows than total. For
                    // example, with total 25, page 2 allows next (20 < 25) but page 3 does not (30
                    // < 25 is false). A missing total reads as 0, which disables next.
                    TextButton({ page-- }, enabled = page > 1) { Text("Anterior") }; Text("Página $page", Modifier.padding(top = 12.dp)); TextButton({ page++ }, enabled = page * 10 < total) { Text("Siguiente") }
                }
            }
        }
        ProcurementAction("Crear cliente") { create = true }
    }
    // A successful create closes the dialog and bumps revision so the list refetches.
    if (create) Customer47Create(admin, request, { create = false }) { create = false; revision++ }
    selected?.let { Customer47Detail(it, admin, request, snapshot, onPayment) { selected = null } }
}
