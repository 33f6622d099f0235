/*
 * Packs a view model, a read-only flag, a billing subscription and three Compose states into a
 * two-argument function value that runs inventoryAction for an InventoryAction and its completion
 * callback. The plain values are fixed at construction, while the MutableState holders are shared,
 * so any writes inventoryAction makes to them reach the composition holding the same states.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.inventory.InventoryAction
import kotlin.Result
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class InventoryActionHandler2(
    private val vm: BusinessStarterViewModel,
    private val readOnly: Boolean,
    private val subscription: BillingSubscription,
    private val planPending: MutableState<Boolean>,
    private val planAttention: MutableState<Boolean>,
    private val blockedFeature: MutableState<MobileFeature?>
) : (InventoryAction, (Result<String>) -> Unit) -> Any?,
    FunctionReferenceImpl(
        2,
        Intrinsics.Kotlin::class.java,
        "inventoryAction",
        "MainWorkspace\$inventoryAction(Lcom/quameria/businessstarter/ui/BusinessStarterViewModel;ZLcom/quameria/businessstarter/billing/BillingSubscription;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/quameria/businessstarter/inventory/InventoryAction;Lkotlin/jvm/functions/Function1;)V",
        0
    ) {
    override fun invoke(action: InventoryAction, done: (Result<String>) -> Unit) {
        // The order must follow inventoryAction's parameters: captured values first, then action
        // and done. planPending and planAttention are both MutableState<Boolean>, so a swap would
        // compile unnoticed.
        inventoryAction(
            vm,
            readOnly,
            subscription,
            planPending,
            planAttention,
            blockedFeature,
            action,
            done
        )
    }
}
