/*
 * Wraps the view model's billingIdentity() as a no-argument function; each call forwards to it and
 * may return null.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.billing.BillingIdentity

// Function reference to BusinessStarterViewModel.billingIdentity()
internal class BillingIdentityFunction(
    private val viewModel: BusinessStarterViewModel
) : () -> BillingIdentity? {
    override fun invoke() = viewModel.billingIdentity()
}
