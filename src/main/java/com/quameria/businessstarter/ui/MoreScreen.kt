/*
 * Builds the More page as four titled sections of tappable cards. Each entry is a Triple of label,
 * icon asset and destination, and tapping it hands the destination to onNavigate. The food flag
 * splices restaurant entries into fixed positions in every section. The billing subscription only
 * changes the plan label. administrator adds or removes nothing; it only decides whether the
 * footnote about sections enabled by the business administrator is shown. MoreSection draws the
 * lists and knows nothing about permissions.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.billing.BillingState
import com.quameria.businessstarter.data.AppSnapshot

/**
 * "Más": the hub for every destination the bottom bar does not hold. Restricted sections are still
 * listed; nav answers a collaborator with its "No disponible para tu usuario" dialog.
 */
@Composable
fun MoreScreen(snapshot: AppSnapshot, onNavigate: (AppDestination) -> Unit, billing: BillingState, food: Boolean, administrator: Boolean) {
    // The plan label prefers planName and falls back to planCode when the name is blank. With no
    // subscription, plan is null and the entry reads just Mi plan. For example, a blank name with
    // code PRO gives Mi plan · PRO.
    val plan = billing.subscription?.let { it.planName.ifBlank { it.planCode } }
    // The subtitle is the organization name when one is loaded, otherwise a generic line.
    Page("Más", snapshot.organization?.name ?: "Todo tu negocio en un lugar.") {
        // Cocina goes after the three fixed entries, so this section has three cards without food
        // and four with it.
        MoreSection("Ventas y clientes", listOf(
            Triple("Historial de ventas", SoftlyAsset.SALES, AppDestination.SALES_HISTORY),
            Triple("Cotizaciones", SoftlyAsset.POS, AppDestination.QUOTES),
            Triple("Clientes", SoftlyAsset.PROFILE, AppDestination.CUSTOMERS),
        ) + if (food) listOf(Triple("Cocina", SoftlyAsset.POS, AppDestination.FOOD_KITCHEN)) else emptyList(), onNavigate)
        // Food entries lead this section. With food, the order is Catálogo, Recetas, then the four
        // shared entries from Compras to Producción.
        MoreSection("Compras e inventario", (if (food) listOf(
            Triple("Catálogo", SoftlyAsset.EQUIPMENT513, AppDestination.FOOD_CATALOG),
            Triple("Recetas", SoftlyAsset.EXPIRY, AppDestination.FOOD_RECIPES),
        ) else emptyList()) + listOf(
            Triple("Compras", SoftlyAsset.SUPPLIERS, AppDestination.PURCHASES),
            Triple("Proveedores", SoftlyAsset.SUPPLIERS, AppDestination.SUPPLIERS),
            Triple("Retaseos", SoftlyAsset.ROTATION, AppDestination.RETASEOS),
            Triple("Producción", SoftlyAsset.EQUIPMENT513, AppDestination.PRODUCTION),
        ), onNavigate)
        // Caja appears only for food businesses, and it sits first, ahead of the five shared
        // finance entries.
        MoreSection("Finanzas", (if (food) listOf(Triple("Caja", SoftlyAsset.CASH, AppDestination.CASH)) else emptyList()) + listOf(
            Triple("Finanzas", SoftlyAsset.FINANCE, AppDestination.FINANCE),
            Triple("Gastos", SoftlyAsset.MONEY, AppDestination.EXPENSES),
            Triple("Análisis de flujo", SoftlyAsset.FINANCE, AppDestination.FLOW_ANALYSIS),
            Triple("Activos", SoftlyAsset.PROPERTY5132, AppDestination.ASSETS),
            Triple("Libro contable", SoftlyAsset.MONEY, AppDestination.LEDGER),
        ), onNavigate)
        // Perfil del restaurante goes between Notificaciones and Configuración, so Configuración
        // and Centro de ayuda stay last either way.
        MoreSection("Negocio", listOf(
            Triple("Equipo", SoftlyAsset.TEAM, AppDestination.TEAM),
            Triple("Sucursales", SoftlyAsset.TEAM, AppDestination.BRANCHES),
            Triple(plan?.let { "Mi plan · $it" } ?: "Mi plan", SoftlyAsset.CROWN, AppDestination.BILLING),
            Triple("Integraciones", SoftlyAsset.SETTINGS, AppDestination.INTEGRATIONS),
            Triple("Notificaciones", SoftlyAsset.HELP, AppDestination.NOTIFICATIONS),
        ) + (if (food) listOf(Triple("Perfil del restaurante", SoftlyAsset.SETTINGS, AppDestination.FOOD_PROFILE)) else emptyList()) + listOf(
            Triple("Configuración", SoftlyAsset.SETTINGS, AppDestination.SETTINGS),
            Triple("Centro de ayuda", SoftlyAsset.HELP, AppDestination.HELP),
        ), onNavigate)
        // Shown only to non-administrators. The listed entries are the same for both kinds of
        // user.
        if (!administrator) Text("Algunas secciones las habilita el administrador del negocio.", style = MaterialTheme.typography.labelSmall, color = So50Muted)
    }
}

/**
 * Draws the title, one card per entry in list order, then a small gap. An empty list would leave
 * only the title and the gap.
 */
@Composable
private fun MoreSection(title: String, entries: List<Triple<String, SoftlyAsset, AppDestination>>, onNavigate: (AppDestination) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = So50Ink, modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
    entries.forEach { (label, asset, destination) ->
        Card(
            onClick = { onNavigate(destination) },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(Color.White),
            border = BorderStroke(1.dp, So50Line),
        ) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null content description because the label beside it already
                // names the entry. The chevron at the end is treated the same way.
                SoftlyIcon(asset, null, Modifier.size(34.dp))
                Spacer(Modifier.width(12.dp))
                Text(label, Modifier.weight(1f), color = So50Ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Icon(Icons.Outlined.ChevronRight, null, tint = So50Muted)
            }
        }
    }
    Spacer(Modifier.height(4.dp))
}
