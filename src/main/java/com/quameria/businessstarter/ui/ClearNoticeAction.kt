/*
 * Wraps the view model's clearNotice call as a plain no-argument callback.
 */
package com.quameria.businessstarter.ui

private class ClearNoticeAction(private val vm: BusinessStarterViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearNotice()
    }
}
