package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.organization.OrganizationContext

/**
 * Caller-owned MutableState holders are passed through unread, so a destination writing one
 * updates state the caller and other screens share.
 */
@Composable private fun MainWorkspaceContent(destination: AppDestination, savedScreens: SaveableStateHolder, isFood: Boolean, subscription: BillingSubscription, readOnly: Boolean, administrator: Boolean, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String?>, state: BusinessStarterUiState, branchContext: OrganizationContext, vm: BusinessStarterViewModel, foodSubmit: (FoodSubmitScope, FoodPosSloganSettings, FoodPosBagLabelUiState?) -> Unit, actorId: String, workspaceId: String, highlightedItem: MutableState<HomeAttentionItem?>, pendingOrder: MutableState<FoodOrder?>, restricted: MutableState<String?>, venderComposing: MutableState<PreparedDocument?>, financeState: State<BusinessFinanceUiState>, foodState: State<FoodPosUiState>, venderState: State<VenderUiState>, planPending: MutableState<Boolean>, planAttention: MutableState<String?>, blockedFeature: MutableState<com.quameria.businessstarter.domain.AppFeature?>, manualCostItem: MutableState<BusinessItem?>, billingState: State<BillingUiState>, branchState: State<BranchUiState>, legalState: State<LegalUiState>, logoutConfirm: MutableState<Boolean>, inner: PaddingValues) {
    // Each destination renders in its own saved-state slot, keyed by its name.
    val contentModifier = Modifier.fillMaxSize().padding(inner)
    // The inner padding is applied once here, so every destination gets the same insets without
    // handling them itself.
    Box(modifier = contentModifier, contentAlignment = Alignment.TopStart) {
        // Restarting the group whenever destination changes keeps plain remembered state from one
        // screen being reused positionally by the next.
        key(destination) {
            // SaveableStateProvider stores rememberSaveable values under destination.name, so
            // returning to a destination restores its state; two destinations sharing a name would
            // share one slot.
            savedScreens.SaveableStateProvider(destination.name) {
                // State objects go down as holders rather than values, so their reads happen
                // inside the destination content instead of here.
                MainWorkspaceDestinationContent(
                    destination = destination,
                    isFood = isFood,
                    subscription = subscription,
                    readOnly = readOnly,
                    administrator = administrator,
                    routeHistory = routeHistory,
                    destinationName = destinationName,
                    state = state,
                    branchContext = branchContext,
                    vm = vm,
                    foodSubmit = foodSubmit,
                    actorId = actorId,
                    workspaceId = workspaceId,
                    highlightedItem = highlightedItem,
                    pendingOrder = pendingOrder,
                    restricted = restricted,
                    venderComposing = venderComposing,
                    financeState = financeState,
                    foodState = foodState,
                    venderState = venderState,
                    planPending = planPending,
                    planAttention = planAttention,
                    blockedFeature = blockedFeature,
                    manualCostItem = manualCostItem,
                    billingState = billingState,
                    branchState = branchState,
                    legalState = legalState,
                    logoutConfirm = logoutConfirm,
                )
            }
        }
    }
}
