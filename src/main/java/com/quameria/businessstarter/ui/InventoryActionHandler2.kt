/*
 * Holds the view model, the read-only flag, the subscription and three shared Compose states, so
 * that an inventory action only needs the action and a result callback when it is invoked. The
 * states are kept as MutableState objects rather than their values, so any change made through
 * them reaches the composables that read them.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.inventory.InventoryAction

class InventoryActionHandler2(
    private val vm: BusinessStarterViewModel,
    private val readOnly: Boolean,
    private val subscription: BillingSubscription?,
    private val planPendingState: MutableState<Boolean>,
    private val planAttentionState: MutableState<Boolean>,
    private val blockedFeatureState: MutableState<MobileFeature?>
) {
    /**
     * Returns whatever mainWorkspaceInventoryAction returns for the bound values plus this action
     * and callback.
     */
    operator fun invoke(action: InventoryAction, callback: (Result<String>) -> Unit) =
        mainWorkspaceInventoryAction(
            vm,
            readOnly,
            subscription,
            planPendingState,
            planAttentionState,
            blockedFeatureState,
            action,
            callback
        )
}
