package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import org.json.JSONObject

/**
 * Renders the customer sheet from caller-owned state. It only writes `tab` and `pay`. Loading,
 * error, data and audit are read here and never changed.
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
            TabRow(selectedTabIndex = tab47Index(tab)) {
                Tab(tab47Index(tab) == 0, { setTab47(tab, 0) }, text = { tabFirstLabel() })
                Tab(tab47Index(tab) == 1, { setTab47(tab, 1) }, text = { tabSecondLabel() })
            }
        }
        if (isLoading(loading)) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error47Text(error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (tab47Index(tab) == 0) {
            val value = customer47(data)
            if (value != null) {
                // The balance comes from the local snapshot, matched on `mobile_customer_id`. If
                // no local customer matches, neither the balance nor the pay button appears.
                val local = snapshot.customers.firstOrNull { it.id == value.optString("mobile_customer_id") }
                if (local != null) {
                    InfoRow("Saldo pendiente", local.balanceCents.money())
                    // A zero or negative balance hides the pay button. Pressing it only sets the
                    // flag; the caller acts on it.
                    if (local.balanceCents > 0) {
                        OutlinedButton(onClick = { setPayFlag(pay, true) }) { payButtonLabel() }
                    }
                }
            }
        }
        // Only this column scrolls, so the header, tabs, progress bar, error and balance above
        // stay in view.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (tab47Index(tab) == 0) {
                val value = customer47(data)
                if (value != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(value.optString("legal_name"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    InfoRow("Código", value.optString("customer_code"))
                    // Any `person_type` other than exactly "JURIDICA", including a missing one, is
                    // shown as a natural person.
                    InfoRow("Tipo", if (value.optString("person_type") == "JURIDICA") "Persona jurídica" else "Persona natural")
                    value.optString("trade_name").takeIf { it.isNotBlank() }?.let { InfoRow("Nombre comercial", it) }
                    // A blank `raw_value` is shown as "Protegido" instead of an empty row.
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
                        // Blank parts are dropped, so ("Miraflores", "") gives "Miraflores". If
                        // both are blank, the line is empty.
                        Text(listOf(site.optString("district"), site.optString("department")).filter { it.isNotBlank() }.joinToString(", "))
                    }
                }
            } else {
                val value = auditData(audit)
                // Null audit data shows nothing, while an empty `items` list shows the no-events
                // message.
                value?.let { rows(it, "items") }?.let { rows ->
                    if (rows.isEmpty()) Text("No hay eventos disponibles.")
                    rows.forEach { event ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(event.optString("action"), fontWeight = FontWeight.Bold)
                                // The fallback name is used when `actor_name` is absent.
                                Text(event.optString("actor_name", "Usuario histórico"))
                                // `optLong` yields 0 when `created_at` is missing or not numeric.
                                Text(dateLabel(event.optLong("created_at")), style = MaterialTheme.typography.bodySmall)
                                // The fields line appears only when `details.fields` is a JSON
                                // array.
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
 * Reading these states during composition makes this screen recompose when they change.
 */
private fun setTab47(tab: MutableIntState, value: Int) { tab.intValue = value }
private fun tab47Index(tab: MutableIntState): Int = tab.intValue
private fun setPayFlag(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun isLoading(target: MutableState<Boolean>): Boolean = target.value
private fun error47Text(target: MutableState<String?>): String? = target.value
private fun customer47(target: MutableState<JSONObject?>): JSONObject? = target.value
private fun auditData(target: MutableState<JSONObject?>): JSONObject? = target.value
