package com.quameria.businessstarter.ui

// Waits for the pulse in flight, if any.
internal class RefreshWorkspaceJoin(private val model: BusinessStarterViewModel) {
    /**
     * Returns null at once when no pulse is running.
     */
    suspend fun awaitPulse() = model.pulseJob?.join()
}
