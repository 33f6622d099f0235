package com.quameria.businessstarter.ui

import androidx.compose.material3.adaptive.WindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.organization.OrganizationContext

/**
 * Checks whether a write may go ahead: a missing subscription asks billing to refresh,
 * a read-only plan asks for attention and a feature outside the plan gets blocked.
 */
private fun allow(
    subscription: BillingSubscription?,
    vm: BusinessStarterViewModel,
    readOnly: Boolean,
    planPending: MutableState<Boolean>,
    planAttention: MutableState<Boolean>,
    blockedFeature: MutableState<MobileFeature?>,
    feature: MobileFeature? = null
): Boolean {
    // The order of checks matters. A missing subscription is handled first, so billing refreshes
    // before any read-only or feature rule is applied. Each failing branch sets exactly one flag
    // and returns false.
    if (subscription == null) {
        planPending.value = true
        vm.billing.refresh()
        return false
    }
    if (readOnly) {
        planAttention.value = true
        return false
    }
    // A feature is checked only when one is given. Without one, any present subscription that is
    // not read-only lets the write go ahead.
    if (feature != null && !MobileAccess.allows(subscription, feature)) {
        blockedFeature.value = feature
        return false
    }
    return true
}

private fun inventoryAction(
    vm: BusinessStarterViewModel,
    readOnly: Boolean,
    subscription: BillingSubscription?,
    planPending: MutableState<Boolean>,
    planAttention: MutableState<Boolean>,
    blockedFeature: MutableState<MobileFeature?>,
    action: InventoryAction,
    complete: (Result<String>) -> Unit
) {
    // Loading an item, looking up a barcode and Retry skip the plan check entirely, so they still
    // run on a read-only or missing plan.
    val viewing = action is InventoryAction.LoadItem || action is InventoryAction.LookupBarcode
    // Only Purchase and Incoming need PURCHASES. Other writes need just a present, non-read-only
    // plan.
    val feature = if (action is InventoryAction.Purchase || action is InventoryAction.Incoming) {
        MobileFeature.PURCHASES
    } else {
        null
    }
    if (!viewing && action !is InventoryAction.Retry &&
        !allow(subscription, vm, readOnly, planPending, planAttention, blockedFeature, feature)
    ) {
        // The read-only message is used only when readOnly is true. A missing subscription or a
        // blocked feature gets the generic message. In both cases the caller gets a failure and
        // vm.inventoryAction is never called.
        complete(Result.failure(IllegalStateException(
            if (readOnly) {
                "Revisa tu plan para volver a registrar operaciones."
            } else {
                "Esta función requiere un plan habilitado. Tu formulario se conserva."
            }
        )))
        return
    }
    vm.inventoryAction(action, complete)
}

@Composable private fun WorkspaceContent(
    header: WorkspaceHeader,
    destination: AppDestination,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    administrator: Boolean,
    adaptiveInfo: WindowAdaptiveInfo,
    primary: List<AppDestination>,
    selectedPrimary: AppDestination,
    vm: BusinessStarterViewModel,
    manualCostItem: MutableState<String?>,
    foodState: State<FoodState>,
    foodSubmit: (String, FoodSubmitPayload, String?) -> Unit,
    subscription: BillingSubscription?,
    readOnly: Boolean,
    planPending: MutableState<Boolean>,
    planAttention: MutableState<Boolean>,
    blockedFeature: MutableState<MobileFeature?>,
    restricted: MutableState<Boolean>,
    venderComposing: MutableState<Boolean>,
    pullRefreshing: State<Boolean>,
    uiState: BusinessStarterUiState,
    branchContext: OrganizationContext,
    manualFoodAccess: Boolean,
    unreadCount: Int,
    showBranchPicker: MutableState<Boolean>,
    logoutConfirm: MutableState<Boolean>,
    savedScreens: SaveableStateHolder,
    isFood: Boolean,
    actorId: String,
    workspaceId: String,
    highlightedItem: MutableState<String?>,
    pendingOrder: MutableState<String?>,
    financeState: State<FinanceUiState>,
    venderState: State<VenderUiState>,
    billingState: State<BillingUiState>,
    branchState: State<BranchUiState>,
    legalState: State<LegalUiState>,
) {
    // A selected manual cost item opens the product editor when the food catalog holds it.
    manualCostItem.value?.let { itemId ->
        foodState.value.context?.let { context ->
            context.products.firstOrNull { it.id == itemId }?.let { product ->
                val onInventoryAction = remember(subscription, vm, readOnly) {
                    { action: InventoryAction, complete: (Result<String>) -> Unit ->
                        inventoryAction(vm, readOnly, subscription, planPending, planAttention, blockedFeature, action, complete)
                    }
                }
                // A saved cost refreshes finance rather than the whole workspace.
                val onCostSaved = remember(vm) {
                    { _: String -> vm.finance.refresh() }
                }
                // Clearing manualCostItem before navigating keeps the editor from staying open
                // over the billing screen.
                val onOpenBilling = remember(administrator, destination, routeHistory, destinationName) {
                    {
                        manualCostItem.value = null
                        nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
                    }
                }
                val onRefresh = remember(vm) {
                    { vm.refreshWorkspace() }
                }
                // Setting the selection to null stops the editor from composing, since it is shown
                // only while manualCostItem holds an id found among the food products.
                val onDismiss = remember {
                    { manualCostItem.value = null }
                }
                FoodProductEditor(
                    context,
                    product,
                    false,
                    foodSubmit,
                    onInventoryAction,
                    onCostSaved = onCostSaved,
                    onOpenBilling = onOpenBilling,
                    foodState = foodState.value,
                    onRefresh = onRefresh,
                    onDismiss = onDismiss
                )
            }
        }
    }

    // canGoBack depends only on route history. showBack hides the back control on TODAY even when
    // history is not empty.
    val canGoBack = routeHistory.value.isNotEmpty()
    val showBack = destination != AppDestination.TODAY
    val composing = venderComposing.value
    val onBack = remember(routeHistory, destinationName) {
        { routeBack(routeHistory, destinationName) }
    }
    val toggleMore = remember(administrator, destination, routeHistory, destinationName) {
        {
            // Tapping More while already on MORE returns to TODAY, so the control works as a
            // toggle.
            nav(
                administrator, destination, restricted, routeHistory, destinationName, venderComposing,
                if (destination == AppDestination.MORE) AppDestination.TODAY else AppDestination.MORE
            )
        }
    }
    // The rail is used only when the adaptive defaults pick NavigationRail. Every other suite type
    // gets the non-rail layout.
    val useRail = NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(adaptiveInfo) ==
        NavigationSuiteType.NavigationRail
    val navigateFromShell = remember(administrator, destination, routeHistory, destinationName) {
        { target: AppDestination ->
            nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, target)
        }
    }
    val pullRefreshActive = pullRefreshing.value
    // Syncing is off on TEAM_CREATE, SALES and FOOD_KITCHEN, and also whenever venderComposing is
    // true, whatever the destination.
    val syncEnabled = destination !in setOf(
        AppDestination.TEAM_CREATE,
        AppDestination.SALES,
        AppDestination.FOOD_KITCHEN
    ) && !venderComposing.value
    val syncWorkspace = remember(vm) {
        { vm.refreshWorkspace() }
    }
    WorkspaceScreenHost(
        header,
        canGoBack,
        showBack,
        composing,
        onBack,
        toggleMore,
        useRail,
        primary,
        selectedPrimary,
        navigateFromShell,
        pullRefreshActive,
        syncEnabled,
        syncWorkspace,
        { openMenu ->
            workspaceHeaderContent(
                uiState, branchContext, manualFoodAccess, header, administrator, destination,
                routeHistory, destinationName, unreadCount, showBranchPicker, restricted,
                venderComposing, logoutConfirm, openMenu
            )
        }
    ) { bodyPadding ->
        workspaceBodyContent(
            destination, savedScreens, isFood, subscription, readOnly,
            administrator, routeHistory, destinationName, uiState, branchContext, vm, foodSubmit,
            actorId, workspaceId, highlightedItem, pendingOrder, restricted,
            venderComposing, financeState, foodState, venderState, planPending,
            planAttention, blockedFeature, manualCostItem, billingState, branchState, legalState,
            logoutConfirm, bodyPadding
        )
    }
}
