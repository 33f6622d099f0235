package com.quameria.businessstarter.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.quameria.businessstarter.auth.TeamMemberInput
import com.quameria.businessstarter.billing.BillingState
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.finance.FinanceState
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.legal.LegalComplianceState
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.organization.OrganizationContext
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.vender.VenderState

// Draws the screen for the visible destination of the main workspace.
@Composable
private fun MainWorkspaceDestinationContent(
    visibleDestination: AppDestination,
    isFood: Boolean,
    subscription: BillingSubscription?,
    readOnly: Boolean,
    administrator: Boolean,
    state: BusinessStarterUiState,
    branchContext: OrganizationContext?,
    vm: BusinessStarterViewModel,
    foodSubmit: (String, Map<String, Any?>, (Boolean) -> Unit) -> Unit,
    actorId: String,
    workspaceId: String,
    highlightedItem: MutableState<String?>,
    pendingOrder: MutableState<String?>,
    venderComposing: MutableState<Boolean>,
    logoutConfirm: MutableState<Boolean>,
    financeState: FinanceState,
    foodState: FoodState,
    venderState: VenderState,
    billingState: BillingState,
    branchState: BranchUiState,
    legalState: LegalComplianceState,
    nav: (AppDestination) -> Unit,
    routeBack: () -> Unit,
    saveGuarded: (ItemRecord, (String?) -> Unit) -> Unit,
    createTeamMember: (TeamMemberInput, (String?) -> Unit) -> Unit,
    saveFiscalProfile: (FiscalProfile) -> Unit,
    openManualCost: (String) -> Unit,
    inventoryRowActions: @Composable (ItemRecord, () -> Unit) -> Unit
) {
    // Only PURCHASES in non-food workspaces and LEDGER are plan-gated. Food workspaces always
    // reach purchases, and every other destination maps to null, so it is never gated.
    val feature = when (visibleDestination) {
        AppDestination.PURCHASES -> if (isFood) null else MobileFeature.PURCHASES
        // Accounting access covers the ledger destination.
        AppDestination.LEDGER -> MobileFeature.ACCOUNTING
        else -> null
    }
    // Plan-gated destinations show an upgrade card while the plan does not include them.
    if (feature != null && subscription != null && !readOnly && !MobileAccess.allows(subscription, feature)) {
        // The gate is skipped when the subscription is null or the session is read-only, so the
        // screen itself renders. From the card, the first action opens billing and the second goes
        // back to TODAY.
        UpgradeFeatureCard(feature, { nav(AppDestination.BILLING) }, { nav(AppDestination.TODAY) })
    } else {
        when (visibleDestination) {
            AppDestination.PURCHASES -> {
                // Food workspaces take products from the food context and get an empty list until
                // that context is loaded.
                val products = if (isFood) {
                    foodState.context?.products ?: emptyList()
                } else {
                    purchaseProducts(state.snapshot)
                }
                MobilePurchasesScreen(
                    products,
                    foodState,
                    foodSubmit,
                    vm.food::previewPurchase,
                    vm.food::refresh,
                    { vm.food.retry() },
                    vm.food::previewCost,
                    { nav(AppDestination.SUPPLIERS) },
                    financeState,
                    vm.finance,
                    vm.food
                )
            }
            AppDestination.LEDGER -> LedgerScreen(state.snapshot)
            AppDestination.TODAY -> {
                // Non-administrators get the collaborator home. A missing account or operational
                // branch shows as an empty name rather than failing.
                if (!administrator) {
                    val accountName = state.account?.name ?: ""
                    val branchName = branchContext?.operationalBranch?.name ?: ""
                    CollaboratorHome(accountName, branchName, state.snapshot, nav)
                } else {
                    // The check compares against true, so a null food context does not count as
                    // needing setup.
                    val needsFoodSetup = isFood && foodState.context?.let { !it.configured } == true
                    MobileHome(financeState, vm.finance, nav, needsFoodSetup) { nav(AppDestination.FOOD_PROFILE) }
                }
            }
            AppDestination.QUOTES -> QuotesScreen(venderState, vm.vender) { nav(AppDestination.SALES) }
            // Sales history, sales and kitchen all write the same composing flag, so whichever
            // screen is visible owns it.
            AppDestination.SALES_HISTORY -> SalesHistoryScreen(
                venderState,
                vm.vender,
                { nav(AppDestination.SALES) },
                { venderComposing.value = it }
            )
            AppDestination.SALES -> VenderScreen(
                venderState,
                vm.vender,
                { nav(if (isFood) AppDestination.FOOD_CATALOG else AppDestination.PRODUCTS) },
                { nav(AppDestination.CUSTOMERS) },
                vm::refreshSales,
                onHistory = { nav(AppDestination.SALES_HISTORY) },
                onComposingChange = { venderComposing.value = it }
            )
            // Keying on the organization id discards the saved catalog flag when the organization
            // changes, so another organization opens in browse mode instead of inheriting catalog
            // mode.
            AppDestination.PRODUCTS -> key(state.snapshot.organization?.id) {
                // While false, the browse screen is shown. Its callback sets this to true, and
                // each catalog screen's back action resets it. The destination stays PRODUCTS
                // throughout.
                var catalog by rememberSaveable { mutableStateOf(false) }
                if (!catalog) {
                    InventoryBrowseScreen(
                        foodState,
                        state.snapshot,
                        vm.food,
                        foodSubmit,
                        saveGuarded,
                        { catalog = true },
                        { nav(AppDestination.PURCHASES) },
                        highlightedItem.value
                    )
                } else if (isFood) {
                    // Back here only clears the local flag. The FOOD_CATALOG destination below
                    // navigates to PRODUCTS instead.
                    FoodInventoryScreen(
                        foodState,
                        state.snapshot,
                        foodSubmit,
                        saveGuarded,
                        vm.food::refresh,
                        { vm.food.retry() },
                        onAdjustStock = vm.food::submit,
                        onRecipes = { nav(AppDestination.FOOD_RECIPES) },
                        onProduction = { nav(AppDestination.PRODUCTION) },
                        onDelete = vm.food::submit,
                        catalogMode = true,
                        onBack = { catalog = false }
                    )
                } else {
                    // The literal true puts the generic inventory screen in catalog mode, matching
                    // the food catalog branch above.
                    InventoryScreen(
                        state.snapshot,
                        saveGuarded,
                        true,
                        { catalog = false },
                        highlightedItem.value,
                        inventoryRowActions
                    )
                }
            }
            AppDestination.CASH -> CashFlowScreen(
                financeState,
                vm.finance,
                { nav(AppDestination.EXPENSES) },
                { nav(AppDestination.FINANCE) },
                { nav(if (isFood) AppDestination.FOOD_CATALOG else AppDestination.PRODUCTS) }
            )
            AppDestination.FINANCE -> FinanceScreen(
                financeState,
                vm.finance,
                openManualCost,
                { nav(AppDestination.ASSETS) },
                { nav(AppDestination.FLOW_ANALYSIS) }
            )
            // ASSETS reuses the finance screen with the "ASSETS" argument. Its first navigation
            // action goes back to FINANCE, where FINANCE's own first action opens ASSETS.
            AppDestination.ASSETS -> FinanceScreen(
                financeState,
                vm.finance,
                openManualCost,
                { nav(AppDestination.FINANCE) },
                { nav(AppDestination.FLOW_ANALYSIS) },
                "ASSETS"
            )
            AppDestination.FLOW_ANALYSIS -> FlowAnalysisScreen(financeState, vm.finance) { nav(AppDestination.FINANCE) }
            AppDestination.MORE -> MoreScreen(state.snapshot, nav, billingState, isFood, administrator)
            AppDestination.EXPENSES -> ExpenseLedgerScreen(financeState, vm.finance)
            AppDestination.CUSTOMERS -> Customers47Screen(administrator, vm::customersRequest, state.snapshot, vm::customerPayment)
            AppDestination.RETASEOS -> MobileRetaseosScreen(
                foodState,
                vm.food,
                foodSubmit,
                vm.food::previewCost,
                { nav(AppDestination.PURCHASES) },
                { nav(AppDestination.SUPPLIERS) }
            )
            AppDestination.SUPPLIERS -> MobileSuppliersScreen(foodState, foodSubmit, vm.food::refresh) { vm.food.retry() }
            AppDestination.PRODUCTION -> {
                if (isFood) {
                    FoodProductionScreen(
                        foodState,
                        foodSubmit,
                        vm.food::refresh,
                        { vm.food.retry() },
                        { nav(AppDestination.FOOD_RECIPES) }
                    )
                } else {
                    // Non-food production works directly on the snapshot and saves through the
                    // guarded item save.
                    ProductionWorkspace(state.snapshot, saveGuarded)
                }
            }
            AppDestination.FOOD_CATALOG -> FoodInventoryScreen(
                foodState,
                state.snapshot,
                foodSubmit,
                saveGuarded,
                vm.food::refresh,
                { vm.food.retry() },
                onAdjustStock = vm.food::submit,
                onRecipes = { nav(AppDestination.FOOD_RECIPES) },
                onProduction = { nav(AppDestination.PRODUCTION) },
                onDelete = vm.food::submit,
                catalogMode = true,
                onBack = { nav(AppDestination.PRODUCTS) }
            )
            AppDestination.FOOD_RECIPES -> FoodRecipesScreen(
                foodState,
                foodSubmit,
                vm.food::refresh,
                { vm.food.retry() },
                { nav(AppDestination.FOOD_CATALOG) },
                { nav(AppDestination.PRODUCTION) }
            )
            AppDestination.FOOD_PROFILE -> FoodProfileScreen(foodState, foodSubmit, vm.food::refresh) { vm.food.retry() }
            // The kitchen view reuses the sales screen and its state. Its first action returns to
            // SALES instead of the catalog, and its second opens history instead of customers.
            AppDestination.FOOD_KITCHEN -> VenderScreen(
                venderState,
                vm.vender,
                { nav(AppDestination.SALES) },
                { nav(AppDestination.SALES_HISTORY) },
                vm::refreshSales,
                true,
                onComposingChange = { venderComposing.value = it }
            )
            AppDestination.TEAM -> TeamScreen(
                state.account,
                state.cloudMembers,
                branchContext,
                { nav(AppDestination.TEAM_CREATE) },
                { nav(AppDestination.BRANCHES) },
                vm::deactivateWorkspaceMember
            )
            // routeBack serves both as the back action and as the final action, so the screen
            // closes the same way whether cancelled or finished.
            AppDestination.TEAM_CREATE -> TeamCreateScreen(
                state.account,
                state.cloudMembers,
                branchContext,
                routeBack,
                createTeamMember,
                { routeBack() }
            )
            AppDestination.BRANCHES -> BranchManagementScreen(
                branchState,
                routeBack,
                { nav(AppDestination.BRANCH_CREATE) },
                { nav(AppDestination.CAPACITY) },
                { id, done -> vm.branches.archiveBranch(id, done) }
            )
            AppDestination.BRANCH_CREATE -> {
                // A missing account or workspace yields empty strings for the branch form.
                val workspaceName = state.account?.workspace?.name ?: ""
                val formalStatus = state.account?.workspace?.formalStatus ?: ""
                BranchCreateScreen(
                    branchState,
                    workspaceName,
                    formalStatus,
                    routeBack,
                    { nav(AppDestination.BILLING) },
                    { name, address, done -> vm.branches.createBranch(name, address, done) }
                )
            }
            AppDestination.CAPACITY -> CapacityScreen(branchState, routeBack) { nav(AppDestination.BILLING) }
            AppDestination.INTEGRATIONS -> IntegrationsScreen(billingState)
            AppDestination.HELP -> HelpScreen()
            // Inventory notifications highlight the item and open PRODUCTS. All others open SALES.
            AppDestination.NOTIFICATIONS -> NotificationInboxScreen552(actorId, workspaceId, nav) { item ->
                if (item.category == "Inventario") {
                    highlightedItem.value = item.documentId
                    nav(AppDestination.PRODUCTS)
                } else {
                    nav(AppDestination.SALES)
                    // A blank document id leaves any earlier pending order untouched rather than
                    // replacing it with an empty one.
                    if (item.documentId.isNotBlank()) {
                        pendingOrder.value = item.documentId
                    }
                }
            }
            AppDestination.BILLING -> BillingScreen(state.account, billingState, vm.billing::refresh)
            AppDestination.LEGAL -> LegalAccountScreen(
                legalState,
                vm.legal::refresh,
                vm.legal::requestDeletion,
                routeBack
            )
            AppDestination.SETTINGS -> SettingsScreen(
                state.snapshot,
                state.account,
                saveFiscalProfile,
                { nav(AppDestination.LEGAL) },
                { nav(AppDestination.BILLING) },
                {
                    // The authenticator and branding panels are passed as content slots, so they
                    // render inside the settings layout.
                    AuthenticatorSettingsPanel(
                        state.authenticator,
                        vm::startMobileAuthenticatorSetup,
                        vm::verifyMobileAuthenticator,
                        { vm.enableMobileAuthenticator(it) },
                        vm::disableMobileAuthenticator
                    )
                },
                { BusinessBrandingPanel(vm.vender::saveBranding) },
                {
                    Text(state.account?.email ?: "")
                    ProfileFields(
                        state.geo,
                        { profile, _ -> vm.updateProfile(profile) },
                        state.geoLoading,
                        state.geoError,
                        vm::reloadGeo,
                        loading = state.loading,
                        error = state.error,
                        profile = state.account?.profile
                    )
                },
                nav,
                vm::setThemeMode,
                vm::setLanguage,
                { logoutConfirm.value = true }
            )
        }
    }
}
