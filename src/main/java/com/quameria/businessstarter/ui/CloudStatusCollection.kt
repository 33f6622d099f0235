/*
 * Pushes each cloud sync status into the view model's state.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.sync.CloudBusinessRepository

// Helper: calls CloudBusinessRepository.syncStatus.collect with CloudStatusCollector
internal suspend fun collectCloudStatus(
    cloud: CloudBusinessRepository,
    viewModel: BusinessStarterViewModel
) {
    // Suspends until syncStatus completes or the calling coroutine is cancelled.
    cloud.syncStatus.collect(CloudStatusCollector(viewModel))
}
