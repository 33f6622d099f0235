/*
 * Drives the mobile bootstrap screen from a phase string carried in MobileBootstrapUiState.
 * bootstrapPhase turns that string into a BootstrapPhase, and bootstrapLabels maps each phase to
 * its title, sub and detail text. MobileBootstrapScreen derives three display modes from the
 * phase: success, blocked (either error phase) and in-progress (every other phase). Each mode
 * shows its own footer, and the mode decides which of the onRetry, onContinue and onLogout
 * callbacks the user can reach. The two private row composables draw the check-mark lines used in
 * the success and in-progress footers.
 */
package com.quameria.businessstarter.ui

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.R

/**
 * Shared palette for the screen and its private rows: SyncBlue for buttons, progress and icons,
 * SyncInk for headings, SyncSlate for secondary text, and SyncBg for the full-screen backdrop.
 */
private val SyncBlue = Color(0xFF2877F3)
private val SyncInk = Color(0xFF152130)
private val SyncSlate = Color(0xFF59677B)
private val SyncBg = Color(0xFFF8FAFE)

/**
 * valueOf needs the exact, case-sensitive constant name. Any other string, such as "syncing_data"
 * or "", makes it throw, and runCatching turns that into CONNECTING. So an unrecognised phase
 * shows the in-progress spinner rather than an error.
 */
fun bootstrapPhase(value: String): BootstrapPhase = runCatching { BootstrapPhase.valueOf(value) }.getOrDefault(BootstrapPhase.CONNECTING)
/**
 * Gives true only when both conditions hold. SUCCESS with localConfirmed false gives false, and so
 * does any other phase with localConfirmed true.
 */
fun bootstrapMayContinue(phase: BootstrapPhase, localConfirmed: Boolean): Boolean = phase == BootstrapPhase.SUCCESS && localConfirmed

/**
 * The when covers every phase without an else, so adding a BootstrapPhase constant forces a new
 * entry here. The screen reads title and detail inside the crossfade and sub in the footer.
 */
fun bootstrapLabels(phase: BootstrapPhase): BootstrapLabels = when (phase) {
    BootstrapPhase.CONNECTING -> BootstrapLabels("Conectando tu negocio", "Iniciando conexión segura…", "Verificando el acceso al negocio…")
    BootstrapPhase.SYNCING_DATA -> BootstrapLabels("Sincronizando tu información", "Descargando estructura y datos principales…", "Validando los datos recibidos…")
    BootstrapPhase.APPLYING_PROFILE -> BootstrapLabels("Ajustando tu configuración", "Aplicando los permisos y el perfil confirmado…", "Verificando el perfil seleccionado…")
    BootstrapPhase.PREPARING_LOCAL -> BootstrapLabels("Preparando tu espacio local", "Guardando los datos en este dispositivo…", "Confirmando los datos almacenados…")
    BootstrapPhase.FINAL_CHECKS -> BootstrapLabels("Últimos ajustes", "Verificando configuración final…", "Comprobando la copia local y el acceso…")
    BootstrapPhase.SUCCESS -> BootstrapLabels("¡Bienvenido!", "Tu configuración y tus datos fueron preparados correctamente. Ya puedes continuar con tu operación.", "Acceso listo")
    BootstrapPhase.RETRYABLE_ERROR -> BootstrapLabels("Conexión interrumpida", "No se pudo completar la preparación. Tu sesión continúa guardada.", "Puedes volver a intentarlo sin crear otro negocio.")
    BootstrapPhase.TERMINAL_ERROR -> BootstrapLabels("Acceso no disponible", "La sesión o los permisos requieren una nueva validación.", "Por seguridad no se abrirá la operación.")
}

@Composable
fun MobileBootstrapScreen(business: String, status: MobileBootstrapUiState, onRetry: () -> Unit, onContinue: () -> Unit, onLogout: () -> Unit) {
    // The context is read here but not used further in this composable.
    val context = LocalContext.current
    // Honour the system setting that disables animations.
    val reduceMotion = remember { Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled() }
    // The phase string is re-parsed on each recomposition, so a new status.phase immediately
    // switches both the labels and the display mode below.
    val phase = bootstrapPhase(status.phase)
    val labels = bootstrapLabels(phase)
    val success = phase == BootstrapPhase.SUCCESS
    // Both error phases share the blocked footer. Only RETRYABLE_ERROR adds a retry button further
    // down.
    val blocked = phase == BootstrapPhase.RETRYABLE_ERROR || phase == BootstrapPhase.TERMINAL_ERROR
    // With animations disabled, the crossfade duration becomes 0, so phase text swaps instantly
    // instead of fading over 220 ms.
    val actionMillis = if (reduceMotion) 0 else 220
    // Moves from 0.8 toward 1 over 480 ms when the phase becomes SUCCESS, and back toward 0.8 when
    // it leaves. With reduced motion the duration is 0, so the value jumps. It is applied as the
    // alpha of the success image only.
    val successScale by animateFloatAsState(if (success) 1f else 0.8f, tween(if (reduceMotion) 0 else 480), label = "sync-success")
    Box(Modifier.fillMaxSize().background(SyncBg).safeDrawingPadding().padding(21.dp), contentAlignment = Alignment.Center) {
        // The card fills the width up to 460 dp, so on wide screens it stays centred with a fixed
        // maximum width.
        Card(Modifier.widthIn(max = 460.dp).fillMaxWidth(), RoundedCornerShape(24.dp), CardDefaults.cardColors(Color(0xFFFDFCFF)), CardDefaults.cardElevation(4.dp)) {
            Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(13.dp), horizontalAlignment = if (success) Alignment.CenterHorizontally else Alignment.Start) {
                // The icon badge grows from 48 dp to 100 dp on success, and the image inside from
                // 32 dp to 76 dp, swapping the cloud drawable for the success drawable.
                Box(Modifier.size(if (success) 100.dp else 48.dp), contentAlignment = Alignment.Center) {
                    Surface(Modifier.fillMaxSize(), shape = CircleShape, color = if (success) Color(0xFFE8F1FF) else Color(0xFFEAF1FF)) {
                        Box(contentAlignment = Alignment.Center) {
                            Image(painterResource(if (success) R.drawable.quameria_bootstrap_success else R.drawable.quameria_bootstrap_cloud), null, Modifier.size(if (success) 76.dp else 32.dp).alpha(if (success) successScale else 1f))
                        }
                    }
                }
                // Crossfade passes each displayed phase as active, and labels are looked up from
                // active rather than from phase. This keeps the outgoing text on its old wording
                // while it fades out, instead of both layers showing the new wording.
                Crossfade(phase, animationSpec = tween(actionMillis), label = "sync-phases") { active ->
                    val copy = bootstrapLabels(active)
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = if (active == BootstrapPhase.SUCCESS) Alignment.CenterHorizontally else Alignment.Start) {
                        Text(copy.title, color = SyncInk, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = if (active == BootstrapPhase.SUCCESS) TextAlign.Center else TextAlign.Start)
                        Text(business, color = SyncInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = if (active == BootstrapPhase.SUCCESS) TextAlign.Center else TextAlign.Start)
                        Text(copy.detail, color = SyncSlate, style = MaterialTheme.typography.bodyMedium, textAlign = if (active == BootstrapPhase.SUCCESS) TextAlign.Center else TextAlign.Start)
                    }
                }
                if (success) {
                    Spacer(Modifier.height(4.dp))
                    Column(Modifier.fillMaxWidth().background(Color(0xFFEDF3FF), RoundedCornerShape(16.dp)).padding(13.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        SyncConfirmation("Configuración lista")
                        SyncConfirmation("Datos sincronizados")
                    }
                    Button(onClick = onContinue, modifier = Modifier.fillMaxWidth().heightIn(min = 51.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(SyncBlue)) {
                        Text("Ir a Mi Negocio", fontWeight = FontWeight.Bold)
                    }
                } else if (blocked) {
                    // A non-blank server message replaces the phase's sub line. For example, a
                    // message of "   " is blank, so the default sub text for the phase is shown
                    // instead.
                    Text(status.message.ifBlank { labels.sub }, color = SyncSlate, style = MaterialTheme.typography.bodySmall)
                    // The retry button is drawn only for RETRYABLE_ERROR. TERMINAL_ERROR offers
                    // logout alone.
                    if (phase == BootstrapPhase.RETRYABLE_ERROR) Button(onClick = onRetry, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), colors = ButtonDefaults.buttonColors(SyncBlue)) { Text("Reintentar") }
                    OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(50)) { Text("Cerrar sesión") }
                } else {
                    // No progress value is passed, so the bar is indeterminate and does not
                    // reflect how far the bootstrap has got.
                    LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp), color = SyncBlue, trackColor = Color(0xFFD8E3F8))
                    Text(labels.sub, color = SyncSlate, style = MaterialTheme.typography.bodySmall)
                    // The check rows build up as phases advance. APPLYING_PROFILE and
                    // PREPARING_LOCAL show one row, FINAL_CHECKS shows two, and CONNECTING and
                    // SYNCING_DATA show none.
                    if (phase in setOf(BootstrapPhase.APPLYING_PROFILE, BootstrapPhase.PREPARING_LOCAL, BootstrapPhase.FINAL_CHECKS)) {
                        SyncCheckRow("Perfil validado", true)
                        if (phase == BootstrapPhase.FINAL_CHECKS) SyncCheckRow("Copia local sincronizada", true)
                    }
                    HorizontalDivider(color = Color(0xFFE8EBF2))
                    // Logout stays reachable during the in-progress phases, drawn in slate so it
                    // is less prominent than the error-state variant.
                    OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(50), colors = ButtonDefaults.outlinedButtonColors(contentColor = SyncSlate)) { Text("Cerrar sesión") }
                }
            }
        }
    }
}

/**
 * Always shows a filled check in SyncBlue next to ink-coloured text, for the success summary list.
 */
@Composable private fun SyncConfirmation(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.CheckCircle, null, Modifier.size(22.dp), tint = SyncBlue); Text(text, color = SyncInk, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/**
 * The checked flag picks both the icon (check versus empty circle) and its tint (blue versus
 * slate). The callers above always pass true.
 */
@Composable private fun SyncCheckRow(text: String, checked: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(if (checked) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked, null, Modifier.size(19.dp), tint = if (checked) SyncBlue else SyncSlate); Text(text, color = SyncSlate, style = MaterialTheme.typography.bodySmall)
    }
}
