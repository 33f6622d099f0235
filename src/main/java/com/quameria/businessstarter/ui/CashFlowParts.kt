/*
 * Draws the cash and treasury pieces from the server's JSON rows: box lines, balance cards,
 * movement rows and their detail dialog, closures, banks, petty funds and pending replenishments.
 * Nothing here changes data. Clicks go back through onOpen, onVault, onBanks, onPlan, onHistory or
 * onCommand, the last with a command name such as "finance.bank.save" and the row it concerns.
 * Each action button is gated by context.can for that action, and the gateway settings by
 * context.cap("fees"). A movement typed "OUT" is an exit and any other type counts as an entry, a
 * rule signedCents, CashComposition and the detail dialog all follow.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import org.json.JSONObject

// The parts CashFlowScreen draws: boxes, balances, movements, closures and treasury cards.

private val CashIn = Color(0xFF119466)

/** The signed amount of a movement: entries positive, exits negative. */
private fun signedCents(movement: JSONObject): Long =
    if (movement.optString("type") == "OUT") -movement.optLong("amountCents") else movement.optLong("amountCents")

/**
 * Looks the box up by id among the context's "boxes" rows: a found box with a name gives that
 * name; a missing box or a blank name gives the id itself, and a blank id gives "Caja".
 */
private fun boxName(context: JSONObject, id: String): String =
    context.rows("boxes").firstOrNull { it.optString("id") == id }?.optString("name")?.ifBlank { null } ?: id.ifBlank { "Caja" }

/**
 * The whole row opens the box; a missing turnOpen reads as false and shows "Turno cerrado".
 */
@Composable
fun CashPosLine(box: JSONObject, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        SoftlyIcon(SoftlyAsset.POS, null, Modifier.size(36.dp))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(box.optString("name"), fontWeight = FontWeight.SemiBold, color = So50Ink)
            Text(if (box.optBoolean("turnOpen")) "Turno abierto" else "Turno cerrado", color = So50Muted, style = MaterialTheme.typography.labelSmall)
        }
        Text(box.amount("cashBalanceCents"), fontWeight = FontWeight.Bold, color = So50Ink)
        Icon(Icons.Outlined.ChevronRight, null, tint = So50Muted)
    }
}

/**
 * The amount arrives already formatted by the caller and is shown between the title and the
 * detail, beside a 64 dp icon.
 */
@Composable
fun CashHero(title: String, amount: String, detail: String, asset: SoftlyAsset) {
    So50Panel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = So50Muted, style = MaterialTheme.typography.labelLarge)
                Text(amount, color = So50Ink, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text(detail, color = So50Muted, style = MaterialTheme.typography.bodySmall)
            }
            SoftlyIcon(asset, null, Modifier.size(64.dp))
        }
    }
}

/** What made the vault's balance: entries and exits among the movements shown. */
@Composable
fun CashComposition(cashCents: Long, movements: List<JSONObject>) {
    // Any type other than "OUT", a missing one included, counts as an entry; both sums are
    // positive amounts.
    val entries = movements.filter { it.optString("type") != "OUT" }.sumOf { it.optLong("amountCents") }
    val exits = movements.filter { it.optString("type") == "OUT" }.sumOf { it.optLong("amountCents") }
    So50Panel(Modifier.fillMaxWidth()) {
        So50Section("Composición del efectivo", "Entradas y salidas del período.")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            So50MoneyMetric("Entradas", entries, CashIn, Modifier.weight(1f))
            So50MoneyMetric("Salidas", exits, So50Wine, Modifier.weight(1f))
            // The balance is the cashCents passed in, not entries minus exits, so it need not
            // match the two figures beside it: entries 5000 and exits 2000 can sit next to a
            // balance of 10000.
            So50MoneyMetric("Saldo", cashCents, So50Ink, Modifier.weight(1f))
        }
    }
}

@Composable
fun CashClosureRow(closure: JSONObject) {
    // Zero shows "Cuadrado"; a positive difference gets "+" before money's text, and a negative
    // one is drawn in the error color with no sign added here.
    val difference = closure.optLong("differenceCents")
    So50Panel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // boxId stands in when boxName is absent.
                Text("Cierre · ${closure.optString("boxName", closure.optString("boxId"))}", fontWeight = FontWeight.SemiBold, color = So50Ink)
                Text("${shortDate(closure.optString("date"))} · Contado ${closure.amount("countedCents")}", color = So50Muted, style = MaterialTheme.typography.labelSmall)
            }
            Text(if (difference == 0L) "Cuadrado" else (if (difference > 0) "+" else "") + money(difference),
                color = if (difference < 0) MaterialTheme.colorScheme.error else So50Ink, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun FinanceMovementRow(movement: JSONObject, context: JSONObject, onOpen: (JSONObject) -> Unit) {
    // Exits come out negative, and the icon, the "+ " prefix and the CashIn color follow the sign:
    // an OUT of 1500 gives -1500 with the suppliers icon, and zero gets no prefix and the ink
    // color.
    val cents = signedCents(movement)
    Row(Modifier.fillMaxWidth().clickable { onOpen(movement) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        SoftlyIcon(if (cents < 0) SoftlyAsset.SUPPLIERS else SoftlyAsset.CASH, null, Modifier.size(34.dp))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            // Without a description the title falls back to the category name.
            Text(movement.optString("description").ifBlank { movement.optString("categoryName") }, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, color = So50Ink)
            Text("${movement.optString("categoryName")} · ${boxName(context, movement.optString("boxId"))} · ${shortDate(movement.optString("date"))}",
                color = So50Muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text((if (cents > 0) "+ " else "") + money(cents), color = if (cents > 0) CashIn else So50Ink, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CashMovement(movement: JSONObject, context: JSONObject, onOpen: () -> Unit) = FinanceMovementRow(movement, context) { onOpen() }

@Composable
fun CashMovementDetail(movement: JSONObject, context: JSONObject, onDismiss: () -> Unit) {
    // The dialog shows the raw positive amount; only the title tells whether money came in or went
    // out.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Cerrar") } },
        title = { Text(if (movement.optString("type") == "OUT") "Salida de dinero" else "Entrada de dinero") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                InfoRow("Monto", money(movement.optLong("amountCents")))
                InfoRow("Caja", boxName(context, movement.optString("boxId")))
                // Falls back to the category field when there is no category name.
                InfoRow("Motivo", movement.optString("categoryName").ifBlank { movement.optString("category") })
                InfoRow("Descripción", movement.optString("description").ifBlank { "Sin descripción" })
                InfoRow("Fecha", shortDate(movement.optString("date")))
            }
        },
    )
}

/** Vault and banks at a glance; each opens its own view. */
@Composable
fun TreasuryGeneralCard(treasury: JSONObject, onVault: () -> Unit, onBanks: () -> Unit) {
    So50Panel(Modifier.fillMaxWidth()) {
        So50Section("Tesorería", "Efectivo guardado y dinero en bancos.")
        // The vault and bank halves are separate click targets, so each opens its own view.
        Row(Modifier.fillMaxWidth().clickable(onClick = onVault), verticalAlignment = Alignment.CenterVertically) {
            So50MoneyMetric("Efectivo en bóveda", treasury.optLong("vaultCents"), So50Ink, Modifier.weight(1f))
            Icon(Icons.Outlined.ChevronRight, null, tint = So50Muted)
        }
        HorizontalDivider(color = So50Line)
        Row(Modifier.fillMaxWidth().clickable(onClick = onBanks), verticalAlignment = Alignment.CenterVertically) {
            // Sums balanceCents over all "banks" rows; an empty or missing list gives 0.
            So50MoneyMetric("Mis bancos", treasury.rows("banks").sumOf { it.optLong("balanceCents") }, So50Ink, Modifier.weight(1f))
            Icon(Icons.Outlined.ChevronRight, null, tint = So50Muted)
        }
    }
}

@Composable
fun TreasuryBanks(
    state: FinanceState,
    controller: FinanceController,
    onCommand: (String, JSONObject?) -> Unit,
    onPlan: () -> Unit,
    onHistory: () -> Unit,
) {
    // Draws nothing until the finance context has loaded.
    val context = state.context ?: return
    // A missing treasury object gives an empty list, so the no-accounts message shows.
    val banks = context.optJSONObject("treasury")?.rows("banks").orEmpty()
    var gateways by remember { mutableStateOf(false) }
    So50Panel(Modifier.fillMaxWidth()) {
        So50Section("Cuentas bancarias", "Saldos de tus bancos y billeteras.")
        if (banks.isEmpty()) Text("Aún no registras cuentas bancarias.", color = So50Muted)
        // Rows are clickable only with "treasuryConfigure", and a click sends "finance.bank.save"
        // with that bank; the add button sends the same command with null.
        banks.forEach { bank ->
            Row(Modifier.fillMaxWidth().clickable(enabled = context.can("treasuryConfigure")) { onCommand("finance.bank.save", bank) },
                verticalAlignment = Alignment.CenterVertically) {
                Text(bank.optString("name"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(bank.amount("balanceCents"), fontWeight = FontWeight.Bold)
            }
        }
        if (context.can("treasuryConfigure")) TextButton({ onCommand("finance.bank.save", null) }) { Text("Agregar banco") }
        TextButton(onHistory) { Text("Ver movimientos") }
        // Gateways and their fees are a paid function; without it the plan offer opens.
        OutlinedButton({ if (context.cap("fees")) gateways = true else onPlan() }, Modifier.fillMaxWidth()) { Text("Pasarelas y comisiones") }
    }
    // The gateway dialog is drawn outside the panel, and its dismiss callback turns the flag back
    // off.
    if (gateways) GatewaySettings(state, controller) { gateways = false }
}

@Composable
fun TreasuryPettyCard(fund: JSONObject, context: JSONObject, onCommand: (String, JSONObject?) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(fund.optString("name"), fontWeight = FontWeight.SemiBold, color = So50Ink)
                Text("Fondo de ${fund.amount("amountCents")}", color = So50Muted, style = MaterialTheme.typography.labelSmall)
            }
            Text(fund.amount("balanceCents"), fontWeight = FontWeight.Bold, color = So50Ink)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each action has its own permission, so a user may see any subset of the three
            // buttons, or none.
            if (context.can("pettyExpense")) TextButton({ onCommand("finance.petty.expense", fund) }) { Text("Gasto") }
            if (context.can("movement")) TextButton({ onCommand("finance.petty.replenish", fund) }) { Text("Reponer") }
            if (context.can("treasuryConfigure")) TextButton({ onCommand("finance.petty.liquidate", fund) }) { Text("Liquidar") }
        }
    }
}

@Composable
fun TreasuryReplenishmentCard(replenishment: JSONObject, context: JSONObject, onCommand: (String, JSONObject?) -> Unit) {
    So50Panel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Reposición pendiente · ${replenishment.optString("fundName")}", fontWeight = FontWeight.SemiBold, color = So50Ink)
                // Compares the amount received so far with the amount of the replenishment.
                Text("Recibido ${replenishment.amount("receivedCents")} de ${replenishment.amount("amountCents")}", color = So50Muted, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.width(6.dp))
            // Receiving needs the "movement" permission and sends the replenishment row itself.
            if (context.can("movement")) TextButton({ onCommand("finance.petty.receive", replenishment) }) { Text("Recibir") }
        }
    }
}
