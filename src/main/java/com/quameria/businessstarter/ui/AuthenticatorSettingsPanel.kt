/*
 * Shows a card where the user can turn two-step verification on or off. What it displays comes
 * entirely from the AuthenticatorUiState passed in, and user actions are reported through the
 * callbacks. The only local state is whether the enable or disable flow is open, plus the typed
 * password, code and a link error. Enabling takes one of two paths: if a factor already exists,
 * the user confirms a code; otherwise the user sends the password through onBegin, gets back an
 * enrollment with a URI and secret, and then confirms a code. Disabling runs in a modal dialog
 * that accepts either a code or a password.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.auth.AuthenticatorUiState

/**
 * onDisable receives (code, password), and in practice one of them is empty, because editing
 * either dialog field clears the other.
 */
@Composable
fun AuthenticatorSettingsPanel(
    state: AuthenticatorUiState,
    onLoad: () -> Unit,
    onBegin: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDisable: (String, String) -> Unit
) {
    // Keyed on Unit, so onLoad runs once when the panel enters composition and not on each
    // recomposition; after a failed load, the "Comprobar estado" button is the only way to retry.
    LaunchedEffect(Unit) { onLoad() }
    // enabling and disabling are UI flags only; remember keeps them across recompositions, but
    // they reset to false if the panel leaves composition.
    var enabling by remember { mutableStateOf(false) }
    var disabling by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set only when opening the provisioning URI fails, and nothing here clears it again.
    var openError by remember { mutableStateOf<String?>(null) }
    val uri = LocalUriHandler.current

    // Close the pending flow and clear inputs whenever the enrollment state changes.
    LaunchedEffect(state.enrolled) {
        // enrolled is a nullable Boolean. null (unknown) closes neither flow. false closes the
        // disable dialog after a successful disable, and true closes the enable flow after a
        // successful confirm. The inputs clear on every change, including the first run with the
        // initial value.
        if (state.enrolled == false) {
            disabling = false
        }
        if (state.enrolled == true) {
            enabling = false
        }
        password = ""
        code = ""
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Verificación en dos pasos",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                // Toggling never changes enrollment directly; it only opens the enable flow or the
                // disable dialog, and checked keeps following state.enrolled. The switch is
                // disabled while status is unknown or loading. It is also disabled when the user
                // is enrolled and the organization requires the protection, so enrolled=true with
                // required=true locks it on. Enrolled=false with required=true still allows
                // turning it on.
                Switch(
                    checked = state.enrolled == true,
                    onCheckedChange = { checked ->
                        if (checked) {
                            enabling = true
                        } else {
                            disabling = true
                        }
                    },
                    enabled = state.enrolled != null &&
                        !state.loading &&
                        (state.enrolled != true || !state.requiredByOrganization)
                )
            }
            // The organization requirement message takes priority over the enrolled message.
            Text(
                if (state.requiredByOrganization) {
                    "Tu organización requiere esta protección."
                } else if (state.enrolled == true) {
                    "Activada en Mobile. Solicitaremos tu autenticador al iniciar sesión."
                } else {
                    "Opcional. Añade un código de tu autenticador para proteger el acceso a tu cuenta."
                },
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Las operaciones sensibles pueden solicitar una verificación adicional.",
                style = MaterialTheme.typography.bodySmall
            )

            if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            state.error?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            // This appears only when status is unknown and nothing is loading, for example after a
            // failed load.
            if (state.enrolled == null && !state.loading) {
                TextButton(onClick = onLoad) { Text("Comprobar estado") }
            }

            // The flow is drawn only while enrolled is false. If a reload sets enrolled to null,
            // the flow hides but enabling stays true, so it reappears once enrolled is false
            // again.
            if (enabling && state.enrolled == false) {
                // Copied into a local val so the null check below smart-casts inside the openUri
                // lambda.
                val enrollment = state.enrollment
                // When a factor is already available, the password step and the secret are
                // skipped, and only a code is confirmed.
                if (state.factorAvailable) {
                    Text(
                        "Usa el autenticador que ya configuraste para tu cuenta.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Código de tu autenticador") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Only the length is checked, not that the characters are digits. The code is
                    // cleared after sending, so a retry needs fresh input.
                    Button(
                        onClick = {
                            onConfirm(code)
                            code = ""
                        },
                        enabled = !state.loading && code.length == 6
                    ) { Text("Confirmar") }
                } else {
                // First step: the password goes out through onBegin and is wiped locally. When the
                // state later carries an enrollment, this branch switches to showing the URI and
                // secret.
                if (enrollment == null) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Contraseña actual") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        "Confírmala si tu sesión lleva más de cinco minutos abierta.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Button(
                        onClick = { onBegin(password); password = "" },
                        enabled = !state.loading
                    ) { Text("Configurar autenticador") }
                } else {
                    // runCatching catches a failure from openUri, such as no app handling the URI,
                    // and shows a hint to enter the key manually instead.
                    OutlinedButton(
                        onClick = {
                            runCatching { uri.openUri(enrollment.provisioningUri) }
                                .onFailure {
                                    openError = "Agrega la clave manualmente en tu autenticador."
                                }
                        }
                    ) { Text("Abrir en mi autenticador") }
                    Text(
                        "También puedes introducir esta clave manualmente:",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Makes the secret selectable so it can be copied into an authenticator app.
                    SelectionContainer {
                        Text(enrollment.secret)
                    }
                    openError?.let { Text(it) }
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Código de seis dígitos") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Button(
                        onClick = {
                            onConfirm(code)
                            code = ""
                        },
                        enabled = !state.loading && code.length == 6
                    ) { Text("Confirmar") }
                }
                }
                // Cancel only closes the flow locally and calls nothing, so any enrollment already
                // in state is shown again when the user reopens the flow.
                TextButton(
                    onClick = {
                        enabling = false
                        password = ""
                        code = ""
                    }
                ) { Text("Cancelar") }
            }
        }
    }

    // While loading, outside dismissal is ignored and Cancel is disabled, so the dialog stays open
    // during an in-flight disable request.
    if (disabling) {
        AlertDialog(
            onDismissRequest = {
                if (!state.loading) {
                    disabling = false; password = ""; code = ""
                }
            },
            title = { Text("Desactivar verificación en dos pasos") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "En el próximo inicio de sesión en Mobile ya no pediremos este código. La protección del ERP web se conserva. " +
                            "Confirma con un código nuevo del autenticador. También puedes usar tu contraseña si verificaste esta sesión con el autenticador en los últimos cinco minutos."
                    )
                    // Typing in either field clears the other, so only one credential is active at
                    // a time.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it; password = "" },
                        label = { Text("Código de seis dígitos") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; code = "" },
                        label = { Text("Contraseña actual") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    // The error is repeated inside the dialog because the dialog covers the card's
                    // own error text.
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { onDisable(code, password); code = ""; password = "" },
                    enabled = !state.loading && (code.length == 6 || password.isNotEmpty())
                ) { Text("Confirmar desactivación") }
            },
            dismissButton = {
                TextButton(
                    onClick = { disabling = false; password = ""; code = "" },
                    enabled = !state.loading
                ) { Text("Cancelar") }
            }
        )
    }
}
