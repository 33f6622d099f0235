/*
 * Forwards an inventory action and its callback to inventoryAction, where the callback is passed
 * as complete. Otherwise it captures the same values as InventoryActionHandler, which calls
 * mainWorkspaceInventoryAction instead.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.inventory.InventoryAction

private class MenuInventoryActionHandler(
    private val vm: BusinessStarterViewModel,
    private val readOnly: Boolean,
    private val subscription: BillingSubscription,
    private val planPending: MutableState<Boolean>,
    private val planAttention: MutableState<Boolean>,
    private val blockedFeature: MutableState<MobileFeature?>,
) : (InventoryAction, (Result<String>) -> Unit) -> Unit {
    /**
     * readOnly and subscription are frozen when the handler is built, while the three MutableState
     * holders are shared, so writes through them reach the caller's state.
     */
    override fun invoke(action: InventoryAction, callback: (Result<String>) -> Unit) {
        inventoryAction(
            vm = vm,
            readOnly = readOnly,
            subscription = subscription,
            planPending = planPending,
            planAttention = planAttention,
            blockedFeature = blockedFeature,
            action = action,
            complete = callback,
        )
    }
}
