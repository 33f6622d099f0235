/*
 * Binds a view model's logout to a no-argument function returning Unit.
 */
package com.quameria.businessstarter.ui

import kotlin.jvm.internal.AdaptedFunctionReference

private class LogoutAction(
    viewModel: BusinessStarterViewModel
) : AdaptedFunctionReference(
    0,
    viewModel,
    BusinessStarterViewModel::class.java,
    "logout",
    "logout()Lkotlinx/coroutines/Job;",
    8
), () -> Unit {
    /**
     * The Job that logout returns is dropped here, so callers cannot wait for it or cancel it.
     */
    override fun invoke() {
        (receiver as BusinessStarterViewModel).logout()
    }
}
