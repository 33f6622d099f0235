/*
 * Exposes paymentLabel as a private function object from PaymentMethod to String.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.shared.PaymentMethod

private object ExpensesPaymentLabel : (PaymentMethod) -> String {
    override fun invoke(method: PaymentMethod) = paymentLabel(method)
}
