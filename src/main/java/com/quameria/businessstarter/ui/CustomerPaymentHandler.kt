/*
 * Forwards a customer payment, given in cents, to the view model through a handler object that is
 * called like a function.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.shared.PaymentMethod

class CustomerPaymentHandler(private val vm: BusinessStarterViewModel) {
    operator fun invoke(clientLedgerId: String, amountCents: Long, paymentMethod: PaymentMethod) {
        vm.customerPayment(clientLedgerId, amountCents, paymentMethod)
    }
}
