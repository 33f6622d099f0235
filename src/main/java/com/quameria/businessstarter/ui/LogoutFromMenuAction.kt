/*
 * Same adaptation as LogoutAction, a separate class that also calls only vm.logout.
 */
package com.quameria.businessstarter.ui

private class LogoutFromMenuAction(private val vm: BusinessStarterViewModel) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
