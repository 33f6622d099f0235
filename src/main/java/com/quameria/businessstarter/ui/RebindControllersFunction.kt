/*
 * Wraps rebindOperationalControllers() as a no-argument function that forwards each call to the
 * view model.
 */
package com.quameria.businessstarter.ui

// Function reference to BusinessStarterViewModel.rebindOperationalControllers()
internal class RebindControllersFunction(
    private val viewModel: BusinessStarterViewModel
) : () -> Unit {
    override fun invoke() = viewModel.rebindOperationalControllers()
}
