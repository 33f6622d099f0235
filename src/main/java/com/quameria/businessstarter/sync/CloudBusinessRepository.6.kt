package com.quameria.businessstarter.sync

import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.data.BusinessRepository
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CloudBusinessRepository(
    private val replica: CloudReplica
) : BusinessRepository {
    @Volatile private var generation = 0L
    private val mutex = Mutex()
    private val status = MutableStateFlow(CloudSyncStatus())

    private suspend fun command(
        kind: String,
        data: JSONObject,
        operationId: String = UUID.randomUUID().toString()
    ): String? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val (w, actor, epoch) = identity().let { Triple(it.first, it.second, generation) }
            try {
                // Sampled before syncing, because the sync below resolves any earlier pending
                // operation; a new command is then refused so the user can review that outcome
                // first.
                val hadPending = replica.pending(w, actor).exists()
                syncLocked()
                // Identity and generation may change while syncing; the epoch captured above
                // detects that.
                checkIdentity(w, actor, epoch)
                if (hadPending) {
                    throw IllegalStateException("Se verificó la operación pendiente anterior. Revisá el resultado antes de registrar otra operación.")
                }
                val pending = replica.pending(w, actor)
                check(!pending.exists()) { "Esperá la confirmación de la operación anterior." }
                // Upload the selected photo and replace its local path with the uploaded reference.
                if (kind in setOf("catalog.create", "catalog.edit", "bundle.create")) {
                    val draft = data.optJSONObject("draft") ?: data.getJSONObject("article")
                    val details = draft.getJSONObject("details")
                    details.put("photoPath", photoUpload(w, details.optString("photoPath")))
                }
                // Sends -1 as base_revision when no metadata is stored.
                val replay = replica.metadata(w)?.first ?: -1L
                val envelope = payload(
                    "workspace_id" to w,
                    "operation_id" to operationId,
                    "kind" to kind,
                    "payload" to data,
                    "base_revision" to replay
                )
                // Persisted before sending, so an interrupted request can later be verified under
                // the same operation_id. actor_id goes only into the stored copy, not the sent
                // envelope.
                replica.saveEnvelope(pending, JSONObject(envelope.toString()).put("actor_id", actor))
                val response = try {
                    val sent = api("POST", "command", envelope)
                    accept(sent, w, actor, epoch)
                    sent
                } catch (error: CloudApiException) {
                    // Client errors other than auth, timeout and rate limit will not succeed on retry.
                    if (error.status in 400..499 && error.status !in setOf(401, 408, 429)) {
                        pending.delete()
                    }
                    throw error
                }
                pending.delete()
                val resultId = response.optString("result_id")
                // optString yields the text "null" for a JSON null, so it counts as no result.
                val value = if (resultId.isBlank() || resultId == "null") null else resultId
                value
            } catch (error: Throwable) {
                errorState(error, w, replica.pending(w, actor).exists())
                // The envelope is still stored, so the outcome is unknown.
                if (error is IOException && replica.pending(w, actor).exists()) {
                    throw IOException(
                        "Operación enviada; confirmación pendiente. Se verificará automáticamente. No la ingresés nuevamente.",
                        error
                    )
                }
                throw error
            }
        }
    }
}
