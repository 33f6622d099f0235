package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.device.DevicePermissionOnboarding56
import com.quameria.businessstarter.food.FoodContract
import com.quameria.businessstarter.notifications.BusinessDeviceAlerts
import com.quameria.businessstarter.notifications.FcmDeviceRegistration56
import com.quameria.businessstarter.notifications.NotificationInbox552
import com.quameria.businessstarter.shared.BusinessSector
import org.json.JSONObject

// Espacio de trabajo principal: estado del view model, efectos de notificaciones y
// refresco, navegación principal y diálogos del espacio.
@Composable
private fun MainWorkspace(
    state: BusinessStarterUiState,
    vm: BusinessStarterViewModel,
    notificationOrder: String?,
    onNotificationOpened: () -> Unit,
    notificationInbox: Boolean,
    onNotificationInboxOpened: () -> Unit,
    notificationEvent: String?,
    onNotificationEventConsumed: () -> Unit,
    notificationItem: String?,
    onNotificationItemConsumed: () -> Unit,
) {
    val pullRefreshing by vm.pullRefreshing.collectAsStateWithLifecycle()
    val legalState by vm.legal.state.collectAsStateWithLifecycle()
    val branchState by vm.branches.state.collectAsStateWithLifecycle()
    val branchContext = branchState.context
    // An admin is either a workspace member with role ADMIN or the workspace owner; with no
    // workspace it is false.
    val admin = state.account?.workspace?.let { it.role == "ADMIN" || it.ownerUserId == state.account?.id } ?: false
    // Con el perfil pausado se muestra la pantalla de pausa en lugar del espacio de trabajo.
    if (branchContext?.profileBlocked == true) {
        // Retry refreshes branches before retrying access. The lambdas are remembered per view
        // model so their identity stays stable across recompositions.
        ProfilePausedScreen(branchContext.operationalBranch?.name.orEmpty(), branchContext.pendingCount, branchContext.profileMessage, remember(vm) { { vm.branches.refresh(); vm.retryAccess() } }, remember(vm) { { vm.logout() } })
        return
    }
    DevicePermissionOnboarding56()
    // Kept as a State object, not only a delegate, so MainWorkspaceNav can receive and write it.
    val restrictedState = remember { mutableStateOf(false) }
    var restrictedSection by restrictedState
    if (restrictedSection) {
        AlertDialog(
            onDismissRequest = { restrictedSection = false },
            title = { Text("No disponible para tu usuario") },
            text = { Text("Pide al administrador del Workspace que te habilite el acceso a esta sección.") },
            confirmButton = { TextButton(onClick = { restrictedSection = false }) { Text("Entendido") } },
        )
    }
    var showBranchPicker by remember { mutableStateOf(false) }
    var switchTarget by remember { mutableStateOf<String?>(null) }
    val savedScreens = rememberSaveableStateHolder()
    val destinationNameState = rememberSaveable { mutableStateOf(AppDestination.TODAY.name) }
    val destinationName by destinationNameState
    var logoutConfirm by remember { mutableStateOf(false) }
    // Kept as a State object for the same reason as restrictedState.
    val venderComposingState = remember { mutableStateOf(false) }
    var venderComposing by venderComposingState
    var blockedFeature by remember { mutableStateOf<MobileFeature?>(null) }
    var planAttention by remember { mutableStateOf(false) }
    var planPending by remember { mutableStateOf(false) }
    // The destination is saved by enum name, so a restored name that no longer matches an
    // AppDestination makes valueOf throw; runCatching turns that into TODAY instead of a crash.
    val destination = runCatching { AppDestination.valueOf(destinationName) }.getOrDefault(AppDestination.TODAY)
    val routeHistory = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val workspaceHeader = remember { WorkspaceHeader() }
    LaunchedEffect(notificationInbox) {
        if (notificationInbox) {
            // Navigation happens before the flag is consumed, so the inbox request is cleared only
            // after the move to NOTIFICATIONS.
            MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.NOTIFICATIONS)
            onNotificationInboxOpened()
        }
    }
    val venderState by vm.vender.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val accountId = state.account?.id.orEmpty()
    val workspaceId = state.account?.workspace?.id.orEmpty()
    // The branch id stays blank until account and workspace are both known, so the registration
    // below never runs with a partial identity. It is requested again whenever any of the three
    // changes.
    val branchId = if (accountId.isBlank() || workspaceId.isBlank()) "" else branchContext?.operationalBranchId.orEmpty()
    LaunchedEffect(accountId, workspaceId, branchId) {
        if (accountId.isNotBlank() && workspaceId.isNotBlank() && branchId.isNotBlank()) {
            FcmDeviceRegistration56.requestNow(context)
        }
    }
    NotificationInbox552.revision.collectAsState()
    var pendingOrder by rememberSaveable { mutableStateOf("") }
    var highlightedItem by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(notificationEvent, accountId, workspaceId) {
        if (notificationEvent != null && accountId.isNotBlank() && workspaceId.isNotBlank()) {
            // The event is marked opened and consumed only once account and workspace are known.
            // Until then the effect does nothing and the event is kept.
            NotificationInbox552.markOpened(context, accountId, workspaceId, notificationEvent)
            onNotificationEventConsumed()
        }
    }
    LaunchedEffect(notificationItem, accountId, workspaceId) {
        // Only the account is checked here, not the workspace; the item stays highlighted after
        // navigation to PRODUCTS.
        if (!notificationItem.isNullOrBlank() && accountId.isNotBlank()) {
            highlightedItem = notificationItem
            MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.PRODUCTS)
            onNotificationItemConsumed()
        }
    }
    // An order from a notification waits here until the vender context exists. It is cleared after
    // loading the detail so it loads once; being saveable, it survives recreation until then.
    LaunchedEffect(pendingOrder, venderState.context?.optString("workspace_id")) {
        if (pendingOrder.isNotBlank() && venderState.context != null) {
            vm.vender.load("detail", mapOf("id" to pendingOrder))
            pendingOrder = ""
        }
    }
    val venderContextJson = venderState.context
    // Keys are the alerts array as a string and the notices as id/state pairs, so the effect
    // reruns only when their content changes, not whenever an equal JSON object or list is
    // rebuilt.
    LaunchedEffect(
        accountId,
        workspaceId,
        venderContextJson?.optJSONArray("alerts")?.toString(),
        state.snapshot.inventoryNotices.map { it.id to it.state },
    ) {
        if (accountId.isNotBlank() && workspaceId.isNotBlank()) {
            venderState.context?.optJSONArray("alerts")?.let { alerts ->
                for (i in 0 until alerts.length()) {
                    val alert = alerts.optJSONObject(i) ?: continue
                    // Every alert this device can receive or already received goes to the inbox,
                    // but a device alert is posted only when it can receive and has not received
                    // it here, so it is not posted twice.
                    if (alert.optBoolean("canReceive") || alert.optBoolean("receivedHere")) {
                        NotificationInbox552.order(context, accountId, workspaceId, alert)
                        if (alert.optBoolean("canReceive") && !alert.optBoolean("receivedHere")) BusinessDeviceAlerts.order(context, accountId, workspaceId, alert)
                    }
                }
            }
            // The inventory seed runs before the per-notice calls on every run of this effect.
            BusinessDeviceAlerts.seedInventory(context, accountId, workspaceId, state.snapshot.inventoryNotices)
            state.snapshot.inventoryNotices.forEach { BusinessDeviceAlerts.inventory(context, accountId, workspaceId, it) }
        }
    }
    val unreadCount = if (accountId.isNotBlank() && workspaceId.isNotBlank()) NotificationInbox552.unreadCount(context, accountId, workspaceId) else 0
    // Inbox entries for this document are marked opened and the app moves to SALES before the id
    // is handed to pendingOrder, and the notification is consumed only after that.
    LaunchedEffect(notificationOrder, venderState.context?.optString("workspace_id")) {
        if (!notificationOrder.isNullOrBlank() && venderState.context != null) {
            NotificationInbox552.list(context, accountId, workspaceId).filter { it.documentId == notificationOrder }.forEach { NotificationInbox552.markOpened(context, accountId, workspaceId, it.id) }
            MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.SALES)
            pendingOrder = notificationOrder
            onNotificationOpened()
        }
    }
    // Keyed on the alert ids. Each alert is consumed even when there is no workspace to post it
    // under, and a failed logo fetch only drops the logo, not the alert.
    LaunchedEffect(venderState.receivedAlerts.map { it.optString("id") }) {
        venderState.receivedAlerts.forEach { alert ->
            val logo = runCatching { vm.vender.photo(alert.optString("logoRef")) }.getOrNull()
            if (state.account?.workspace != null) BusinessDeviceAlerts.order(context, state.account!!.id, state.account!!.workspace!!.id, alert, logo)
            vm.vender.consumeAlert(alert.optString("id"))
        }
    }
    val shiftPrompt = venderContextJson?.optJSONObject("shift")
    // This dialog ignores outside taps and back, so outside SALES and FOOD_KITCHEN the only ways
    // out while the previous day's shift is open are the buttons: admins go to CASH, others to
    // SALES, or log out.
    if (destination !in setOf(AppDestination.SALES, AppDestination.FOOD_KITCHEN) && shiftPrompt?.optBoolean("previousDay") == true) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("La caja anterior sigue abierta") },
            text = { Text("Debes cerrarla (solo ADMIN) o Vender con ADMIN para operar un nuevo turno diario.") },
            confirmButton = {
                if (admin) Button(onClick = { MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.CASH); venderComposing = false }) { Text("Cerrar caja") }
                else Button(onClick = { MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.SALES); venderComposing = false }) { Text("Vender") }
            },
            dismissButton = { TextButton(onClick = { vm.logout() }) { Text("Salir") } },
        )
    }
    val foodState by vm.food.state.collectAsStateWithLifecycle()
    val financeState by vm.finance.state.collectAsStateWithLifecycle()
    var quotedCart by remember { mutableStateOf<JSONObject?>(null) }
    var acceptQuote by remember { mutableStateOf<(() -> Unit)?>(null) }
    var cancelQuote by remember { mutableStateOf<(() -> Unit)?>(null) }
    quotedCart?.let { quote ->
        AlertDialog(
            onDismissRequest = { cancelQuote?.invoke(); quotedCart = null },
            title = { Text("Confirmar promociones") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only lines with a positive discount are listed, and within them only lot
                    // allocations with a positive percentage.
                    quote.rows("lines").filter { it.optLong("discountCents") > 0 }.forEach { line ->
                        Text("${line.optString("name")}: ahorro de ${line.amount("discountCents")}")
                        line.rows("allocations").filter { it.optInt("discountPercent") > 0 }.forEach { allocation ->
                            Text("Lote ${allocation.optString("lotCode")} · ${allocation.optString("quantity")} × ${allocation.optInt("discountPercent")}%", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    InfoRow("Total a cobrar", quote.amount("totalCents"))
                }
            },
            confirmButton = { TextButton(onClick = { val accept = acceptQuote; quotedCart = null; acceptQuote = null; cancelQuote = null; accept?.invoke() }) { Text("Cobrar con este total") } },
            dismissButton = { TextButton(onClick = { cancelQuote?.invoke(); quotedCart = null }) { Text("Revisar") } },
        )
    }
    // A workspace counts as food either by its organization's sector or by an enabled food
    // context.
    val foodBusiness =
        state.snapshot.organization?.sector == BusinessSector.FOOD_AND_BEVERAGE ||
            foodState.context?.enabled == true
    val foodContext = foodState.context
    val manualFoodContext = FoodContract.manualFallback(foodContext, state.account?.workspace?.id)
    val submitFood = { kind: String, payload: JSONObject, done: (Any?) -> Unit ->
        vm.food.submit(kind, payload, done)
    }
    val contractContextKey = "${state.account?.id}|${state.account?.workspace?.id}"
    // The count gate treats the app as at home only on TODAY, MORE or SALES, and only while no
    // sale is being composed, submitted or pending.
    val contractHomeActive = (destination == AppDestination.TODAY || destination == AppDestination.MORE || destination == AppDestination.SALES) && !venderComposing && !venderState.submitting && !venderState.pending
    AssignedCountGate(
        contextKey = contractContextKey,
        homeActive = contractHomeActive,
        state = foodState,
        controller = vm.food,
        submit = submitFood,
        onGoHome = { MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.MORE) },
    )
    var manualCostItem by remember { mutableStateOf<String?>(null) }
    // Food businesses get four tabs with "Vender" and no Caja; other businesses get five tabs,
    // including Caja.
    val bottomDestinations = if (foodBusiness) listOf(NavItem(AppDestination.TODAY, "Inicio", Icons.Outlined.SpaceDashboard), NavItem(AppDestination.SALES, "Vender", Icons.Outlined.PointOfSale), NavItem(AppDestination.PRODUCTS, "Inventario", Icons.Outlined.Inventory2), NavItem(AppDestination.MORE, "Más", Icons.Outlined.Apps)) else listOf(NavItem(AppDestination.TODAY, "Inicio", Icons.Outlined.SpaceDashboard), NavItem(AppDestination.SALES, "Ventas", Icons.Outlined.PointOfSale), NavItem(AppDestination.PRODUCTS, "Inventario", Icons.Outlined.Inventory2), NavItem(AppDestination.CASH, "Caja", Icons.Outlined.AccountBalanceWallet), NavItem(AppDestination.MORE, "Más", Icons.Outlined.Apps))
    // The tab bar has no entry for secondary screens, so they highlight MORE. Food businesses have
    // no Caja tab, so anything outside TODAY, SALES or PRODUCTS, CASH included, also maps to MORE.
    val selectedDestination = if ((foodBusiness && destination !in setOf(AppDestination.TODAY, AppDestination.SALES, AppDestination.PRODUCTS)) || destination in setOf(AppDestination.BRANCHES, AppDestination.BRANCH_CREATE, AppDestination.CAPACITY, AppDestination.SALES_HISTORY, AppDestination.QUOTES, AppDestination.FINANCE, AppDestination.ASSETS, AppDestination.FLOW_ANALYSIS, AppDestination.PURCHASES, AppDestination.RETASEOS, AppDestination.EXPENSES, AppDestination.CUSTOMERS, AppDestination.SUPPLIERS, AppDestination.PRODUCTION, AppDestination.TEAM, AppDestination.TEAM_CREATE, AppDestination.LEDGER, AppDestination.INTEGRATIONS, AppDestination.SETTINGS, AppDestination.HELP, AppDestination.NOTIFICATIONS, AppDestination.BILLING, AppDestination.LEGAL, AppDestination.FOOD_CATALOG, AppDestination.FOOD_RECIPES, AppDestination.FOOD_PROFILE, AppDestination.FOOD_KITCHEN)) AppDestination.MORE else destination
    val billingState by vm.billing.state.collectAsStateWithLifecycle()
    val billingSubscription = billingState.subscription; val readOnly = MobileAccess.isReadOnly(billingSubscription)
    LaunchedEffect(state.account?.id, state.account?.workspace?.id) { vm.billing.refresh() }
    LaunchedEffect(destination, foodBusiness) {
        // Food data is refreshed for food businesses and for the inventory-related screens.
        // Finance data is refreshed only for admins on the screens that show it.
        if (foodBusiness || destination in setOf(AppDestination.PRODUCTS, AppDestination.PURCHASES, AppDestination.RETASEOS, AppDestination.SUPPLIERS)) vm.food.refresh()
        if (admin && destination in setOf(AppDestination.TODAY, AppDestination.CASH, AppDestination.FINANCE, AppDestination.ASSETS, AppDestination.FLOW_ANALYSIS, AppDestination.EXPENSES)) vm.finance.refresh()
    }
    val financeLifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle suspends this effect until destination, admin or owner changes, calling
    // setActive(true) each time the screen reaches STARTED; when the effect relaunches outside the
    // finance screens, the else branch sets it inactive.
    LaunchedEffect(destination, admin, financeLifecycleOwner) {
        if (admin && destination in setOf(AppDestination.FINANCE, AppDestination.ASSETS, AppDestination.FLOW_ANALYSIS, AppDestination.EXPENSES)) financeLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { vm.finance.setActive(true) } else vm.finance.setActive(false)
    }
    val billingLifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(destination, state.account?.id, state.account?.workspace?.id, billingLifecycleOwner) {
        // On BILLING, the subscription is refreshed each time the screen returns to RESUMED.
        if (destination == AppDestination.BILLING) { billingLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.billing.refresh() } }
    }
    val adaptive = currentWindowAdaptiveInfoV2()
    // The key combines account and workspace, so a new photo source is built whenever either
    // changes.
    val catalogPhotoSource = remember(state.account?.id, state.account?.workspace?.id, vm.vender) { CatalogPhotoSource("${state.account?.id}|${state.account?.workspace?.id}", vm.vender::photo) }
    CompositionLocalProvider(
        LocalWorkspaceHeader provides workspaceHeader,
        LocalCatalogPhotos provides catalogPhotoSource,
        LocalBranchReportScope provides BranchReportScopeAccess(
            branchContext,
            { scope -> vm.branches.switchReport(scope) },
        ),
    ) {
    }
    if (planPending) AlertDialog(onDismissRequest = { planPending = false }, icon = { Icon(Icons.Outlined.Info, contentDescription = null) }, title = { Text("Tu Plan está bajo revisión") }, text = { Text("Las mejoras de Plan se mantienen guardadas mientras damos de alta tu anterior pago.") }, confirmButton = { Button(onClick = { MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BILLING); planPending = false }) { Text("Ver plan") } }, dismissButton = { TextButton(onClick = { planPending = false }) { Text("Después") } })
    if (blockedFeature != null || planAttention) {
        val feature = blockedFeature
        AlertDialog(
            onDismissRequest = { blockedFeature = null; planAttention = false },
            icon = { Icon(if (planAttention) Icons.Outlined.Info else Icons.Outlined.Lock, contentDescription = null) },
            title = { Text(if (planAttention) "Tu Plan requiere atención" else "Función no incluida en tu Plan") },
            text = { Text(if (planAttention) MobileAccess.planAttentionDetail(agenda = feature?.let { MobileAccess.copy(it).title.contains("Agenda", ignoreCase = true) } == true) else feature?.let { MobileAccess.copy(it).detail }.orEmpty()) },
            confirmButton = { Button(onClick = { MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BILLING); blockedFeature = null; planAttention = false }) { Text("Ver Plan") } },
            dismissButton = { TextButton(onClick = { blockedFeature = null; planAttention = false }) { Text("Después") } },
        )
    }
    if (showBranchPicker && branchContext != null) {
        val workspaceName = state.snapshot.organization?.name ?: state.account?.workspace?.name.orEmpty()
        BranchPickerSheet(
            brands = branchContext,
            workspaceName = workspaceName,
            onDismiss = { showBranchPicker = false },
            onSwitch = { id -> switchTarget = id; showBranchPicker = false },
            onStartCash = { id -> vm.branches.switchReport(id); showBranchPicker = false },
            onCreateBranch = { showBranchPicker = false; MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BRANCH_CREATE) },
            onManageBranches = { showBranchPicker = false; MainWorkspaceNav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BRANCHES) },
        )
    }
    switchTarget?.let { target ->
        AlertDialog(onDismissRequest = { switchTarget = null }, title = { Text("Cambiar sucursal operativa") }, text = { Text("Tus ventas y movimientos se trasladarán a la sucursal seleccionada.") }, confirmButton = { Button(onClick = { switchBranch(vm.branches, target, { switchTarget = null }) { switchTarget = null } }) { Text("Cambiar y continuar") } }, dismissButton = { TextButton(onClick = { switchTarget = null }) { Text("Cancelar") } })
    }
    if (logoutConfirm) {
        ConfirmDialog(
            title = "Cerrar sesión",
            message = "La sesión se cerrará también en el servidor y quedará registrada. Necesitarás autenticarte nuevamente para entrar a este negocio.",
            confirmLabel = "Cerrar sesión",
            onConfirm = {
                logoutConfirm = false
                vm.logout()
            },
            onDismiss = { logoutConfirm = false },
        )
    }
}
