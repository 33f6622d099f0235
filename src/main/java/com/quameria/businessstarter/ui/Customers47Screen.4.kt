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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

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
    request: (
        SessionSnapshot,
        org.json.JSONObject,
        String,
        String,
        String,
    ) -> org.json.JSONObject,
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
            // The close button is disabled while a save is running, so the form cannot be
            // dismissed while customer47CreateSubmit still holds these states.
            IconButton(onClick = onClose, enabled = !busyState.value) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar")
            }
        }

        // Weight 1f bounds this column's height, so only the fields scroll while the header row
        // and save button stay fixed.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Any value other than "NATURAL" is labelled as a legal person, so the mapper falls
            // back to that label.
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
            // The label checks for "NATURAL" while the extra fields below check for "JURIDICA", so
            // any other kind value shows "Razón social" without the company-only fields.
            LabeledTextField(
                if (kindState.value == "NATURAL") "Nombre completo *" else "Razón social *",
                nameState.value,
            ) { nameState.value = it }

            // Trade name, NRC and contact are only hidden when the kind changes, not cleared, so
            // earlier input stays in their states.
            if (kindState.value == "JURIDICA") {
                LabeledTextField("Nombre comercial", tradeState.value) { tradeState.value = it }
            }

            // The asterisk marks the NIT as required for a legal person, while the DUI is optional
            // for a natural person.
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

            // The credit section appears only for admins, but its states are passed to the submit
            // call either way.
            if (admin) {
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Venta al crédito", fontWeight = FontWeight.Bold)
                        Text("Plazo y límite para este cliente", style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(creditState.value, { creditState.value = it })
                }
                // Days and limit show only while the switch is on, and they keep their values when
                // it is turned off.
                if (creditState.value) {
                    LabeledTextField("Días de crédito", daysState.value) { daysState.value = it }
                    MoneyInput("Límite de crédito $", limitState.value) { limitState.value = it }
                    Text("La condición quedará autorizada o pendiente de aprobación según las atribuciones del administrador.", style = MaterialTheme.typography.bodySmall)
                }
            }

            errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(18.dp))
        }

        // The button sits outside the scrolling column so it is always visible, and it is disabled
        // while busy to stop a second submit.
        Button(
            enabled = !busyState.value,
            onClick = {
                customer47CreateSubmit(scope, nameState, kindState, docState, contactState, errorState, creditState, daysState, limitState, tradeState, nrcState, phoneState, emailState, addressState, departmentState, districtState, busyState, request, admin, key, onSaved)
            },
            modifier = Modifier.fillMaxWidth().padding(20.dp).height(54.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text(if (busyState.value) "Guardando…" else "Guardar cliente")
        }
    }
}
