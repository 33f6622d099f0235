/*
 * Draws the plan screen and the card that stands in for a feature the plan lacks, plus the colors,
 * crown and included/excluded marks the billing parts share. BillingScreen reads one BillingState
 * snapshot. The notice from MobileAccess comes first, then the confirmed limits when a
 * subscription exists. It reports back only through onRefresh, and whether the comparison panel is
 * open is local remembered state. UpgradeFeatureCard takes its title, text and button label from
 * MobileAccess.copy for the feature and leaves navigation to its two callbacks.
 */
package com.quameria.businessstarter.ui

// Named BillingScreens.kt: the Compose compiler would give BillingScreen.kt its own
// ComposableSingletons$BillingScreenKt, the class the billing parts already declare.

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.billing.BillingState
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.ui.theme.BsInk
import com.quameria.businessstarter.ui.theme.SoftlyWine

internal val BillingWine = SoftlyWine
internal val BillingInk = BsInk
/**
 * Used at 40% alpha for the border of the comparison panel in BillingScreen.
 */
internal val BillingGold = Color(0xFFD4AF37)

// Selling comes with every plan; each mobile feature outside the ERP comes with Impulsa.
internal val planBenefits: List<PlanBenefit> =
    listOf(PlanBenefit("Ventas, caja y clientes", true)) +
        MobileFeature.entries.filterNot { it.erpOnly }.map { PlanBenefit(it.title, false) }

/**
 * Square crown icon with sizeDp on both sides; UpgradeFeatureCard draws it at 44.
 */
@Composable
internal fun FloatingCrown(sizeDp: Int) {
    SoftlyIcon(SoftlyAsset.CROWN, modifier = Modifier.size(sizeDp.dp))
}

/**
 * Centers a 20 dp check in wine or a minus in ink at 35% alpha inside the caller's modifier; the
 * descriptions "Incluido" and "No incluido" are what accessibility services read, since the icons
 * carry no text.
 */
@Composable
internal fun PlanPresence(present: Boolean, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (present) Icon(Icons.Outlined.CheckCircle, "Incluido", tint = BillingWine, modifier = Modifier.size(20.dp))
        else Icon(Icons.Outlined.Remove, "No incluido", tint = BillingInk.copy(alpha = 0.35f), modifier = Modifier.size(20.dp))
    }
}

/** The plan of the business as the server confirmed it: its phase, limits and what Impulsa adds. */
@Composable
fun BillingScreen(account: AccountRecord?, state: BillingState, onRefresh: () -> Unit) {
    val subscription = state.subscription
    // The notice is computed even when subscription is null, so the card always has a title and
    // detail, while the plan rows below need a confirmed subscription.
    val notice = MobileAccess.notice(subscription)
    // Held with remember, so the comparison panel stays open across recompositions but starts
    // closed again when the screen re-enters composition.
    var comparing by remember { mutableStateOf(false) }
    Page("Mi plan", account?.workspace?.name.orEmpty()) {
        // The spinner shows only on the first load; during a later refresh the plan already
        // confirmed stays visible instead.
        if (state.loading && subscription == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        // The error sits above the plan card without hiding it, so the last confirmed plan and the
        // failure show together.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp)) }
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(notice.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = BillingInk)
                Text(notice.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (subscription != null) {
                    Spacer(Modifier.height(8.dp))
                    // A blank plan name falls back to the raw plan code.
                    InfoRow("Plan", subscription.planName.ifBlank { subscription.planCode })
                    InfoRow("Estado", subscription.status)
                    val limits = subscription.entitlements
                    // Seats added on top of the plan count toward the limit: maxUsers 3 with
                    // additionalSeats 2 shows 5.
                    InfoRow("Usuarios", (limits.maxUsers + subscription.additionalSeats).toString())
                    // A null limit is shown as "Sin límite"; storage has no such case and always
                    // prints a number of MB.
                    InfoRow("Sucursales", limits.maxBranches?.toString() ?: "Sin límite")
                    InfoRow("Bodegas", limits.maxWarehouses?.toString() ?: "Sin límite")
                    InfoRow("Documentos electrónicos al mes", limits.dteMonthly?.toString() ?: "Sin límite")
                    InfoRow("Almacenamiento", "${limits.storageMb} MB")
                    // The end-of-period row and the server message appear only when present, and a
                    // blank message is treated as absent.
                    subscription.periodEnd?.let { InfoRow("Fin del período", MobileAccess.displayDate(it)) }
                    subscription.message?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerLow, content = `ComposableSingletons$BillingScreenKt`.`lambda$-931820027`)
        Spacer(Modifier.height(12.dp))
        // Each press flips comparing, so the same button opens and closes the comparison panel
        // below.
        Button({ comparing = !comparing }, Modifier.fillMaxWidth(), content = `ComposableSingletons$BillingScreenKt`.`lambda$1989839612`)
        if (comparing) {
            Spacer(Modifier.height(12.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), border = BorderStroke(1.dp, BillingGold.copy(alpha = 0.4f)), content = `ComposableSingletons$BillingScreenKt`.`lambda$-1683369180`)
        }
        Spacer(Modifier.height(10.dp))
        // Disabled while state.loading, so a second refresh cannot be started while one is
        // running, even when no spinner is shown.
        OutlinedButton(onRefresh, Modifier.fillMaxWidth(), enabled = !state.loading, content = `ComposableSingletons$BillingScreenKt`.`lambda$1227660136`)
        Spacer(Modifier.height(24.dp))
    }
}

/** Shown in place of a screen the plan does not include: the feature, then the plan or a way back. */
@Composable
fun UpgradeFeatureCard(feature: MobileFeature, onPlan: () -> Unit, onBack: () -> Unit) {
    // MobileAccess.copy supplies the feature's title, detail and optional action label; a null
    // action falls back to "Ver plan" on the main button.
    val notice = MobileAccess.copy(feature)
    Page(notice.title, "Hazlo con Impulsa") {
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FloatingCrown(44)
                Text(notice.detail)
                Text("Esta función no está incluida en tu plan actual. Consulta las funciones disponibles en tu plan.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // onPlan and onBack are the only ways out of this card; it changes no state
                // itself.
                Button(onPlan, Modifier.fillMaxWidth()) { Text(notice.action ?: "Ver plan") }
                OutlinedButton(onBack, Modifier.fillMaxWidth()) { Text("Volver al inicio") }
            }
        }
    }
}
