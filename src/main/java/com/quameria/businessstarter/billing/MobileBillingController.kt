/*
 * Fetches the bound workspace's subscription through BillingService and publishes it as an
 * immutable BillingState StateFlow. bind resets the state whenever the actor or workspace changes.
 * refresh re-reads the identity, binds it, then launches at most one fetch at a time. Each fetch
 * captures the current generation, and its success or error is written only if `same` still
 * matches when it returns.
 */
package com.quameria.businessstarter.billing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MobileBillingController(
    private val api: BillingService,
    private val scope: CoroutineScope,
    private val identity: () -> BillingIdentity?,
) {
    private val mutable =
        MutableStateFlow(
            BillingState(),
        )
    val state: StateFlow<BillingState> = mutable.asStateFlow()
    /**
     * Only the latest fetch is kept here; bind cancels it before the next identity takes over.
     */
    private var job: Job? = null
    /**
     * Bumped on every effective rebind. A fetch compares its captured copy against it, so a late
     * result from an earlier identity is dropped.
     */
    private var generation = 0L

    /**
     * Returns early when actor and workspace both match, which keeps the loaded subscription,
     * including null to null. Otherwise it cancels any running fetch and starts from an empty
     * state for the new ids.
     */
    fun bind(value: BillingIdentity?) {
        if (
            mutable.value.actorId == value?.actorId &&
            mutable.value.workspaceId == value?.workspaceId
        ) {
            return
        }
        job?.cancel()
        generation++
        mutable.value =
            BillingState(
                actorId = value?.actorId,
                workspaceId = value?.workspaceId,
            )
    }

    // A result is applied only if neither the bound state nor the current identity changed since the request started.
    private fun same(
        value: BillingIdentity,
        epoch: Long,
    ) = generation == epoch &&
        mutable.value.actorId == value.actorId &&
        mutable.value.workspaceId == value.workspaceId &&
        identity()?.let {
            it.actorId == value.actorId &&
                it.workspaceId == value.workspaceId
        } ?: false

    fun refresh() {
        val who = identity()
        bind(who)
        // A job that bind just cancelled is no longer active. So an active job here is already
        // fetching for this same identity, and a second launch is skipped.
        if (who == null || job?.isActive == true) {
            return
        }
        val epoch = generation
        mutable.value =
            mutable.value.copy(
                loading = true,
                error = null,
            )
        job =
            scope.launch {
                try {
                    val subscription = api.subscription(who.workspaceId)
                    // A mismatched workspace throws IllegalArgumentException. The generic catch
                    // below turns that into an error whose text is this message.
                    require(subscription?.workspaceId == who.workspaceId) {
                        "El plan pertenece a otro negocio."
                    }
                    if (same(who, epoch)) {
                        mutable.value =
                            mutable.value.copy(
                                loading = false,
                                subscription = subscription,
                                error = null,
                            )
                    }
                } catch (t: CancellationException) {
                    // Rethrown so that a cancellation from bind ends the coroutine quietly instead
                    // of being stored as an error.
                    throw t
                } catch (t: Exception) {
                    if (same(who, epoch)) {
                        mutable.value =
                            mutable.value.copy(
                                loading = false,
                                error = t.message ?: "No pudimos consultar tu plan.",
                            )
                    }
                }
            }
    }
}
