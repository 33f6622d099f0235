/*
 * Renders one full-screen, scrollable recovery flow and picks its body from two inputs: the sync
 * status and the authenticator UI state. The sync mode string chooses between identity
 * verification and an account-review notice. Pending backup codes replace either body. The
 * verification body moves through a status lookup, enrollment with a provisioning link and a
 * copyable secret, an optional password confirmation, and entry of a six-digit or recovery code.
 * Every action leaves through the callbacks. The screen keeps only local text, toggle and error
 * state, and it clears the typed value after each submission.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AuthenticatorUiState
import com.quameria.businessstarter.sync.CloudSyncStatus

/**
 * Pantalla de recuperación de acceso: verificación de identidad con
 * autenticador, códigos de respaldo y revisión de la cuenta.
 */
@Composable
fun AccessRecoveryScreen(
    sync: CloudSyncStatus,
    authenticator: AuthenticatorUiState,
    onReloadAuthenticator: () -> Unit,
    onBeginAuthenticator: (String?) -> Unit,
    onVerifyAuthenticator: (String, Boolean) -> Unit,
    onRecoveryCodesSaved: () -> Unit,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
) {
    // Only the exact mode string "VERIFY_IDENTITY" enables verification. Any other mode, including
    // an unexpected one, falls through to the account-review branch.
    val mfa = sync.mode == "VERIFY_IDENTITY"
    val uriHandler = LocalUriHandler.current
    // The typed code, the password and the recovery toggle live in plain remember, so they survive
    // recomposition but are reset when the composable leaves composition or the activity is
    // recreated.
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var recovery by remember { mutableStateOf(false) }
    // Set only when opening the provisioning link throws. It is displayed only while
    // authenticator.error is null, because the state's own error takes precedence at the bottom of
    // the verification branch.
    var openError by remember { mutableStateOf<String?>(null) }
    // Copied into a local val so the non-null check below smart-casts inside the button's onClick
    // lambda.
    val enrollment = authenticator.enrollment

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Header icon: a verified-user badge in verification mode, an account-management icon
            // otherwise.
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Icon(
                    imageVector = if (mfa) Icons.Outlined.VerifiedUser else Icons.Outlined.ManageAccounts,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(20.dp).size(40.dp),
                )
            }
            // Title priority is backup codes, then verification, then review. Codes therefore win
            // even while mode is "VERIFY_IDENTITY".
            Text(
                text = when {
                    authenticator.recoveryCodes.isNotEmpty() -> "Guarda tu acceso de respaldo"
                    mfa -> "Un paso más. Tu negocio está protegido."
                    else -> "Tu cuenta está lista. Revisemos el acceso."
                },
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            // Same priority as the title. In review mode the subtitle is the server-provided sync
            // message, shown verbatim.
            Text(
                text = when {
                    authenticator.recoveryCodes.isNotEmpty() ->
                        "Estos códigos aparecen una sola vez. Guarda una copia en un lugar seguro. " +
                            "Cada código permite recuperar el acceso una vez."
                    mfa ->
                        "Confirma tu identidad para continuar. Usa Microsoft Authenticator, " +
                            "Google Authenticator u otra aplicación compatible."
                    else -> sync.message
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A non-empty code list takes over the whole body. Neither the verification controls
            // nor the review card are shown until the list empties.
            if (authenticator.recoveryCodes.isNotEmpty()) {
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    // Selection lets the user copy the codes, since the subtitle says they are
                    // shown only once.
                    SelectionContainer {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            authenticator.recoveryCodes.forEach {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
                // Besides logout, this is the only action available while codes are listed.
                // Dismissing them is left to whatever handles the callback.
                Button(onClick = onRecoveryCodesSaved, modifier = Modifier.fillMaxWidth()) {
                    Text("He guardado mis códigos")
                }
            } else if (mfa) {
                // Progress appears on top of whatever the when below renders. A null enrolled
                // value means the status is not known yet, so the wording says the authenticator
                // is being queried rather than checked.
                if (authenticator.loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(
                        text = when {
                            authenticator.enrolled == null -> "Consultando tu autenticador…"
                            else -> "Comprobando…"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                when {
                    // Prioridad: una inscripción pendiente manda sobre el estado.
                    enrollment != null -> {
                        Text(
                            "1. Agrega NegocioDemo a tu autenticador",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Opening the provisioning URI can throw when no installed app handles it.
                        // runCatching turns that into a visible hint pointing to manual entry
                        // instead of crashing.
                        OutlinedButton(
                            onClick = {
                                runCatching {
                                    uriHandler.openUri(enrollment.provisioningUri)
                                }.onFailure {
                                    openError = "Abre tu autenticador y agrega la clave manualmente."
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Abrir mi autenticador") }
                        Text("Si tu autenticador no abre, agrega una cuenta con clave de configuración " +
                            "y copia esta clave:", style = MaterialTheme.typography.bodySmall)
                        // The secret is selectable so it can be pasted into an authenticator as a
                        // setup key.
                        SelectionContainer {
                            Text(
                                enrollment.secret,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        Text("2. Escribe el código de 6 dígitos", style = MaterialTheme.typography.titleMedium)
                    }
                    // Reached only when no enrollment is pending and the state reports no linked
                    // authenticator.
                    authenticator.enrolled == false -> {
                        Text(
                            "Todavía no tienes un autenticador vinculado. Configúralo para continuar."
                        )
                        // The password field appears only when the current error text contains
                        // "contraseña", ignoring case. Without it, password stays "" and
                        // onBeginAuthenticator receives an empty string, never null.
                        if (authenticator.error?.contains("contraseña", ignoreCase = true) == true) {
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                label = { Text("Confirma tu contraseña") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // The password is cleared right after being handed to the callback, so it
                        // does not stay in composition state. Disabled while loading to avoid
                        // duplicate setup requests.
                        Button(
                            onClick = {
                                onBeginAuthenticator(password)
                                password = ""
                            },
                            enabled = !authenticator.loading,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Configurar autenticador") }
                    }
                    // With enrolled null and nothing loading, the state has no answer yet, so only
                    // a manual reload is offered. While loading, only the progress indicator
                    // shows.
                    authenticator.enrolled == null && !authenticator.loading -> {
                        // Estado intermedio sin datos.
                        OutlinedButton(onClick = onReloadAuthenticator) { Text("Reconsultar mi estado") }
                    }
                }
                // Code entry follows either an existing enrollment or the pending setup steps
                // above. It therefore serves both first activation and later sign-ins.
                if (authenticator.enrolled == true || enrollment != null) {
                    // Authenticator mode keeps digits only and at most six: typing "12a34567"
                    // yields "123456". Recovery mode keeps any characters but cuts the value at
                    // 32.
                    OutlinedTextField(
                        value = code,
                        onValueChange = {
                            code = if (recovery) it.take(32) else it.filter(Char::isDigit).take(6)
                        },
                        label = {
                            Text(if (recovery) "Código de recuperación" else "Código del autenticador")
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (recovery) KeyboardType.Text else KeyboardType.NumberPassword,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Enabled only when the length matches the mode exactly, 6 digits or 32
                    // characters, so a shorter recovery code cannot be submitted. The code is
                    // cleared on submit whatever the outcome.
                    Button(
                        onClick = {
                            onVerifyAuthenticator(code, recovery)
                            code = ""
                        },
                        enabled = !authenticator.loading &&
                            code.length == if (recovery) 32 else 6,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Comprobar y entrar") }
                    // The recovery toggle is hidden during enrollment because a new authenticator
                    // must be confirmed with its own code. Switching modes empties the field since
                    // the two formats differ.
                    if (enrollment == null) {
                        TextButton(onClick = { recovery = !recovery; code = "" }) {
                            Text(
                                if (recovery) "Usar mi autenticador"
                                else "Usar un código de recuperación",
                            )
                        }
                    }
                }
                (authenticator.error ?: openError)?.let { shown ->
                    Text(shown, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Review branch, used whenever the mode is not verification and no backup codes
                // are pending.
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(
                            Icons.Outlined.CloudDone,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Text("Tus datos siguen en tu negocio", fontWeight = FontWeight.SemiBold)
                        Text(
                            "No necesitas registrarte otra vez ni borrar la app. " +
                                "El administrador debe revisar tu licencia y tus roles en la misma organización.",
                        )
                        // The sync code, when present, is shown as a reference the user can quote
                        // to the administrator.
                        sync.code?.let {
                            Text("Referencia: $it", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // Retrying is delegated entirely to the caller. The screen changes only when a new
                // sync status arrives.
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text("Reintentar acceso") }
                // Only the exact code "password_change_required" adds a button that opens a fixed
                // external page for changing the password.
                if (sync.code == "password_change_required") {
                    OutlinedButton(
                        onClick = {
                            uriHandler.openUri("https://negociodemo.example/cuenta/clave")
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Cambiar mi clave") }
                }
            }

            // Logout sits outside every branch, so it is always offered, including while backup
            // codes are listed.
            TextButton(onClick = onLogout, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Salir de la plataforma")
            }
        }
    }
}
