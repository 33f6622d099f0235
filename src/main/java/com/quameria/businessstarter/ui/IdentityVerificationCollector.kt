package com.quameria.businessstarter.ui

import kotlinx.coroutines.flow.FlowCollector

// Loads the authenticator once a signed-in account with a workspace must verify its identity.
internal class IdentityVerificationCollector(
    private val viewModel: BusinessStarterViewModel
) : FlowCollector<Triple<String?, String?, String?>> {
    override suspend fun emit(value: Triple<String?, String?, String?>) {
        val (accountId, workspaceId, mode) = value
        // Skips when enrollment is already known or a load is running, so repeated emissions never
        // start a second load.
        if (accountId != null && workspaceId != null && mode == "VERIFY_IDENTITY" &&
            viewModel._state.value.authenticator.enrolled == null && !viewModel._state.value.authenticator.loading
        ) {
            viewModel.loadAuthenticator()
        }
    }
}
