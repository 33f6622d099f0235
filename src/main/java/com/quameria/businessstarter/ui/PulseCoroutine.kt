/*
 * Runs one sync pulse for a captured authenticator identity and publishes its results into the
 * view model. The pulse body synchronizes with the cloud repository, mirroring each sync stage
 * into the bootstrap phase, then stops if the identity changed in the meantime. Otherwise it
 * refreshes dependent stores, resets the state when no account exists, or loads the visible
 * snapshot and dashboard and sets the final bootstrap phase. execute is meant to run as the job
 * held in model.pulseJob; it clears that slot and may start a follow-up access-retry pulse.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.auth.AuthenticatorUiState
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.sync.CloudBusinessRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** One sync pulse: synchronizes, then publishes the visible snapshot and bootstrap result. */
internal class PulseCoroutine(
    private val identity: Pair<String, String>?,
    private val cloud: CloudBusinessRepository,
    private val model: BusinessStarterViewModel,
    private val retryingAccess: Boolean,
) {

    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "RethrowCaughtException")
    suspend fun CoroutineScope.execute() {
        try {
            pulseBody()
        } finally {
            // This runs even on failure or cancellation, and comparing against this coroutine's
            // Job keeps an older pulse from clearing a newer pulse's handle.
            if (model.pulseJob == coroutineContext[Job]) {
                model.pulseJob = null
                // The captured identity, not a recomputed one, decides whether an access retry
                // follows: only while it is still current and still owes that retry.
                if (identity != null && identity == model.authenticatorIdentity() &&
                    model.accessRetryIdentity == identity
                ) {
                    model.pulse(true)
                }
            }
        }
    }

    @Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "RethrowCaughtException")
    private suspend fun pulseBody() {
        // synchronize returns whether access was confirmed; stages reach the bootstrap phase only
        // while bootstrap is active and the identity is still current.
        val accessConfirmed = cloud.synchronize { stage ->
            if (model._bootstrap.value.active &&
                identity == model.authenticatorIdentity()
            ) {
                model._bootstrap.value = model._bootstrap.value.copy(
                    phase = stage,
                )
            }
        }
        // A stale pulse publishes nothing once the identity has changed.
        if (identity != model.authenticatorIdentity()) return
        if (cloud.syncStatus.value.code == "PROFILE_PLAN_PAUSED") {
            model.branches.refresh()
        }
        if (accessConfirmed) {
            model.food.resumePreparedProfile()
            if (retryingAccess) {
                // The food refresh is skipped while a submission is in progress.
                if (!model.food.state.value.submitting) model.food.refresh()
                model.billing.refresh()
            }
        }
        val record = model.accountStore.current()
        if (record == null) {
            // No account: unbind the workspace and billing and reset the visible state.
            (model.repository as CloudBusinessRepository).bindWorkspace(null)
            model.billing.bind(null)
            model._state.value = model._state.value.copy(
                authenticator = AuthenticatorUiState(),
                account = null,
                snapshot = AppSnapshot(),
                dashboardReport = null,
            )
            return
        }
        try {
            val snap = model.loadVisibleSnapshot()
            // Refresh the report for the range being viewed; without one, load the default report.
            val current = model._state.value.dashboardReport
            // With no organization there is no report; a report already shown is reloaded for its
            // own from/to range, so a viewed week stays that week.
            val dashOut = if (snap.organization == null) {
                null
            } else if (current != null) {
                (model.repository as CloudBusinessRepository)
                    .loadDashboard(current.fromMillis, current.toExclusiveMillis)
            } else {
                model.defaultReport(snap)
            }
            model._state.value = model._state.value.copy(
                sync = cloud.syncStatus.value,
                snapshot = snap,
                dashboardReport = dashOut,
            )
            if (model._bootstrap.value.active) {
                model._bootstrap.value = model._bootstrap.value.copy(
                    phase = when {
                        // Success needs both confirmed access and an organization; a LOCKED sync
                        // mode is terminal, anything else is retryable, and the sync message is
                        // shown.
                        accessConfirmed && snap.organization != null -> "SUCCESS"
                        cloud.syncStatus.value.mode == "LOCKED" -> "TERMINAL_ERROR"
                        else -> "RETRYABLE_ERROR"
                    },
                    message = if (accessConfirmed && snap.organization != null) "" else cloud.syncStatus.value.message,
                )
            }
        } catch (error: java.io.IOException) {
            // An IOException from the snapshot or dashboard load leaves the published state
            // untouched and marks bootstrap retryable; other exceptions reach the finally block in
            // execute.
            if (model._bootstrap.value.active) {
                model._bootstrap.value = model._bootstrap.value.copy(
                    phase = "RETRYABLE_ERROR",
                    message = "La información local aún no se pudo verificar.",
                )
            }
        }
    }
}
