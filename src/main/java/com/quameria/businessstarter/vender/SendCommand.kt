/*
 * Submits a command and applies its outcome to the controller's state. It can first ask the status
 * endpoint whether the operation is already known, and only posts the command when no stored
 * result is found. On success it clears the saved pending reference and the matching drafts,
 * records the completed operation, and for a shift close resets the cart and the context's shift.
 * On failure it decides whether the saved reference may be dropped and picks the error message.
 * State changes apply only while controller.matches(identity, e) still holds.
 */
package com.quameria.businessstarter.vender

import com.quameria.businessstarter.auth.CloudApiException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun sendCommand(
    recover: Boolean,
    controller: VenderController,
    identity: VenderIdentity,
    request: JSONObject,
    e: Long,
    done: (Result<String>) -> Unit,
) {

        // These three flags, set in order as the try block progresses, choose the error message
        // and the cleanup in the catch block.
        var confirmed = false
        var definitiveFailure = false
        var attempted = false
        try {
            // With recover set, a status answer with found=false gives null, so the elvis falls
            // through to a fresh POST; found=true reuses the stored result and skips the POST.
            val result = (if (recover) {
                val recovered = controller.transport.request(
                    "GET",
                    "/v1/vender/status?workspace_id=${controller.enc(identity.workspace)}${
                        if (identity.branch.isBlank()) "" else "&branchId=${controller.enc(identity.branch)}"
                    }&operationId=${controller.enc(request.getString("operation_id"))}",
                    null,
                )
                if (recovered.optBoolean("found")) recovered.getJSONObject("result") else null
            } else null) ?: run {
                attempted = true
                val response = controller.transport.request("POST", "/v1/vender/command", request)
                // A reply that fails this check throws IllegalStateException, which is not a
                // CloudApiException, so it counts as pending rather than a definitive failure.
                check(
                    response.optBoolean("success") &&
                        response.getString("workspace_id") == identity.workspace &&
                        response.getString("operation_id") == request.getString("operation_id"),
                )
                response
            }
            val id = result.getString("id")
            confirmed = true
            // This return still runs the finally block, but its matches check is false too, so a
            // superseded submission changes no state.
            if (!controller.matches(identity, e)) return
            controller.store.clear(identity.key)
            controller.pending = null
            val commandKind = request.getString("kind")
            val rawDraftKey = mapOf(
                "sale.create" to "SALE",
                "order.create" to "ORDER",
                "quote.save" to "QUOTE",
            )[commandKind]
            if (rawDraftKey != null) {
                // For example, quote.save with payload id Q7 clears draft "QUOTE|Q7"; sale.create
                // clears "SALE".
                val recoveryId = if (
                    commandKind == "quote.save" &&
                    request.getJSONObject("payload").has("id")
                ) "|${request.getJSONObject("payload").getString("id")}" else ""
                controller.clearDraft("$rawDraftKey$recoveryId")
            }
            controller.mutable.value = controller.mutable.value.copy(
                completedOperation = request.getString("operation_id"),
                completedId = id,
                completedKind = commandKind,
            )
            controller.mutable.value = controller.mutable.value.copy(
                pending = false,
                notice = if (request.getString("kind") == "alert.send") {
                    "Alerta registrada; esperando recepci\u00f3n en caja."
                } else null,
            )
            // The serial is bumped and any running context job is cancelled before the refresh at
            // the end.
            ++controller.contextSerial
            controller.contextJob?.cancel()
            controller.contextJob = null
            if (commandKind == "shift.close") {
                controller.clearDraft("SALE")
                controller.clearDraft("ORDER")
                controller.mutable.value = controller.mutable.value.copy(cartEpoch = controller.mutable.value.cartEpoch + 1)
                val closedShift = request.getJSONObject("payload").optString("sessionId")
                val context = controller.mutable.value.context
                // The shift is nulled only when the stored context shows the closed session; the
                // copy made via toString leaves the original JSONObject unmodified.
                val closedContext = context?.takeIf {
                    it.optJSONObject("shift")?.optString("id") == closedShift
                }
                if (closedContext != null) controller.mutable.value = controller.mutable.value.copy(
                    context = JSONObject(closedContext.toString()).put("shift", JSONObject.NULL),
                )
            }
            // Callback and listener errors are swallowed so the refresh still runs.
            runCatching { done(Result.success(id)) }
            runCatching { controller.changed() }
            controller.refresh()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A rejected first submission (client error other than auth, timeout or throttling) cannot succeed on retry
            definitiveFailure = !confirmed &&
                attempted &&
                error is CloudApiException &&
                error.status in 400..499 &&
                error.status !in setOf(401, 408, 429)
            if (controller.matches(identity, e)) {
                // The pending reference is released only if clearing the store succeeds; otherwise
                // it is kept.
                if (definitiveFailure) {
                    runCatching {
                        controller.store.clear(identity.key)
                    }.onSuccess {
                        controller.pending = null
                        controller.mutable.value = controller.mutable.value.copy(pending = false)
                    }
                }
                // Confirmed here means the server returned an id but a later step threw.
                val message = when {
                    confirmed -> "Se confirmó la operación. Vuelve a consultar para recuperar su comprobante."
                    definitiveFailure -> error.message ?: "Revisa los datos."
                    else -> "Confirmación pendiente. Conservamos la referencia; consulta antes de volver a registrar."
                }
                controller.mutable.value = controller.mutable.value.copy(
                    error = message,
                )
                // Once confirmed, the caller receives no failure result.
                if (!confirmed) done(Result.failure(IllegalStateException(message, error)))
            }
        } finally {
            // The submitting flag is reset only for the current identity and e.
            if (controller.matches(identity, e)) controller.mutable.value =
                controller.mutable.value.copy(submitting = false)
        }
}
