package com.quameria.businessstarter.sync

import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.SqliteBusinessRepository
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.io.File

class CloudBusinessRepository private constructor(
    private val local: SqliteBusinessRepository,
    private val replica: CloudReplica,
    private val status: MutableStateFlow<CloudSyncStatus>,
) : BusinessRepository {
    @Volatile
    private var generation: Long = 0L
    private var synchronizedActor: String? = null

    private suspend fun syncLocked(onStage: (String) -> Unit) {
        val (w, actor) = identity()
        // Captured before any network call, so later steps are checked against the generation seen
        // at the start.
        val epoch = generation
        val base = replica.metadata(w)
        status.value = status.value.copy(state = "SYNCING", message = "Sincronizando automáticamente")
        onStage("SYNCING_DATA")
        // Reuse the stored cursor only for the actor that last synced. Otherwise since is -1,
        // which asks for the full state.
        val since = if (synchronizedActor == actor) base?.first ?: -1 else -1
        var response = api("GET", "state?workspace_id=$w&since=$since")
        if (base == null) {
            // No replica metadata yet: migrate the local database into the cloud workspace.
            val snapshot = local.loadSnapshot().organization
            val legacy = snapshot?.let { replica.export(w) }
            if (legacy != null) replica.archiveLegacy(w, legacy)
            // Legacy data with business content wins. An already initialized cloud is not
            // overwritten by empty legacy data.
            val bootstrap: JSONObject? = when {
                legacy == null -> null
                replica.hasBusinessData(legacy) -> legacy
                response.optBoolean("initialized") -> null
                else -> legacy
            }
            if (bootstrap == null && !response.optBoolean("initialized")) {
                response = api("POST", "bootstrap", payload("workspace_id" to w))
            } else if (bootstrap != null) {
                val items = bootstrap.getJSONArray("items")
                for (item in items.objects()) {
                    val details = JSONObject(item.getString("details_json"))
                    val photoPath = details.optString("photoPath")
                    // Each item's photoPath is replaced by the photoUpload result before upload.
                    details.put("photoPath", photoUpload(w, photoPath))
                    item.put("details_json", details.toString())
                }
                response = api("POST", "bootstrap", payload("workspace_id" to w, "legacyTables" to bootstrap))
            }
        } else if (!response.optBoolean("initialized")) {
            throw IllegalStateException("La nube no devolvió la operación del negocio. La copia local permanece protegida.")
        }
        onStage("APPLYING_PROFILE")
        checkIdentity(w, actor, epoch)
        onStage("PREPARING_LOCAL")
        accept(response, w, actor, epoch)
        // Set only after accept returns, so a failed apply leaves the next sync as a full resync.
        synchronizedActor = actor
        val pending = replica.pending(w, actor)
        if (!pending.exists()) return
        val command = replica.readEnvelope(pending) ?: throw IllegalStateException("La operación pendiente necesita revisión; se conserva la copia local.")
        // The pending envelope must belong to this actor and workspace.
        check(command.getString("actor_id") == actor && command.getString("workspace_id") == w)
        try {
            // Send a copy, so removing actor_id leaves command whole for the rejected envelope.
            val confirmed = api("POST", "command", JSONObject(command.toString()).apply { remove("actor_id") })
            accept(confirmed, w, actor, epoch)
            // Deleted only after the confirmed state is accepted. If accept throws, the envelope
            // stays and is retried.
            pending.delete()
            status.value = status.value.copy(message = "Operación pendiente confirmada en la nube", hasPending = false)
        } catch (error: CloudApiException) {
            // Client errors other than auth, timeout and rate limiting are final: keep the rejected envelope for review.
            if (error.status !in 400..499 || error.status in setOf(401, 408, 429)) throw error
            val rejected = File(replica.directory(w), "rejected-${command.getString("operation_id")}.json")
            replica.saveEnvelope(rejected, command.put("server_error", error.message))
            pending.delete()
            status.value = status.value.copy(state = "REVIEW", message = "La operación pendiente no se aplicó: ${error.message}", hasPending = false)
        }
    }

}
