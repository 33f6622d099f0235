/*
 * Binds a MobileBillingController to a no-argument function value whose invoke calls its refresh.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.billing.MobileBillingController
import kotlin.jvm.internal.FunctionReferenceImpl

private class MobileBillingRefreshAction(
    controller: MobileBillingController?
) : FunctionReferenceImpl(0, controller, MobileBillingController::class.java, "refresh", "refresh()V", 0),
    () -> Any? {
    /**
     * The cast throws if the controller passed at construction was null.
     */
    override fun invoke() {
        (receiver as MobileBillingController).refresh()
    }
}
