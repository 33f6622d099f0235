/*
 * Tracks one actor's legal-terms acceptance and account-deletion status in a StateFlow, loading
 * and changing it through AccountStore.operationsRequest on the given coroutine scope. bind picks
 * the actor and starts refresh, which reads the legal status and then, optionally, the deletion
 * status; accept and requestDeletion send POSTs and rebuild the state from the responses. Each
 * launched call remembers its actor id and drops its result if the state has moved to another
 * actor meanwhile. The loading flag stops accept and requestDeletion from starting while another
 * call is running.
 */
package com.quameria.businessstarter.legal

import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.CloudApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class LegalComplianceController(
    private val accountStore: AccountStore,
    private val scope: CoroutineScope,
) {
    /**
     * Only this class writes the mutable flow; callers observe the read-only state view.
     */
    private val _state = MutableStateFlow(LegalComplianceState())
    val state: StateFlow<LegalComplianceState> = _state.asStateFlow()

    fun bind(actorId: String?) {
        if (actorId == null) {
            clear()
            return
        }
        val current = _state.value
        // Repeated binds of the same actor do nothing once a load has started or finished, so
        // binding "a" twice triggers only one request.
        if (current.actorId == actorId && (current.loading || current.checked)) return
        // A different actor gets a fresh state, dropping the previous actor's flags and messages.
        _state.value = LegalComplianceState(actorId = actorId, loading = true)
        refresh()
    }

    fun clear() {
        _state.value = LegalComplianceState()
    }

    fun refresh() {
        val actorId = _state.value.actorId ?: return
        // This returns only when loading and checked are both true; the fresh state from bind has
        // checked false, so the refresh still runs.
        if (_state.value.loading && _state.value.checked) return
        _state.value = _state.value.copy(loading = true, actionError = null, infoMessage = null)
        scope.launch {
            try {
                val next = parseLegalStatus(
                    actorId,
                    accountStore.operationsRequest("GET", "/v1/legal/status"),
                )
                // Stops a late response from overwriting the state of an actor bound after this
                // request began.
                if (_state.value.actorId != actorId) return@launch
                // The deletion status is optional; failures here keep the legal status alone.
                val withDeletion = runCatching {
                    accountStore.operationsRequest("GET", "/v1/account/deletion-request")
                }.getOrNull()?.let { deletion ->
                    applyDeletionStatus(next, deletion)
                } ?: next
                _state.value = withDeletion
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (_state.value.actorId == actorId) {
                    // On failure the previous fields are kept, but the state is marked checked and
                    // not accepted, with a readable error.
                    _state.value = _state.value.copy(
                        checked = true,
                        loading = false,
                        accepted = false,
                        actionError = error.readableLegalMessage(
                            "No pudimos verificar las condiciones. Revisa tu conexión y vuelve a intentar.",
                        ),
                    )
                }
            }
        }
    }

    fun accept(onComplete: (Boolean) -> Unit = {}) {
        val before = _state.value
        // Acceptance needs a bound actor, no call in progress and a loaded bundle version.
        if (before.actorId == null || before.loading || before.bundleVersion.isBlank()) {
            return
        }
        _state.value = before.copy(loading = true, actionError = null, infoMessage = null)
        scope.launch {
            try {
                // The body is built from the snapshot taken before loading was set.
                val body = legalAcceptanceBody(before)
                val response = accountStore.operationsRequest("POST", "/v1/legal/accept", body)
                // If the actor changed, this returns without calling onComplete.
                if (_state.value.actorId != before.actorId) return@launch
                _state.value = parseLegalStatus(before.actorId, response).copy(
                    infoMessage = "Aceptación registrada.",
                )
                // The callback receives the accepted flag parsed from the server's reply, which
                // can still be false.
                onComplete(_state.value.accepted)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (_state.value.actorId == before.actorId) {
                    // A conflict means the legal documents changed and must be reloaded.
                    val requiresUpdatedReview = error is CloudApiException && error.status == 409
                    // The state returns to the pre-accept snapshot; a 409 leaves checked false so
                    // the documents are treated as unverified.
                    _state.value = before.copy(
                        checked = !requiresUpdatedReview,
                        loading = false,
                        actionError = error.readableLegalMessage(
                            "No pudimos registrar la aceptación. Vuelve a intentarlo.",
                        ),
                    )
                    if (requiresUpdatedReview) {
                        // Loading is false again at this point, so refresh passes its guard and
                        // reloads the status.
                        refresh()
                    }
                }
                // Unlike the success path, failure reports false even when the actor has changed.
                onComplete(false)
            }
        }
    }

    fun requestDeletion(confirmation: String, acknowledgeRetention: Boolean, onComplete: (Boolean) -> Unit = {}) {
        val before = _state.value
        if (before.actorId == null || before.loading) return
        _state.value = before.copy(loading = true, actionError = null, infoMessage = null)
        scope.launch {
            try {
                // The client version and channel are fixed values sent with every request.
                val body = JSONObject()
                    .put("confirmation", confirmation)
                    .put("acknowledge_retention", acknowledgeRetention)
                    .put("client_version", "2.0.0-preview.57.0")
                    .put("channel", "ANDROID")
                val response = accountStore.operationsRequest("POST", "/v1/account/deletion-request", body)
                if (_state.value.actorId != before.actorId) return@launch
                // A missing requiresOwnershipResolution field counts as false and selects the
                // sessions-closed message.
                _state.value = applyDeletionStatus(before, response).copy(
                    infoMessage = if (response.optBoolean("requiresOwnershipResolution", false)) {
                        "Recibimos la solicitud. Primero debemos resolver la propiedad de tus negocios activos."
                    } else {
                        "Recibimos la solicitud y cerramos las sesiones activas."
                    },
                )
                onComplete(true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (_state.value.actorId == before.actorId) {
                    _state.value = before.copy(
                        loading = false,
                        actionError = error.readableLegalMessage(
                            "No pudimos enviar la solicitud. Revisa los datos y vuelve a intentar.",
                        ),
                    )
                }
                onComplete(false)
            }
        }
    }
}
