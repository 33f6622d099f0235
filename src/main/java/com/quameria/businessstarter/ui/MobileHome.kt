/*
 * Builds the home screen from the `context` JSON inside a `FinanceState`. The page shows finance
 * status, the weekly section, three navigation tiles, up to three recent movements, inventory
 * alerts and an optional profile-setup button. `MobileHome` keeps one local `inventory` flag, and
 * every alert card and inventory button sets it. While the flag is true and a context exists,
 * `InventoryAssistantSheet` is drawn after the page, and its dismiss callback clears the flag. A
 * null context stands for data not yet loaded. Where the `inventoryRules` capability is missing,
 * both the home panel and the sheet show `ImpulsaCard`, which calls `onPlan`.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import org.json.JSONObject

/**
 * These two colors are public, so code outside this file can reference them, while `Gold` stays
 * private to this file.
 */
val HomeInk = Color(0xFF20242E)
val HomeBlue = Color(0xFF800020)
private val Gold = Color(0xFFFFE4A2)

/**
 * The whole card is one clickable target. The "Activar Impulsa" surface has no handler of its own,
 * so a tap anywhere on the card, including that label, calls the same `onClick`.
 */
@Composable
fun ImpulsaCard(title: String, detail: String, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF671A38)),
    ) {
        // The gradient box paints across the full card width over the card's container color, and
        // its height follows the content column.
        Box(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Color(0xFF802344), Color(0xFF451629), Color(0xFF201D26))))) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `weight(1f)` lets the label take the leftover width, which pushes the crown
                    // icon to the row's end.
                    Text("IMPULSA", color = Gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                    SoftlyIcon(SoftlyAsset.CROWN, null, Modifier.size(32.dp))
                }
                Text(title, color = Gold, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(detail, color = Color(0xFFFFEBC6), style = MaterialTheme.typography.bodyMedium)
                Surface(color = Color(0xFF18151D), shape = RoundedCornerShape(12.dp), contentColor = Gold) {
                    Text("Activar Impulsa", Modifier.padding(horizontal = 16.dp, vertical = 12.dp), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Shared white, bordered panel for the home sections. Its content runs in `ColumnScope`, so
 * callers can use column modifiers, and the panel spaces the children 10dp apart.
 */
@Composable
private fun HomePanel(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(Color.White),
        border = BorderStroke(1.dp, So50Line),
    ) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }
}

/**
 * `needsSetup` defaults to false, which hides the profile button, and `onPlan` defaults to a no-op
 * for callers without an upgrade flow.
 */
@Composable
fun MobileHome(
    state: FinanceState,
    controller: FinanceController,
    onNavigate: (AppDestination) -> Unit,
    needsSetup: Boolean = false,
    onPlan: () -> Unit = {},
) {
    // Plain `remember`, so the open state survives recomposition but is not saved like
    // `rememberSaveable` state would be. True requests the inventory sheet.
    var inventory by remember { mutableStateOf(false) }
    val context = state.context
    Page(
        "Inicio",
        "Ventas y gastos de la semana, actividad del negocio y alertas de tu inventario.",
    ) {
        FinanceStatus(state, controller)

        HomeWeeklySection(state, controller)
        Spacer(Modifier.height(14.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each triple is label, icon and destination. `weight(1f)` on every card splits the
            // row into three equal widths, whatever the label length.
            listOf(
                Triple("Finanzas", SoftlyAsset.FINANCE, AppDestination.FINANCE),
                Triple("Flujo de caja", SoftlyAsset.CASH, AppDestination.CASH),
                Triple("Ventas", SoftlyAsset.SALES, AppDestination.SALES_HISTORY),
            ).forEach { (label, asset, destination) ->
                Card(
                    onClick = { onNavigate(destination) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(Color.White),
                    border = BorderStroke(1.dp, So50Line),
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SoftlyIcon(asset, null, Modifier.size(48.dp))
                        Spacer(Modifier.height(7.dp))
                        Text(
                            label,
                            color = HomeInk,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        HomePanel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Actividad reciente",
                    color = HomeInk,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton({ onNavigate(AppDestination.CASH) }) { Text("Ver todo") }
            }
            // Takes at most the first three movements. A null context, or rows that resolve to
            // null, gives an empty list instead of failing.
            val moves = context?.rows("recentMovements")?.take(3).orEmpty()
            // Two empty cases differ: a null context shows a "querying" message, while a loaded
            // context with no movements shows the first-operations placeholder.
            if (moves.isEmpty()) Text(if (context == null) "Consultando tu actividad…" else "Tus primeras operaciones aparecerán aquí.", style = MaterialTheme.typography.bodyMedium)
            moves.forEachIndexed { index, movement ->
                val cents = movement.optLong("amountCents")
                val category = movement.optString("category")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon cases are checked in order: FEES gets the percent icon, then
                    // TRANSFER gets rotation, then negative cents get suppliers, and everything
                    // else gets POS. For example, a TRANSFER of -500 shows rotation, because the
                    // category test comes before the sign test.
                    if (category == "FEES") Icon(Icons.Outlined.Percent, null, Modifier.size(38.dp).background(So50Rose, RoundedCornerShape(11.dp)).padding(10.dp), tint = So50Wine)
                    else SoftlyIcon(
                        when {
                            category == "TRANSFER" -> SoftlyAsset.ROTATION
                            cents < 0 -> SoftlyAsset.SUPPLIERS
                            else -> SoftlyAsset.POS
                        },
                        null,
                        Modifier.size(38.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // Transfers are titled by `transferPurpose`, with "Traslado interno" when
                        // that key is absent. All other movements go through `cashMovementTitle`.
                        Text(
                            if (category == "TRANSFER") movement.optString("transferPurpose", "Traslado interno") else cashMovementTitle(movement),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Transfers show "from → to · date", and each missing end defaults to
                        // "Caja". Other movements show only the date.
                        Text(
                            if (category == "TRANSFER") "${movement.optString("transferFrom", "Caja")} → ${movement.optString("transferTo", "Caja")} · ${dateLabel(movement.optLong("createdAt"))}" else dateLabel(movement.optLong("createdAt")),
                            color = So50Muted,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Only strictly positive amounts get the "+ " prefix. The color checks
                    // transfer first, then positive, so a positive transfer is purple, not green,
                    // and a zero amount uses ink with no prefix.
                    Text(
                        (if (cents > 0) "+ " else "") + money(cents),
                        color = when { category == "TRANSFER" -> Color(0xFF7757A8); cents > 0 -> Color(0xFF119466); else -> HomeInk },
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Dividers are drawn only between rows, never after the last one.
                if (index < moves.lastIndex) HorizontalDivider(color = So50Line)
            }
        }

        Spacer(Modifier.height(14.dp))
        // The whole alerts panel is left out, not replaced by a placeholder, unless
        // `inventoryAlerts` exists and its `available` flag is true.
        val alerts = context?.optJSONObject("inventoryAlerts")
        if (alerts != null && alerts.optBoolean("available")) {
            HomePanel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Alertas de inventario críticas", color = HomeInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton({ inventory = true }) { Text("Inventario") }
                }
                val expiry = alerts.rows("expiry")
                val stagnant = alerts.rows("stagnant")
                // Headline and detail switch on whether the expiry list is empty. The count comes
                // from `expiryProductCount`, not the list size. When the list is empty, the detail
                // shows `config.expiryDays`, or 7 when that key is missing.
                RiskCard(SoftlyAsset.EXPIRY, if (expiry.isEmpty()) "Sin vencimientos próximos" else "${alerts.optInt("expiryProductCount")} productos requieren atención", if (expiry.isEmpty()) "En los próximos ${alerts.optJSONObject("config")?.optInt("expiryDays", 7)} días" else "Revisa sus fechas y cantidades", Color(0xFFFFEEEC)) { inventory = true }
                // Same pattern for rotation: a non-empty list shows the formatted
                // `stagnantValueCents` and `stagnantProductCount`. An empty list shows
                // `config.stagnantDays`, defaulting to 45.
                RiskCard(SoftlyAsset.ROTATION, if (stagnant.isEmpty()) "Sin alertas de rotación" else "${amount(alerts, "stagnantValueCents")} en mercancía sin rotar", if (stagnant.isEmpty()) "Alertas a ${alerts.optJSONObject("config")?.optInt("stagnantDays", 45)} días sin venta" else "${alerts.optInt("stagnantProductCount")} productos necesitan una estrategia", Color(0xFFF0EDFF)) { inventory = true }
                if (alerts.optInt("undatedItems") > 0) Text("Hay existencias sin fecha de caducidad registrada.", style = MaterialTheme.typography.labelSmall)
                // Without the `inventoryRules` capability, the panel offers Impulsa through
                // `onPlan`. With it, the button only opens the inventory sheet.
                if (!context.cap("inventoryRules")) ImpulsaCard("Convierte las alertas en acciones", "Crea reglas de liquidación y protege tu margen con precios sugeridos por reposición.", onPlan)
                else TextButton({ inventory = true }) { Text("Proponer acciones con Impulsa") }
            }
        }

        // The profile-setup button appears only when the caller passes `needsSetup`.
        if (needsSetup) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton({ onNavigate(AppDestination.FOOD_PROFILE) }, Modifier.fillMaxWidth()) { Text("Completar perfil") }
        }
        Spacer(Modifier.height(16.dp))
    }
    // The sheet is emitted after `Page`, not inside it. The flag alone is not enough: if
    // `inventory` is true while context is null, nothing shows until a context arrives.
    if (inventory && context != null) InventoryAssistantSheet(state, controller, { inventory = false }, onPlan)
}

/**
 * The whole card is clickable, with the icon on the left and the title stacked over the detail.
 * The background color comes from the caller, so each alert type keeps its own tint.
 */
@Composable private fun RiskCard(asset: SoftlyAsset, title: String, detail: String, color: Color, onClick: () -> Unit) {
    Card(onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(color)) {
        Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
            SoftlyIcon(asset, null, Modifier.size(42.dp))
            Spacer(Modifier.width(12.dp))
            Column { Text(title, color = HomeInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium); Text(detail, color = Color(0xFF65718A), style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** A cash movement's line title: its description, else its reason, else whether money came in or went out. */
fun cashMovementTitle(movement: JSONObject): String =
    movement.optString("description").ifBlank { movement.optString("categoryName") }
        .ifBlank { if (movement.optLong("amountCents") < 0) "Salida de dinero" else "Entrada de dinero" }

/**
 * The inventory alerts in full: products near expiry and stock without rotation. Without the
 * inventoryRules capability it offers Impulsa (onPlan).
 */
@Composable
fun InventoryAssistantSheet(state: FinanceState, controller: FinanceController, onDismiss: () -> Unit, onPlan: () -> Unit) {
    // `alerts` may be null. The rows below then fall back to empty lists, so both sections still
    // render with their empty message.
    val alerts = state.context?.optJSONObject("inventoryAlerts")
    VSheet("Alertas de inventario", onDismiss) {
        // The two sections are always listed in the same order, expiry first, then rows without
        // rotation, each with its own heading.
        listOf("Por vencer" to alerts?.rows("expiry").orEmpty(), "Sin rotación" to alerts?.rows("stagnant").orEmpty()).forEach { (title, rows) ->
            Text(title, color = HomeInk, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            if (rows.isEmpty()) Text("Sin productos en esta alerta.", color = So50Muted, style = MaterialTheme.typography.bodySmall)
            // A row with `valueCents` shows that amount formatted. Otherwise it shows the
            // `quantity` field as a string, which is empty when that key is also absent.
            rows.forEach { row -> InfoRow(row.optString("name"), if (row.has("valueCents")) amount(row, "valueCents") else row.optString("quantity")) }
        }
        // The Impulsa offer repeats inside the sheet when the capability is missing. With the
        // capability, the sheet adds nothing after the lists.
        if (!cap(state.context, "inventoryRules")) ImpulsaCard("Convierte las alertas en acciones", "Crea reglas de liquidación y protege tu margen con precios sugeridos por reposición.", onPlan)
    }
}
