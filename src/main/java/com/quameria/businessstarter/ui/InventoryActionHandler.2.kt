/*
 * Binds the view model, the read-only flag, the subscription and three Compose states once, so
 * that an inventory action can later be run by calling the handler with just the action and a
 * callback. The MutableState objects are held by reference, so any writes made through them are
 * seen by whoever owns those states.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.inventory.InventoryAction

class InventoryActionHandler(
    private val vm: BusinessStarterViewModel,
    private val readOnly: Boolean,
    private val subscription: BillingSubscription?,
    private val planPendingState: MutableState<Boolean>,
    private val planAttentionState: MutableState<Boolean>,
    private val blockedFeatureState: MutableState<MobileFeature?>
) {
    /**
     * Passes every bound value, then the action and callback, to mainWorkspaceInventoryAction and
     * returns its result as is.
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
