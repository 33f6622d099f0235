/*
 * Adapts the view model's logout call into a plain no-argument callback.
 */
package com.quameria.businessstarter.ui

private class LogoutAction(private val vm: BusinessStarterViewModel) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
