package com.quameria.businessstarter.ui

import kotlinx.coroutines.flow.FlowCollector

/** Projects account id, workspace id and sync mode from BusinessStarterUiState. */
internal class StateToTripleCollector(
    private val downstream: FlowCollector<Triple<String?, String?, String?>>
) : FlowCollector<BusinessStarterUiState> {
    override suspend fun emit(value: BusinessStarterUiState) {
        // A null account nulls both ids; a missing workspace nulls only the workspace id.
        downstream.emit(
            Triple(value.account?.id, value.account?.workspace?.id, value.sync.mode)
        )
    }
}
