package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.billing.BillingState
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.billing.MobileFeature

/** Which outside connections the confirmed plan includes; the ERP also shows whether it is linked. */
@Composable
fun IntegrationsScreen(state: BillingState) {
    val subscription = state.subscription
    Page("Integraciones", "Conexiones incluidas en tu plan") {
        if (subscription == null) EmptyState("Consultando tu plan", state.error ?: "Necesitamos confirmar el plan del negocio para mostrar sus conexiones.")
        else {
            listOf(MobileFeature.DTE, MobileFeature.ERP).forEach { feature ->
                SectionTitle(feature.title, feature.description)
                InfoRow("Estado", when {
                    feature == MobileFeature.ERP && MobileAccess.erpLinked(subscription) -> "Conectado"
                    MobileAccess.allows(subscription, feature) -> "Incluido en tu plan"
                    else -> "No incluido en tu plan"
                })
                HorizontalDivider()
            }
            subscription.erpConnection?.let { InfoRow("Conexión ERP", it.status) }
        }
        Spacer(Modifier.height(24.dp))
    }
}
