/*
 * Turns a LegalComplianceController's requestDeletion into a three-argument function value: a
 * confirmation string, a retention acknowledgement flag, and a callback given a Boolean.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.legal.LegalComplianceController
import kotlin.jvm.internal.FunctionReferenceImpl

private class RequestDeletionAction(
    controller: LegalComplianceController?
) : FunctionReferenceImpl(
    3,
    controller,
    LegalComplianceController::class.java,
    "requestDeletion",
    "requestDeletion(Ljava/lang/String;ZLkotlin/jvm/functions/Function1;)V",
    0
), (String, Boolean, (Boolean) -> Unit) -> Any? {
    /**
     * invoke returns Unit, so the outcome reaches the caller only through onComplete. The cast
     * throws if the controller given at construction was null.
     */
    override fun invoke(confirmation: String, acknowledgeRetention: Boolean, onComplete: (Boolean) -> Unit) {
        (receiver as LegalComplianceController).requestDeletion(confirmation, acknowledgeRetention, onComplete)
    }
}
