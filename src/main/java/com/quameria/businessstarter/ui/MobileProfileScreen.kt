/*
 * Runs profile selection as a small state machine held in remembered MutableStates. The profile
 * list is loaded once. Tapping a card sets the selected profile, and each "select" reply that
 * lacks an account switches on the inputs it asks for. The same button resubmits the whole
 * gathered body, so a password, a password change and an authenticator code can be collected over
 * several rounds. A reply that carries an account changes nothing on this screen; what happens
 * next is up to the onAction handler. chooseAnother empties the per-profile inputs on the way back
 * to the list.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.newPasswordValidationError
import org.json.JSONArray
import org.json.JSONObject

/**
 * Text colours for the name line and the role line of each profile card.
 */
internal val ProfileInk = Color(0xFF20242E)
internal val ProfileQuiet = Color(0xFF68707C)

/**
 * The name shown for a profile is firstName, else displayName, else name. If all three are blank,
 * the result is an empty string.
 */
internal fun selectedProfileFirstName(p: JSONObject): String =
    p.optString("firstName").ifBlank { p.optString("displayName").ifBlank { p.optString("name") } }

/**
 * The role line uses jobTitle when it is present. Otherwise only role ADMIN maps to
 * Administración, and every other value, a missing role included, maps to Colaboración.
 */
internal fun selectedProfileJob(p: JSONObject): String =
    p.optString("jobTitle").ifBlank { if (p.optString("role") == "ADMIN") "Administración" else "Colaboración" }

/** Back to the list: the chosen profile and everything typed or answered for it are dropped. */
internal fun chooseAnother(
    selected: MutableState<JSONObject?>,
    password: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    passwordChange: MutableState<Boolean>,
    challenge: MutableState<String>,
    code: MutableState<String>,
    recovery: MutableState<Boolean>,
    enrollment: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    // Resets every state that belongs to one profile, so a reply flag, challenge or code left from
    // the previous profile is never sent with the next profile's workspace_id. passwordAsked is
    // not a parameter, so the caller resets it separately.
    selected.value = null
    password.value = ""
    newPassword.value = ""
    confirmPassword.value = ""
    passwordChange.value = false
    challenge.value = ""
    code.value = ""
    recovery.value = false
    enrollment.value = null
    error.value = null
}

/**
 * A single-line field bound straight to a MutableState. With digits, the text stays visible and a
 * numeric password keyboard is requested, for authenticator codes. Without it, the text is masked.
 */
@Composable
private fun Secret(label: String, state: MutableState<String>, digits: Boolean = false) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (digits) androidx.compose.ui.text.input.VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.NumberPassword else KeyboardType.Password),
    )
}

/**
 * Chooses the business profile this account works in: "list" brings the profiles, "select" enters
 * one. A reply without an account asks for more, by its keys: "passwordRequired",
 * "passwordChangeRequired", "challenge" (an authenticator code), "enrollment" (a new authenticator's
 * key) and "message".
 */
@Composable
fun MobileProfileScreen(
    workspaceName: String,
    loading: Boolean,
    onAction: (String, JSONObject, (JSONObject) -> Unit) -> Unit,
    onLogout: () -> Unit,
) {
    // These use remember, not rememberSaveable. Recreation drops the list, the choice and every
    // typed secret, and the list effect then fetches the profiles again.
    val profiles = remember { mutableStateOf(JSONArray()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // passwordAsked keeps its value when a reply omits passwordRequired, because the current value
    // is the default. The other step flags are replaced on every reply.
    val passwordAsked = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val passwordChange = remember { mutableStateOf(false) }
    val challenge = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val recovery = remember { mutableStateOf(false) }
    val enrollment = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // A reply without a profiles array leaves an empty list, so no cards are drawn.
    LaunchedEffect(Unit) { onAction("list", JSONObject()) { profiles.value = it.optJSONArray("profiles") ?: JSONArray() } }
    GateScreen(
        Icons.Outlined.SwitchAccount, "Elige tu perfil",
        if (workspaceName.isBlank()) "Tu cuenta trabaja en varios negocios. Elige con cuál entrar." else "Entra a $workspaceName con el perfil que te corresponde.",
        onLogout,
    ) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        val chosen = selected.value
        if (chosen == null) {
            (0 until profiles.value.length()).mapNotNull { profiles.value.optJSONObject(it) }.forEach { p ->
                OutlinedCard(Modifier.fillMaxWidth().clickable { selected.value = p; error.value = null }) {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        ProfileAvatar(p.optString("avatar"), selectedProfileFirstName(p), 44)
                        Column {
                            Text(selectedProfileFirstName(p), color = ProfileInk, fontWeight = FontWeight.SemiBold)
                            Text(selectedProfileJob(p), color = ProfileQuiet)
                        }
                    }
                }
            }
        } else {
            ProfileHeader(chosen)
            if (passwordAsked.value) Secret("Contraseña", password)
            if (passwordChange.value) {
                Secret("Nueva contraseña", newPassword)
                Secret("Confirma la nueva contraseña", confirmPassword)
            }
            // The enrollment secret is shown as plain text, for the user to enter into an
            // authenticator app.
            enrollment.value?.let { Text("Agrega esta clave a tu autenticador: " + it.optString("secret")) }
            // A non-blank challenge id is the only thing that turns on the code field and the
            // recovery switch.
            if (challenge.value.isNotBlank()) {
                Secret(if (recovery.value) "Código de recuperación" else "Código del autenticador", code, digits = !recovery.value)
                // Switching between an authenticator code and a recovery code empties the field,
                // so a partly typed code of one kind is never sent as the other.
                TextButton({ recovery.value = !recovery.value; code.value = "" }) {
                    Text(if (recovery.value) "Usar mi autenticador" else "Usar un código de recuperación")
                }
            }
            GateError(error.value)
            Button(
                {
                    // Checked in order: mismatched passwords are reported before the rule from
                    // newPasswordValidationError, whose null result lets the submit go ahead.
                    // Without a pending password change, no local check applies.
                    error.value = when {
                        passwordChange.value && newPassword.value != confirmPassword.value -> "Las contraseñas no coinciden."
                        passwordChange.value -> newPasswordValidationError(newPassword.value)
                        else -> null
                    }
                    if (error.value == null) {
                        // Fields are added only when their step is active or filled in. For
                        // example, profile w1 with a typed password and challenge c9 with code
                        // 123456 sends workspace_id, password, challenge, code and recovery false.
                        val body = JSONObject().put("workspace_id", chosen.optString("id"))
                        if (password.value.isNotEmpty()) body.put("password", password.value)
                        if (passwordChange.value) body.put("new_password", newPassword.value)
                        if (challenge.value.isNotBlank()) body.put("challenge", challenge.value).put("code", code.value.trim()).put("recovery", recovery.value)
                        onAction("select", body) { reply ->
                            if (!reply.has("account")) {
                                passwordAsked.value = reply.optBoolean("passwordRequired", passwordAsked.value)
                                passwordChange.value = reply.optBoolean("passwordChangeRequired")
                                challenge.value = reply.optString("challenge")
                                enrollment.value = reply.optJSONObject("enrollment")
                                // Every round without an account empties the code, so a rejected
                                // code must be typed again. The password and new-password fields
                                // stay filled for the next submit.
                                code.value = ""
                                // A blank or missing message clears the previous error instead of
                                // leaving it on screen.
                                error.value = reply.optString("message").ifBlank { null }
                            }
                        }
                    }
                },
                Modifier.fillMaxWidth(), enabled = !loading,
            ) { Text("Entrar con este perfil") }
            // Also resets passwordAsked, which chooseAnother does not receive, so the next profile
            // starts without a password field.
            TextButton({ chooseAnother(selected, password, newPassword, confirmPassword, passwordChange, challenge, code, recovery, enrollment, error); passwordAsked.value = false }) {
                Text("Elegir otro perfil")
            }
        }
    }
}
