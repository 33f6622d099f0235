/*
 * Sign-in gate shown while no account is held. AuthScreen picks one of three views in a fixed
 * order: the verification notice when registrationVerificationEmail is set, the provider
 * completion when oauthPending is set, and otherwise the email login or registration form. Typed
 * fields live in remembered local state and are checked on the screen before any callback runs.
 * The caller reports failures through error, and a local check result overrides it until the next
 * attempt. Profile fields are handled by PersonForm and PersonFields, and every view passes a null
 * onLogout, so no logout button appears.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.GeoDepartment
import com.quameria.businessstarter.auth.OAuthPending
import com.quameria.businessstarter.auth.ProfileInput
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.auth.registrationValidationError

/**
 * A single-line masked field with the password keyboard, used for the login, confirmation and
 * account-linking passwords.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/**
 * Sign-in while no account is held: log in or register with email, Google or Microsoft; after a
 * registration, the verification notice; after a provider's answer, linking or creating the account.
 */
@Composable
fun AuthScreen(
    geo: List<GeoDepartment>,
    geoLoading: Boolean,
    geoError: String?,
    onReloadGeo: () -> Unit,
    loading: Boolean,
    oauthPending: OAuthPending?,
    registrationVerificationEmail: String?,
    onRegister: (RegistrationInput) -> Unit,
    onLogin: (String, String) -> Unit,
    onResendVerification: (String) -> Unit,
    onAcknowledgeVerification: () -> Unit,
    onMicrosoft: () -> Unit,
    onGoogle: () -> Unit,
    onCompleteMicrosoft: (String) -> Unit,
    onCompleteMicrosoftCreate: (ProfileInput) -> Unit,
    error: String?,
) {
    // registering switches the form between login and registration. The email and password states
    // are shared by both modes, so typed text survives a switch.
    var registering by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    // form keeps the registration profile across recompositions. pendingForm is rebuilt whenever
    // the pending code changes, so each provider answer starts a fresh form prefilled with its
    // suggested name, or with an empty name when there is none.
    val form = remember { PersonForm() }
    val pendingForm = remember(oauthPending?.code) { PersonForm(suggestedName = oauthPending?.suggestedName.orEmpty()) }
    // The screen's own check is shown until the next attempt; otherwise the last failure.
    val shown = localError ?: error

    // Order matters here: a verification email wins over a pending provider answer, which wins
    // over the login form.
    when {
        registrationVerificationEmail != null -> GateScreen(
            Icons.Outlined.MarkEmailRead, "Revisa tu correo",
            "Enviamos un enlace de verificación a $registrationVerificationEmail. Ábrelo y luego inicia sesión.", null,
        ) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Acknowledging leaves registration mode, clears both passwords and prefills the email
            // with the verified address before calling back, so the login form is ready for that
            // address.
            Button({ registering = false; password = ""; confirmation = ""; email = registrationVerificationEmail; onAcknowledgeVerification() }, Modifier.fillMaxWidth()) {
                Text("Ya verifiqué mi correo")
            }
            // Resend is disabled while loading, but the acknowledge button stays enabled.
            OutlinedButton({ onResendVerification(registrationVerificationEmail) }, Modifier.fillMaxWidth(), enabled = !loading) { Text("Reenviar el correo") }
            // Only the caller's error is shown here, because localError is never set in this view.
            GateError(error)
        }
        oauthPending != null -> GateScreen(
            Icons.Outlined.Storefront, "Continuar con ${oauthPending.providerLabel}",
            when (oauthPending.mode) {
                "LINK" -> "Ya existe una cuenta con ${oauthPending.email}. Escribe tu contraseña para vincularla con ${oauthPending.providerLabel}."
                "CREATE" -> "Crea tu cuenta con ${oauthPending.email}. Completa tus datos."
                else -> "Entra con ${oauthPending.email}."
            },
            null,
        ) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (oauthPending.mode == "CREATE") {
                PersonFields(pendingForm, geo, geoLoading, geoError, onReloadGeo)
                GateError(shown)
                // pendingForm.error(geo) validates the profile first. A non-null message is shown
                // and blocks onCompleteMicrosoftCreate.
                Button({ localError = pendingForm.error(geo); if (localError == null) onCompleteMicrosoftCreate(pendingForm.input()) }, Modifier.fillMaxWidth(), enabled = !loading) {
                    Text("Crear mi cuenta")
                }
            } else {
                if (oauthPending.mode == "LINK") PasswordField("Contraseña", password) { password = it }
                GateError(shown)
                // Passes the current password state, which only LINK mode shows a field for, and
                // clears it right after the call whatever the outcome.
                Button({ onCompleteMicrosoft(password); password = "" }, Modifier.fillMaxWidth(), enabled = !loading) { Text("Entrar") }
            }
        }
        else -> GateScreen(
            Icons.Outlined.Storefront,
            if (registering) "Crea tu cuenta" else "Inicia sesión",
            if (registering) "Registra tus datos para administrar tu negocio." else "Entra para ver tu negocio, tus ventas y tu inventario.",
            null,
        ) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (registering) PersonFields(form, geo, geoLoading, geoError, onReloadGeo)
            OutlinedTextField(
                email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Correo") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            PasswordField("Contraseña", password) { password = it }
            if (registering) PasswordField("Confirma la contraseña", confirmation) { confirmation = it }
            GateError(shown)
            Button(
                {
                    if (registering) {
                        val profile = form.input()
                        // The profile fields and the trimmed email are combined into one
                        // RegistrationInput. The password is passed untrimmed.
                        val input = RegistrationInput(profile.firstName, profile.secondName, profile.firstSurname, profile.secondSurname, email.trim(), password, profile.departmentCode, profile.districtCode)
                        // registrationValidationError checks the input against the confirmation
                        // and the geo list. Only a null result lets onRegister run.
                        localError = registrationValidationError(input, confirmation, geo)
                        if (localError == null) onRegister(input)
                    } else {
                        // Login only checks that both fields are non-blank. The email is trimmed
                        // when sent, and the password is sent as typed.
                        localError = if (email.isBlank() || password.isBlank()) "Escribe tu correo y tu contraseña." else null
                        if (localError == null) onLogin(email.trim(), password)
                    }
                },
                Modifier.fillMaxWidth(), enabled = !loading,
            ) { Text(if (registering) "Crear cuenta" else "Entrar") }
            // Switching modes clears the local error so a registration check doesn't linger on the
            // login form. The typed email and password are kept.
            TextButton({ registering = !registering; localError = null }, Modifier.fillMaxWidth()) {
                Text(if (registering) "Ya tengo cuenta: iniciar sesión" else "¿No tienes cuenta? Regístrate")
            }
            HorizontalDivider()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both provider buttons are disabled while loading, like the main button.
                OutlinedButton(onGoogle, Modifier.weight(1f), enabled = !loading) { Text("Google") }
                OutlinedButton(onMicrosoft, Modifier.weight(1f), enabled = !loading) { Text("Microsoft") }
            }
        }
    }
}
