package com.quameria.businessstarter.ui

import com.quameria.businessstarter.sync.CloudSyncStatus
import kotlinx.coroutines.flow.FlowCollector

// Copies every cloud sync status into the UI state.
internal class CloudStatusCollector(
    private val viewModel: BusinessStarterViewModel
) : FlowCollector<CloudSyncStatus> {
    override suspend fun emit(value: CloudSyncStatus) {
        // Only the sync field is replaced; every other field is carried over from the current
        // state.
        viewModel._state.value = viewModel._state.value.copy(sync = value)
    }
}
