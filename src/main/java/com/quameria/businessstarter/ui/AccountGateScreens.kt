/*
 * Full-screen gates shown in place of the workspace: legal consent, a pending account deletion, an
 * account managed by an organization with no business yet, the first welcome and a paused branch
 * profile. Each screen calls GateScreen with an icon, a title and a body, and puts its own cards
 * and buttons in the content slot of one scrolling Column. Apart from the consent checkbox, no
 * screen keeps state of its own. Everything shown comes from the passed state or account, and user
 * actions go back out through callbacks such as onAccept, onRefresh, onRetry and onLogout.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.legal.LegalComplianceState

/** The frame of the screens before the workspace: icon, title, text, the screen's own content and "Salir". */
@Composable
internal fun GateScreen(
    icon: ImageVector,
    title: String,
    body: String,
    onLogout: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The Surface fills the screen with the background color, and the Column inside it scrolls
    // vertically, so long content or a small screen never clips the buttons. Padding is applied
    // after verticalScroll, so the padding scrolls together with the content.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.primaryContainer) {
                Icon(icon, null, Modifier.padding(20.dp).size(40.dp), tint = MaterialTheme.colorScheme.primary)
            }
            Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // A blank body is skipped entirely, so an empty text never takes up one of the 20 dp
            // spaced slots.
            if (body.isNotBlank()) Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            // The caller's content runs in this Column's scope, between the body and the logout
            // button, so it can use ColumnScope modifiers such as align.
            content()
            // A null onLogout hides the logout button. AuthScreen passes null because no account
            // is held there yet.
            if (onLogout != null) {
                TextButton(onClick = onLogout, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Salir de la plataforma") }
            }
        }
    }
}

/**
 * Shows nothing for null, empty or whitespace-only text, so callers can pass an optional error
 * straight in.
 */
@Composable
internal fun GateError(text: String?) {
    if (!text.isNullOrBlank()) Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The consent gate has three cases. While the check hasn't finished, or has finished with a blank
 * bundleVersion, only a retry button shows. Once a bundle version exists, the document versions,
 * reading links, agreement checkbox and accept button appear.
 */
@Composable
fun LegalConsentScreen(state: LegalComplianceState, onAccept: () -> Unit, onRefresh: () -> Unit, onLogout: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // The agreement starts unchecked and is kept only with remember, not saved, so it resets when
    // the screen leaves composition.
    var agreed by remember { mutableStateOf(false) }
    GateScreen(
        Icons.Outlined.Gavel,
        "Términos y privacidad",
        "Para usar tu negocio en la app, lee y acepta los Términos y condiciones y el Aviso de privacidad.",
        onLogout,
    ) {
        // The progress bar shows above whichever of the three cases below applies.
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (!state.checked) {
            // Before the check completes, the retry button is hidden while loading. After a check
            // with a blank bundleVersion, the retry button shows even while loading.
            if (!state.loading) OutlinedButton(onRefresh, Modifier.fillMaxWidth()) { Text("Volver a consultar") }
        } else if (state.bundleVersion.isBlank()) {
            OutlinedButton(onRefresh, Modifier.fillMaxWidth()) { Text("Volver a consultar") }
        } else {
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    InfoRow("Términos y condiciones", state.terms.version)
                    InfoRow("Aviso de privacidad", state.privacy.version)
                    Row {
                        // Each link appears only for a non-blank url. runCatching swallows any
                        // exception thrown by openUri, so a link that can't be opened doesn't end
                        // the composition.
                        if (state.terms.url.isNotBlank()) TextButton({ runCatching { uriHandler.openUri(state.terms.url) } }) { Text("Leer términos") }
                        if (state.privacy.url.isNotBlank()) TextButton({ runCatching { uriHandler.openUri(state.privacy.url) } }) { Text("Leer privacidad") }
                    }
                }
            }
            // toggleable makes the whole row the touch target, so the Checkbox gets a null
            // onCheckedChange and only displays the value.
            Row(Modifier.fillMaxWidth().toggleable(agreed, onValueChange = { agreed = it }), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(agreed, null)
                Text("He leído y acepto los términos y el aviso de privacidad.", style = MaterialTheme.typography.bodyMedium)
            }
            // Accept needs the box ticked and is disabled while state.loading is true.
            Button(onAccept, Modifier.fillMaxWidth(), enabled = agreed && !state.loading) { Text("Aceptar y continuar") }
        }
        // actionError takes precedence over error, so a failed accept is shown even when a load
        // error is also present.
        GateError(state.actionError ?: state.error)
    }
}

@Composable
fun AccountDeletionSubmittedScreen(state: LegalComplianceState, onLogout: () -> Unit) {
    GateScreen(
        Icons.Outlined.PersonOff,
        "Solicitud de eliminación recibida",
        "Tu solicitud para eliminar la cuenta está en proceso. Mientras tanto no puedes operar con ella.",
        onLogout,
    ) {
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the exact value "PROCESSING" reads as in progress. Any other status value
                // reads as received.
                InfoRow("Estado", if (state.deletionStatus == "PROCESSING") "En proceso" else "Recibida")
                // The requested-date row is left out when deletionRequestedAt is null.
                state.deletionRequestedAt?.let { InfoRow("Solicitada", MobileAccess.displayDate(it)) }
                if (state.deletionRequiresOwnershipResolution) {
                    Text("Antes de terminar, otra persona debe quedar a cargo de los negocios que administras.", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
fun ManagedAccountScreen(account: AccountRecord, onLogout: () -> Unit) {
    val organization = account.eligibility.managedOrganizationName
    // The organization sentence is added only when managedOrganizationName is non-null. For
    // example, "Norte" gives "La administra Norte. Todavía no tienes…". When the name is null, the
    // body starts at "Todavía".
    GateScreen(
        Icons.Outlined.Business,
        "Tu cuenta pertenece a una organización",
        (if (organization != null) "La administra $organization. " else "") +
            "Todavía no tienes un negocio asignado. Pide al administrador que te dé acceso; no necesitas crear uno propio.",
        onLogout,
    ) {
        InfoRow("Cuenta", account.email)
    }
}

@Composable
fun WelcomeScreen(account: AccountRecord, onContinue: () -> Unit, onLogout: () -> Unit) {
    // ifBlank { null } turns a blank first name into null, so the elvis falls back to account.name
    // both when the profile or first name is null and when the name is blank.
    GateScreen(
        Icons.Outlined.Celebration,
        "¡Hola, ${account.profile?.firstName?.ifBlank { null } ?: account.name}!",
        "Tu cuenta está lista. Ahora cuéntanos de tu negocio: con unas pocas respuestas preparamos ventas, inventario y caja a tu medida.",
        onLogout,
    ) {
        Button(onContinue, Modifier.fillMaxWidth()) { Text("Empezar") }
    }
}

@Composable
fun ProfilePausedScreen(branchName: String, pendingCount: Int, message: String, onRetry: () -> Unit, onLogout: () -> Unit) {
    // A blank message falls back to the default text saying the administrator paused access to
    // this branch.
    GateScreen(
        Icons.Outlined.PauseCircle,
        "Tu perfil está en pausa",
        message.ifBlank { "El administrador pausó tu acceso a esta sucursal. Tus datos siguen guardados." },
        onLogout,
    ) {
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The branch row is omitted for a blank name. The pending count always shows, even
                // when it is 0.
                if (branchName.isNotBlank()) InfoRow("Sucursal", branchName)
                InfoRow("Operaciones pendientes", pendingCount.toString())
            }
        }
        Button(onRetry, Modifier.fillMaxWidth()) { Text("Reintentar acceso") }
    }
}
