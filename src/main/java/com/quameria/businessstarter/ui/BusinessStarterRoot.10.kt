package com.quameria.businessstarter.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.organization.OrganizationContext
import com.quameria.businessstarter.ui.theme.SoftlyWine

// Cierran el selector de sucursal y navegan con navigate (historial de rutas).
private fun navigateToBranches(showBranchPicker: MutableState<Boolean>, administrator: Boolean, destino: AppDestination, restringido: MutableState<AccessState?>, historialRutas: MutableState<List<RutaGuardada>>, nombreDestino: MutableState<String>, venderComponiendo: MutableState<Boolean>) {
    // The picker is closed before navigating so it does not stay open over the new route.
    setShowBranchPicker(showBranchPicker, false)
    navigate(administrator, destino, restringido, historialRutas, nombreDestino, venderComponiendo, AppDestination.BRANCHES)
}
private fun navigateToBranchCreate(showBranchPicker: MutableState<Boolean>, administrator: Boolean, destino: AppDestination, restringido: MutableState<AccessState?>, historialRutas: MutableState<List<RutaGuardada>>, nombreDestino: MutableState<String>, venderComponiendo: MutableState<Boolean>) {
    setShowBranchPicker(showBranchPicker, false)
    navigate(administrator, destino, restringido, historialRutas, nombreDestino, venderComponiendo, AppDestination.BRANCH_CREATE)
}

// Cierra el selector de sucursal y cambia el alcance del reporte.
private fun switchReport(vm: BusinessStarterViewModel, showBranchPicker: MutableState<Boolean>, scope: String) {
    setShowBranchPicker(showBranchPicker, false)
    vm.branches.switchReport(scope)
}

// Cambia de sucursal sin tocar los borradores locales.
private fun switchBranchFromPicker(vm: BusinessStarterViewModel, target: String, switchTarget: MutableState<String?>) {
    setSwitchTarget(switchTarget, null)
    vm.branches.switchBranch(target)
}

// Borra los borradores locales de venta y de pedido antes de cambiar de sucursal.
private fun clearDraftsAndSwitchBranch(vm: BusinessStarterViewModel, target: String, switchTarget: MutableState<String?>) {
    // Both draft kinds are cleared before the switch, so the new branch never starts with the old
    // branch's sale or order.
    vm.vender.clearDraft("SALE")
    vm.vender.clearDraft("ORDER")
    setSwitchTarget(switchTarget, null)
    vm.branches.switchBranch(target)
}

private fun confirmLogout(vm: BusinessStarterViewModel, logoutConfirm: MutableState<Boolean>) {
    setLogoutConfirm(logoutConfirm, false)
    vm.logout()
}

/**
 * Nombre corto del usuario. Si el perfil tiene capturados profile.firstName y
 * profile.firstSurname → "${firstName} ${firstSurname}" (recortados). Si faltan →
 * fallback a `account.name`, adelgazado al vuelo: primer token más el penúltimo
 * (con 4 o más tokens) o el segundo (con 2 o 3).
 */
fun accountShortLabel(account: AccountRecord?): String {
    val fn = account?.profile?.firstName
    val fs = account?.profile?.firstSurname
    // Both fields must be non-blank; if either is missing, the full-name fallback is used instead.
    if (!fn.isNullOrBlank() && !fs.isNullOrBlank()) {
        return "${fn.trim()} ${fs.trim()}"
    }
    // Splitting on runs of whitespace leaves an empty first token when the name starts with a
    // space; the filter drops it. A null account or blank name gives "".
    val tokens = (account?.name ?: "").split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        // With 4 or more tokens the penultimate one is used, e.g. "Ana María López Pérez" gives
        // "Ana López". With 3 tokens, "Ana López Pérez" also gives "Ana López".
        tokens.size >= 4 -> "${tokens.first()} ${tokens[tokens.size - 2]}"
        tokens.size >= 2 -> "${tokens.first()} ${tokens[1]}"
        else -> tokens.firstOrNull().orEmpty()
    }
}

/**
 * Barra superior del espacio de trabajo: título con la sucursal operativa y el plan,
 * regreso opcional, y a la derecha notificaciones y el menú ☰ de la app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessTopBar(
    account: AccountRecord?,
    businessName: String,
    branchContext: OrganizationContext? = null,
    onBranch: () -> Unit = {},
    manualFallback: Boolean = false,
    header: WorkspaceHeader,
    onBack: (() -> Unit)? = null,
    onSettings: () -> Unit = {},
    onHelp: () -> Unit = {},
    onNotifications: () -> Unit = {},
    unreadCount: Int = 0,
    onPlan: () -> Unit = {},
    onLogout: () -> Unit = {},
) {
    // remember keeps the open state of the ☰ menu across recompositions.
    val menu = remember { mutableStateOf(false) }
    // The manual fallback overrides the workspace plan, and missing plan fields are passed as
    // empty strings.
    val planLabel = if (manualFallback) "Free manual" else mobilePlanDisplayName(account?.workspace?.planCode ?: "", account?.workspace?.planName ?: "")
    // A name that already starts with "Sucursal " (any case) is kept as is, to avoid "Sucursal
    // Sucursal Centro". A matrix branch ignores its name, and a missing context shows plain
    // "Sucursal".
    val branchTitle = branchContext?.operationalBranch?.let { branch ->
        if (branch.matrix) "Sucursal Matriz"
        else if (branch.name.startsWith("Sucursal ", ignoreCase = true)) branch.name
        else "Sucursal ${branch.name}"
    } ?: "Sucursal"
    val colors = TopAppBarDefaults.topAppBarColors(containerColor = SoftlyWine, titleContentColor = MaterialTheme.colorScheme.onPrimary, actionIconContentColor = MaterialTheme.colorScheme.onPrimary)
    TopAppBar(
        title = { BusinessTopBarTitle(onBack, header, branchContext, onBranch, branchTitle, planLabel) },
        navigationIcon = { BusinessTopBarNavigation(onBack) },
        actions = { BusinessTopBarActions(this, onNotifications, unreadCount, menu, account, onSettings, onPlan, onHelp, onLogout) },
        colors = colors,
    )
}

private fun isMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}
