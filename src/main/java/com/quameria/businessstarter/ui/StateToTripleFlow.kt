package com.quameria.businessstarter.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects only account id, workspace id and sync mode from BusinessStarterUiState. */
internal class StateToTripleFlow(
    private val source: Flow<BusinessStarterUiState>
) : Flow<Triple<String?, String?, String?>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, String?, String?>>) {
        // Each source emission yields one triple, even when all three values are unchanged.
        source.collect(StateToTripleCollector(collector))
    }
}
