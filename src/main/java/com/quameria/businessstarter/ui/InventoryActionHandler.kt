/*
 * Packages the view model, the read-only flag, the subscription and three MutableState holders so
 * that an inventory action and its result callback can be forwarded to
 * mainWorkspaceInventoryAction. The holders are the caller's own objects, so anything written
 * through them is seen wherever those states are read.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.inventory.InventoryAction

private class InventoryActionHandler(
    private val vm: BusinessStarterViewModel,
    private val readOnly: Boolean,
    private val subscription: BillingSubscription,
    private val planPending: MutableState<Boolean>,
    private val planAttention: MutableState<Boolean>,
    private val blockedFeature: MutableState<MobileFeature?>,
) : (InventoryAction, (Result<String>) -> Unit) -> Unit {
    /**
     * readOnly and subscription keep the values captured at construction, so a changed plan or
     * mode needs a new handler; only the MutableState contents stay live.
     */
    override fun invoke(action: InventoryAction, callback: (Result<String>) -> Unit) {
        mainWorkspaceInventoryAction(
            vm = vm,
            readOnly = readOnly,
            subscription = subscription,
            planPending = planPending,
            planAttention = planAttention,
            blockedFeature = blockedFeature,
            action = action,
            callback = callback,
        )
    }
}
