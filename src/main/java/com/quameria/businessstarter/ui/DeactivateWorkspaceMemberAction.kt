/*
 * Wraps a view model's deactivateWorkspaceMember as a one-argument function value, so UI code can
 * pass it around as a callback that takes a user id.
 */
package com.quameria.businessstarter.ui

import kotlin.jvm.internal.AdaptedFunctionReference

private class DeactivateWorkspaceMemberAction(
    viewModel: BusinessStarterViewModel
) : AdaptedFunctionReference(
    1,
    viewModel,
    BusinessStarterViewModel::class.java,
    "deactivateWorkspaceMember",
    "deactivateWorkspaceMember(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), (String) -> Any? {
    /**
     * This returns Unit, so the Job from deactivateWorkspaceMember is dropped and callers cannot
     * await or cancel it.
     */
    override fun invoke(userId: String) {
        (receiver as BusinessStarterViewModel).deactivateWorkspaceMember(userId)
    }
}
