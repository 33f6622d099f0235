/*
 * Renders a cash-flow screen from the JSON context held in FinanceState, in one of three modes
 * chosen by selectedBox. Null shows the overview of treasury, points of sale, petty funds, pending
 * replenishments, branch transfers and goals; "DIGITAL" shows the banks; any other id shows that
 * box's detail. Buttons never call the controller directly: they set local state such as command,
 * treasuryCommand, detail or allMoves, and the dialogs and sheets composed after the list read
 * that state and clear it on dismiss. A bottom footer is measured so the list's padding tracks its
 * height. Two top-level predicates compare row counts in the JSON against limits read from it.
 */
package com.quameria.businessstarter.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.onSizeChanged
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import org.json.JSONObject

/**
 * Returns true only when premium and treasuryConfigure both pass and fewer POS boxes are active
 * than the limit. Example: posLimit 3 with two configured POS boxes gives 2 < 3, so true; with
 * three it is false.
 */
fun cash50MayManageAdditionalPos(context: JSONObject): Boolean {
    // If capabilities is missing, or has no posLimit, the limit falls back to 1.
    val limit = context.optJSONObject("capabilities")?.optInt("posLimit", 1) ?: 1
    // Counted boxes are those whose id starts with "POS"; a box with no configured flag counts as
    // configured.
    val active = context.rows("boxes").count {
        it.optString("id").startsWith("POS") && it.optBoolean("configured", true)
    }
    return context.cap("premium") && context.can("treasuryConfigure") && active < limit
}

/**
 * Without treasuryConfigure no fund may be created, whatever the limit.
 */
fun cash50MayCreateFund(context: JSONObject, treasury: JSONObject): Boolean {
    if (!context.can("treasuryConfigure")) return false
    // JSONObject.isNull is true for an absent key as well as an explicit null, so either case
    // means no limit. The default of 1 applies only when the value is present but not numeric.
    // Example: limit 2 with one fund gives true; with two funds it gives false.
    val limit = if (treasury.isNull("pettyFundLimit")) Int.MAX_VALUE else treasury.optInt("pettyFundLimit", 1)
    return treasury.rows("pettyFunds").size < limit
}

@Composable
fun CashFlowScreen(
    state: FinanceState,
    controller: FinanceController,
    onPlan: () -> Unit,
    onAnalysis: () -> Unit,
    onManagePos: () -> Unit = onPlan,
) {
    // The selection is saveable, so the chosen account survives rotation and process recreation.
    // The two sentinel values "DIGITAL" and "GENERAL" sit beside real box ids.
    var selectedBox by rememberSaveable { mutableStateOf<String?>(null) }
    var command by remember { mutableStateOf<String?>(null) }
    var branchSend by remember { mutableStateOf(false) }
    var registerMenu by rememberSaveable { mutableStateOf(false) }
    var upgrade by remember { mutableStateOf<String?>(null) }
    var editGoal by remember { mutableStateOf<JSONObject?>(null) }
    var showGoals by rememberSaveable { mutableStateOf(false) }
    // Holds a command kind plus the account, fund or replenishment it targets. The second value is
    // null when creating a new petty fund.
    var treasuryCommand by remember { mutableStateOf<Pair<String, JSONObject?>?>(null) }
    // Keyed on selectedBox, so the history sheet flag resets to false whenever the user switches
    // account.
    var allMoves by rememberSaveable(selectedBox) { mutableStateOf(false) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    // 88.dp is only the starting guess; it is replaced once the footer reports its measured size.
    var footerHeight by remember { mutableStateOf(88.dp) }
    val density = LocalDensity.current

    // Runs once when the screen enters composition and forces the period to THIS_MONTH if another
    // period was active. Other lists on this screen therefore read current-month data.
    LaunchedEffect(Unit) { if (state.period != "THIS_MONTH") controller.selectPeriod("THIS_MONTH") }
    val context = state.context
    val treasury = context?.optJSONObject("treasury")
    val digital = selectedBox == "DIGITAL"
    val vault = selectedBox == "GENERAL"
    // In the vault case this finds the box whose id is "GENERAL". If no row matches, box is null
    // and the detail branch below renders nothing.
    val box = context?.rows("boxes")?.firstOrNull { it.optString("id") == selectedBox }
    // Arguments are title, subtitle and a back action. The back action is passed only while an
    // account is selected, so the overview has no back arrow.
    HeaderContent(
        when {
            digital -> "Mis bancos"
            vault -> "Efectivo en bóveda"
            box != null -> box.optString("name") ?: "Flujo de caja"
            else -> "Flujo de caja"
        },
        if (selectedBox == null) "Tu dinero, dónde está y cómo se mueve."
        else "Saldo, movimientos y operaciones de esta cuenta.",
        if (selectedBox != null) ({ selectedBox = null }) else null,
    )
    // System back clears the selection only while one exists; on the overview, back falls through
    // to the enclosing navigation.
    BackHandler(selectedBox != null) { selectedBox = null }
    // With no selection every movement is kept. Otherwise only rows whose boxId equals the
    // selected id remain, and these feed both the recent list and CashComposition.
    val movements = context?.rows("movements").orEmpty().filter {
        selectedBox == null || it.optString("boxId") == selectedBox
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Bottom padding follows the measured footer so the last rows stay visible.
        LazyColumn(
            Modifier.fillMaxSize().padding(bottom = footerHeight).testTag("cash.flow.list"),
            contentPadding = PaddingValues(start = 17.dp, top = 13.dp, end = 17.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            item {
                FinanceStatus(state, controller)
                val scope = LocalBranchReportScope.current.context
                // The branch note appears only outside bank and vault modes. It also needs an
                // owner viewing a single-branch scope (not "ALL") while more than one branch is
                // active.
                if (!digital && !vault && scope?.owner == true && scope.reportScope != "ALL" &&
                    scope.branches.count { it.active } > 1
                ) {
                    Text(
                        "Viendo cajas de la sucursal elegida. Los bancos compartidos se muestran a nivel de negocio.",
                        color = So50Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Until a context exists the list holds only the status item, and the footer and
            // dialogs below are skipped too.
            if (context != null) {
                val caps = context.optJSONObject("capabilities") ?: JSONObject()
                // Three-way split: bank mode, overview (no selection), or the detail of the
                // selected box.
                if (digital) {
                    item {
                        // The banks' commands reuse treasuryCommand, and their "see all" action
                        // opens the same history sheet as the overview.
                        TreasuryBanks(
                            state, controller,
                            { kind, account -> treasuryCommand = kind to account },
                            onPlan,
                            { allMoves = true },
                        )
                    }
                } else if (selectedBox == null) {
                    treasury?.let {
                        item {
                            TreasuryGeneralCard(
                                it,
                                { selectedBox = "GENERAL" },
                                { selectedBox = "DIGITAL" },
                            )
                        }
                    }
                    // Points of sale listed here exclude the GENERAL vault, locked boxes and boxes
                    // explicitly marked unconfigured.
                    val pos = context.rows("boxes").filter {
                        it.optString("id") != "GENERAL" && !it.optBoolean("locked") &&
                                it.optBoolean("configured", true)
                    }
                    val canManagePos = context.can("treasuryConfigure")
                    // Sending to another branch needs movement rights, the anyTransfer capability
                    // and at least one entry in transferBranches. A missing array counts as zero.
                    val canSend = context.can("movement") && context.cap("anyTransfer") &&
                            (context.optJSONArray("transferBranches")?.length() ?: 0) > 0
                    // The panel is omitted entirely when there is nothing to list and no action to
                    // offer.
                    if (pos.isNotEmpty() || canManagePos || canSend) {
                        item {
                            So50Panel {
                                So50Section("Puntos de venta")
                                pos.forEachIndexed { index, box ->
                                    if (index > 0) HorizontalDivider(color = So50Line)
                                    CashPosLine(box) { selectedBox = box.optString("id") }
                                }
                                // Separates the POS rows from the action buttons only when at
                                // least one action follows.
                                if (canManagePos || canSend) HorizontalDivider(color = So50Line)
                                if (canManagePos) TextButton(onManagePos) { Text("Administrar puntos") }
                                if (canSend) TextButton({ branchSend = true }) { Text("Enviar a sucursal") }
                            }
                        }
                    }
                    treasury?.let { fund ->
                        val funds = fund.rows("pettyFunds")
                        val canCreate = cash50MayCreateFund(context, fund)
                        // The petty-fund panel is shown when funds exist or one may be created.
                        // Its create button text switches between first fund and additional fund.
                        if (funds.isNotEmpty() || canCreate) {
                            item {
                                So50Panel {
                                    So50Section("Caja chica", "Fondos para gastos menores e imprevistos.")
                                    funds.forEachIndexed { index, pettyFund ->
                                        if (index > 0) HorizontalDivider(color = So50Line)
                                        TreasuryPettyCard(pettyFund, context) { kind, account ->
                                            treasuryCommand = kind to account
                                        }
                                    }
                                    if (canCreate) {
                                        if (funds.isNotEmpty()) HorizontalDivider(color = So50Line)
                                        // A null account in the pair signals creation rather than
                                        // an operation on an existing fund.
                                        TextButton({ treasuryCommand = "finance.petty.create" to null }) {
                                            Icon(Icons.Outlined.Add, null, Modifier.size(18.dp))
                                            Spacer(Modifier.width(6.dp))
                                            Text(if (funds.isEmpty()) "Crear fondo" else "Agregar fondo")
                                        }
                                    }
                                }
                            }
                        }
                        // A replenishment stays pending while less has been received than
                        // requested. Example: amount 5000, received 2000 shows; received 5000
                        // hides it.
                        val pending = fund.rows("pendingReplenishments").filter {
                            it.optLong("receivedCents") < it.optLong("amountCents")
                        }
                        // Each pending replenishment is its own list item, outside the petty-fund
                        // panel.
                        items(pending.size) { index ->
                            TreasuryReplenishmentCard(pending[index], context) { kind, replenishment ->
                                treasuryCommand = kind to replenishment
                            }
                        }
                    }
                    if (context.can("movement")) {
                        item {
                            BranchCashTransferPending(
                                state,
                                controller,
                                context,
                                context.optJSONObject("scope")?.optString("operationalBranchId") ?: "",
                            )
                        }
                    }
                    item {
                        So50Panel {
                            So50Section("Análisis y metas")
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(9.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The analysis button calls onAnalysis directly; the goals button
                                // only toggles the saveable inline list.
                                OutlinedButton(onAnalysis, Modifier.weight(1f)) { Text("Ver análisis") }
                                OutlinedButton({ showGoals = !showGoals }, Modifier.weight(1f)) {
                                    Icon(Icons.Outlined.Savings, null, Modifier.size(17.dp))
                                    Spacer(Modifier.width(5.dp))
                                    Text("Metas")
                                    Icon(
                                        if (showGoals) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                                        null,
                                        Modifier.size(16.dp),
                                    )
                                }
                            }
                            if (showGoals) {
                                val goals = context.rows("goals")
                                // Goals can be created while the count is below activeGoalLimit,
                                // which defaults to 1. Example: limit 3 with 3 goals hides the
                                // button.
                                val canCreateGoal = context.can("movement") &&
                                    goals.size < caps.optInt("activeGoalLimit", 1)
                                if (canCreateGoal) {
                                    // editGoal is cleared so the dialog opens empty for a new
                                    // goal. The edit button below sets the goal instead, and both
                                    // use the same command kind.
                                    TextButton({ editGoal = null; command = "finance.goal.save" }) {
                                        Icon(Icons.Outlined.Add, null, Modifier.size(18.dp))
                                        Spacer(Modifier.width(6.dp)); Text("Crear meta")
                                    }
                                }
                                // The placeholder appears only when there is neither a goal to
                                // show nor a button to create one.
                                if (goals.isEmpty() && !canCreateGoal) {
                                    Text(
                                        "No tienes metas disponibles.",
                                        color = So50Muted,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                goals.forEach { goal ->
                                    HorizontalDivider(color = So50Line)
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Text(goal.optString("name"), fontWeight = FontWeight.SemiBold)
                                            Text(
                                                "${goal.amount("progressCents")} de ${goal.amount("targetCents")}",
                                                color = So50Muted,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                        if (context.can("movement")) {
                                            IconButton({ editGoal = goal; command = "finance.goal.save" }) {
                                                Icon(Icons.Outlined.Edit, "Editar")
                                            }
                                        }
                                    }
                                    // Progress is the progress/target ratio clamped to 0..1.
                                    // Example: 2500 of 10000 gives 0.25; going over target shows
                                    // full. A zero or missing target shows 0 instead of dividing
                                    // by zero.
                                    LinearProgressIndicator(
                                        { if (goal.optLong("targetCents") > 0) {
                                            (goal.optDouble("progressCents") / goal.optDouble("targetCents"))
                                                .toFloat().coerceIn(0f, 1f)
                                        } else 0f },
                                        Modifier.fillMaxWidth(),
                                        color = So50Wine,
                                    )
                                }
                            }
                        }
                    }
                } else box?.let { box ->
                    item {
                        // The vault uses the money asset; every other box uses the POS asset and
                        // shows its shift state as the caption.
                        val asset = if (vault) SoftlyAsset.MONEY else SoftlyAsset.POS
                        CashHero(
                            if (vault) "Efectivo en bóveda" else box.optString("name"),
                            box.amount("cashBalanceCents"),
                            if (vault) "Saldo actual de Caja General"
                            else if (box.optBoolean("turnOpen")) "Turno abierto" else "Turno cerrado",
                            asset,
                        )
                    }
                    // The cash composition breakdown appears only for the vault, built from its
                    // balance and the filtered movements.
                    if (vault) item {
                        CashComposition(box.optLong("cashBalanceCents"), movements)
                    }
                    // The reserved-fund row is hidden unless more than zero cents are reserved.
                    if (box.optLong("reservedCents") > 0) {
                        item {
                            So50Panel {
                                InfoRow(
                                    "Fondo reservado",
                                    box.amount("reservedCents"),
                                )
                            }
                        }
                    }
                    // Ingreso and Gasto share width equally and Transferir gets 1.2 weight. Each
                    // button only sets command, which opens FinanceCommandDialog below.
                    if (context.can("movement")) item {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            OutlinedButton(
                                { command = "IN" },
                                Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 4.dp),
                            ) { Text("Ingreso") }
                            OutlinedButton(
                                { command = "OUT" },
                                Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 4.dp),
                            ) { Text("Gasto") }
                            // Transferir appears with the anyTransfer capability, or always for
                            // the box with id "POS1". The register sheet uses the same test.
                            if (context.cap("anyTransfer") || selectedBox == "POS1") {
                                OutlinedButton(
                                    { command = "finance.transfer" },
                                    Modifier.weight(1.2f),
                                    contentPadding = PaddingValues(horizontal = 3.dp),
                                ) { Text("Transferir") }
                            }
                        }
                    }
                }
                // Bank mode has its own history entry point, so recent activity and closures are
                // shown only in the overview and box views.
                if (!digital) {
                    item {
                        So50Section(
                            "Actividad reciente",
                            "Movimientos registrados, no saldos.",
                        ) {
                            TextButton({ allMoves = true }) { Text("Ver todo") }
                        }
                    }
                    val visibleMoves = movements.take(3)
                    if (visibleMoves.isEmpty()) item { EmptyCard("Sin movimientos") }
                    // Compose lazy lists require unique keys, so movement ids must not repeat
                    // within the three shown rows.
                    items(
                        visibleMoves.size,
                        key = { "move-${visibleMoves[it].optString("id")}" },
                    ) { index ->
                        FinanceMovementRow(visibleMoves[index], context) { detail = it }
                    }
                    // The overview lists only closures flagged administratorAlert; a box view
                    // lists that box's closures. At most five rows are shown either way.
                    val cashClosures = context.rows("closures").filter {
                        if (selectedBox == null) it.optBoolean("administratorAlert")
                        else it.optString("boxId") == selectedBox
                    }
                    items(cashClosures.take(5).size) { index ->
                        CashClosureRow(cashClosures.take(5)[index])
                    }
                }
            }
        }
        // The footer overlays the bottom of the Box. Its measured height, converted from pixels to
        // dp, feeds footerHeight, which pads the list.
        if (context != null) {
            Surface(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .onSizeChanged { footerHeight = with(density) { it.height.toDp() } },
                color = MaterialTheme.colorScheme.background,
                shadowElevation = 6.dp,
            ) {
                Row(
                    Modifier.padding(horizontal = 17.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) {
                        // AnalysisExport gets an upgrade callback that stores the feature name,
                        // which opens ImpulsaFinanceSheet below.
                        AnalysisExport(state, controller, true) { upgrade = "Exportar reportes" }
                    }
                    // The register button is hidden in bank mode and for users without movement
                    // rights.
                    if (!digital && context.can("movement")) {
                        Button(
                            { registerMenu = true },
                            Modifier.weight(1f).heightIn(min = 52.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = So50Wine),
                        ) {
                            Icon(Icons.Outlined.Add, null)
                            Spacer(Modifier.width(6.dp))
                            Text("Registrar")
                        }
                    }
                }
            }
        }
    }
    // The sheets and dialogs are composed after the main Box, so each one draws above the list and
    // footer while its state is set.
    if (registerMenu && context != null) {
        VSheet("¿Qué deseas registrar?", { registerMenu = false }) {
            Text(
                "Elige una operación. Podrás indicar la caja, el monto y el motivo en el siguiente paso.",
                color = So50Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Each option closes the menu before setting command, so the menu and the command
            // dialog are never open together.
            OutlinedButton(
                { registerMenu = false; command = "IN" },
                Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(6.dp)); Text("Agregar efectivo")
            }
            OutlinedButton(
                { registerMenu = false; command = "OUT" },
                Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                Icon(Icons.Outlined.Remove, null); Spacer(Modifier.width(6.dp)); Text("Registrar gasto")
            }
            if (context.cap("anyTransfer") || selectedBox == "POS1") {
                OutlinedButton(
                    { registerMenu = false; command = "finance.transfer" },
                    Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) {
                    Icon(Icons.Outlined.SwapHoriz, null); Spacer(Modifier.width(6.dp))
                    Text("Transferir efectivo")
                }
            }
            Text(
                "Las ventas se registran desde Vender y las compras de inventario desde Compras.",
                color = So50Muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // With no selection the transfer is sent from the GENERAL box; the same fallback is used for
    // FinanceCommandDialog.
    if (branchSend && context != null) {
        BranchCashTransferSendDialog(
            state, controller, context, selectedBox ?: "GENERAL", { branchSend = false },
        )
    }
    // The dialog stays open while command is non-null and gets an empty JSONObject if the context
    // is gone. The goal is only filled when a goal button set editGoal.
    command?.let { kind ->
        FinanceCommandDialog(
            state, controller, kind, context ?: JSONObject(),
            selectedBox ?: "GENERAL", goal = editGoal, onDismiss = { command = null },
        )
    }
    // The pair is destructured into the command kind and its target. Dismissing clears both at
    // once.
    treasuryCommand?.let { (kind, account) ->
        TreasuryCommandSheet(state, controller, kind, account, { treasuryCommand = null })
    }
    upgrade?.let { name -> ImpulsaFinanceSheet(name, { upgrade = null }, onPlan) }
    // The history sheet is given the current selection, so it matches the list it was opened from.
    if (allMoves && context != null) {
        CashHistorySheet(context, controller, selectedBox) { allMoves = false }
    }
    // Opened by tapping a movement row; detail holds that row until the sheet is dismissed.
    detail?.let { movement ->
        CashMovementDetail(movement, context ?: JSONObject()) { detail = null }
    }
}
