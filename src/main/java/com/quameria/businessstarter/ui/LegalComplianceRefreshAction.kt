/*
 * Binds a LegalComplianceController to a no-argument function value whose invoke calls its
 * refresh.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.legal.LegalComplianceController
import kotlin.jvm.internal.FunctionReferenceImpl

private class LegalComplianceRefreshAction(
    controller: LegalComplianceController?
) : FunctionReferenceImpl(0, controller, LegalComplianceController::class.java, "refresh", "refresh()V", 0),
    () -> Any? {
    /**
     * The cast throws if the controller passed at construction was null.
     */
    override fun invoke() {
        (receiver as LegalComplianceController).refresh()
    }
}
