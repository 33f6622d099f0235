/*
 * Exposes paymentLabel as a singleton function value of type (PaymentMethod) -> String.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.shared.PaymentMethod

internal object PaymentLabelFunction : (PaymentMethod) -> String {
    override fun invoke(method: PaymentMethod) = paymentLabel(method)
}
