/*
 * Implements the business repository on top of a cloud operations API while keeping a local SQLite
 * copy and replica files in step. Reads serve local data, but only within a seven-day window since
 * the last authentication and only while the sync status is not in a blocking mode.
 * Synchronisation pulls server state since the last applied revision, and it first seeds the
 * workspace from local legacy data when no replica metadata exists. It applies each pulse through
 * accept and then replays any stored pending command envelope. Writes either send one persisted
 * envelope through command or go through the inventory coordinator via inventoryWrite. A mutex
 * serialises these paths, and a generation counter plus workspace and actor checks stop results
 * for an old session or business from being applied; syncStatus publishes the outcome.
 */
package com.quameria.businessstarter.sync

import android.content.Context
import android.util.Base64
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.auth.accessRecoveryMode
import com.quameria.businessstarter.auth.sessionInvalidatedBy
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.DashboardReport
import com.quameria.businessstarter.data.ItemInput
import com.quameria.businessstarter.data.PurchaseCreditCodec
import com.quameria.businessstarter.data.PurchaseInput
import com.quameria.businessstarter.data.RecipeComponentInput
import com.quameria.businessstarter.data.SaleInput
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.diagnostics.ClientDiagnostics
import com.quameria.businessstarter.inventory.BundleDraft
import com.quameria.businessstarter.inventory.CatalogCodec
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.inventory.IncomingDraft
import com.quameria.businessstarter.inventory.QuickAdjustment
import com.quameria.businessstarter.inventory.TransformationInput
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.shared.OrderStatus
import com.quameria.businessstarter.shared.PaymentMethod
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local repository and account store are shared with the replica and the inventory coordinator
 * built below, so all three act on the same local database and session.
 */
class CloudBusinessRepository(
    private val context: Context,
    private val local: SqliteBusinessRepository,
    private val accountStore: AccountStore
) : BusinessRepository {
    private val replica = CloudReplica(context, local)
    /**
     * The guard lambda throws when the bound workspace, the signed-in account or that account's
     * workspace no longer match the workspace and actor it is given.
     */
    private val inventory = SharedInventoryCoordinator(context, local, accountStore) { workspace, actor ->
        if (this.workspace != workspace || accountStore.current()?.id != actor || accountStore.current()?.workspace?.id != workspace) error("Cambió la sesión o el negocio.")
    }
    @Volatile private var workspace: String? = null
    /**
     * Actor whose pull last completed in syncLocked; when the current actor differs, the next pull
     * asks for full state with since=-1 instead of a delta.
     */
    private var synchronizedActor: String? = null
    private val mutex = Mutex()
    private val status = MutableStateFlow(CloudSyncStatus())
    val syncStatus: StateFlow<CloudSyncStatus> = status

    /**
     * Bumped whenever the bound workspace changes; sync and command capture it at the start and
     * compare it through checkIdentity before writing anything locally.
     */
    @Volatile private var generation = 0L

    /**
     * Rebinding to the same id does nothing; otherwise work started under the old binding becomes
     * stale, the next pull is forced to be full, and the status resets to its default.
     */
    override fun bindWorkspace(workspaceId: String?) {
        if (workspace == workspaceId) return
        generation++
        synchronizedActor = null
        workspace = workspaceId
        local.bindWorkspace(workspaceId)
        status.value = CloudSyncStatus()
    }

    /**
     * Returns the bound workspace and the account id; it throws a 401 CloudApiException when
     * signed out and IllegalStateException when no workspace is bound or the account points
     * elsewhere.
     */
    private fun identity(): Pair<String, String> {
        val account = accountStore.current() ?: throw CloudApiException(401, "session_invalid", "Volvé a iniciar sesión.")
        val current = workspace ?: error("Abrí tu negocio primero.")
        if (account.workspace?.id != current) error("Cambió el negocio activo.")
        return current to account.id
    }
    /**
     * Throws when the generation, bound workspace, account id or account workspace differ from the
     * values captured earlier.
     */
    private fun checkIdentity(workspace: String, actor: String, expectedGeneration: Long) { if (generation != expectedGeneration || this.workspace != workspace || accountStore.current()?.id != actor || accountStore.current()?.workspace?.id != workspace) error("Cambió la sesión durante la sincronización.") }

    /**
     * Requires a signed-in account whose last authentication is 0 to 604,800,000 ms old; for
     * example, 8 days (691,200,000 ms) gives false, and a future timestamp gives a negative
     * difference and also false.
     */
    private fun offlineAllowed(): Boolean {
        val account = accountStore.current() ?: return false
        val now = System.currentTimeMillis()
        val last = accountStore.lastAuthenticatedAt()
        val maxOffline = 7L * 24L * 60L * 60L * 1000L
        return now - last in 0..maxOffline
    }

    /**
     * Returns an empty snapshot when access has expired, when the status is in a blocking mode, or
     * when no workspace is bound. An empty local copy is first restored from the replica files;
     * the snapshot then gets the replica revision (or -1) as its first copied property before the
     * coordinator overlays inventory state.
     */
    override suspend fun loadSnapshot(): AppSnapshot = mutex.withLock {
        if (!offlineAllowed() || status.value.mode in setOf("LOCKED", "VERIFY_IDENTITY", "REVIEW_LICENSE", "REVIEW_ACCESS")) return AppSnapshot()
        val current = workspace ?: return AppSnapshot()
        var snapshot = local.loadSnapshot()
        if (snapshot.organization == null && replica.restore(current)) snapshot = local.loadSnapshot()
        return withContext(Dispatchers.IO) { inventory.snapshot(current, accountStore.current()?.id.orEmpty(), snapshot.copy(replica.metadata(current)?.first ?: -1L)) }
    }

    /**
     * Throws IllegalStateException once the offline window has expired instead of returning stale
     * figures.
     */
    override suspend fun loadDashboard(fromMillis: Long, toExclusiveMillis: Long): DashboardReport = mutex.withLock { check(offlineAllowed()) { "Conectate para revalidar el acceso al negocio." }; local.loadDashboard(fromMillis, toExclusiveMillis) }

    /**
     * Every call is routed through the account store under the /v1/operations/ prefix, so session
     * handling stays in one place.
     */
    private suspend fun api(method: String, path: String, body: JSONObject? = null): JSONObject = accountStore.operationsRequest(method, "/v1/operations/$path", body)
    /**
     * Null values are stored as JSONObject.NULL so the key is still sent; org.json's put with a
     * null value would drop the key.
     */
    private fun payload(vararg fields: Pair<String, Any?>): JSONObject = JSONObject().apply { fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }
    /**
     * Cancellation is rethrown untouched. The mode is an access-recovery mode from the error code
     * if there is one, else LOCKED for an invalidated session or an expired offline window, else
     * OFFLINE for IOException, else ERROR. For example, a network failure after an envelope was
     * saved, within the window, yields OFFLINE with the pending message. Revision and pulse come
     * from replica metadata, and a failing diagnostics call is swallowed.
     */
    private fun errorState(thrown: Throwable, businessId: String?, pending: Boolean = false) { if (thrown is CancellationException) throw thrown; val metadata = businessId?.let { runCatching { replica.metadata(it) }.getOrNull() }; val recovery = (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.code?.let(::accessRecoveryMode); val mode = recovery ?: if (thrown is com.quameria.businessstarter.auth.CloudApiException && sessionInvalidatedBy(thrown.status, thrown.code) || !offlineAllowed()) "LOCKED" else if (thrown is java.io.IOException) "OFFLINE" else "ERROR"; val message = when { recovery != null -> thrown.message ?: "Revisa el acceso al negocio."; mode == "LOCKED" -> "Conectate e iniciá sesión para revalidar el acceso."; pending -> "Hay una operación enviada pendiente de confirmación; se resolverá automáticamente sin duplicarla."; mode == "OFFLINE" -> "Sin conexión · consultando el último pulso guardado. Las nuevas operaciones requieren Internet."; else -> thrown.message ?: "No se pudo sincronizar. Reintentaremos automáticamente." }; status.value = CloudSyncStatus(mode, metadata?.first ?: -1L, metadata?.second ?: 0L, message, pending, (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.code); runCatching { ClientDiagnostics.record(context, "SYNC_ERROR", "SYNC", (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.code ?: thrown.javaClass.simpleName, (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.status ?: 0, actor = accountStore.current()?.id.orEmpty(), workspace = businessId.orEmpty()) } }

    /**
     * Returns true only when every step succeeds, no inventory notice is FAILED_RETRYABLE, and the
     * final mode is SYNCED. A REVIEW mode from a warning, notices or a rejected envelope therefore
     * yields false. Stage callbacks run on the IO dispatcher while the lock is held.
     */
    suspend fun synchronize(onStage: (String) -> Unit = {}): Boolean = withContext(Dispatchers.IO) {
        // The whole sync pass runs under the lock so that no other sync or drain can interleave.
        mutex.withLock {
            // With no bound workspace it returns false without touching the status.
            val ws = workspace ?: return@withContext false
            runCatching {
                onStage("CONNECTING")
                syncLocked(onStage)
                val (w, actor) = identity()
                // Inventory is refreshed against the revision the first pull settled on, then
                // queued inventory operations are drained.
                val baseline = replica.metadata(w); val baselineEpoch = baseline?.first ?: -1L
                inventory.refresh(w, actor, baselineEpoch)
                inventory.drain(w, actor)
                // A second pull brings the effects of the drained operations into the replica
                // before the final refresh.
                syncLocked()
                val settledEpoch = replica.metadata(w)?.first ?: -1L
                inventory.refresh(w, actor, settledEpoch)
                onStage("FINAL_CHECKS")
                val inventoryNotices = inventory.notices(w, actor)
                // Pending notices switch the mode to REVIEW, which alone makes the result false.
                if (inventoryNotices.isNotEmpty()) status.value = status.value.copy(
                    mode = "REVIEW", message = "${inventoryNotices.size} operaciones de Inventario requieren atención.",
                    code = "INVENTORY_PENDING"
                )
                // The current generation is passed, so this compares only the workspace and
                // account binding at this point.
                checkIdentity(w, actor, generation)
                val currentMeta = replica.metadata(w)
                val localRows = local.loadSnapshot()
                // A valid copy needs a revision of at least 0, a positive last pulse and a local
                // organization row; otherwise the pass fails and is reported as an error.
                check(currentMeta != null && currentMeta.first >= 0L && currentMeta.second > 0L && localRows.organization != null) { "Todavía no se confirmó una copia local válida de este negocio." }
                // Синхронизованным считается только полностью применённое состояние.
                (inventoryNotices.none { it.state == "FAILED_RETRYABLE" } && status.value.mode == "SYNCED").also { if (it) onStage("SUCCESS") }
            }.getOrElse { throwable ->
                val pending = runCatching { replica.pending(ws, accountStore.current()?.id.orEmpty()).exists() }.getOrDefault(false)
                errorState(throwable, ws, pending)
                // Only LOCKED is reported as terminal; OFFLINE, ERROR and recovery modes are
                // reported as retryable.
                onStage(if (status.value.mode == "LOCKED") "TERMINAL_ERROR" else "RETRYABLE_ERROR")
                false
            }
        }
    }

    // This file shows part 4 of 11 of the class CloudBusinessRepository. This part holds the
    // logic that uploads a local photo to the cloud, pulls photos referenced by a sync pulse
    // back to local storage, and accepts an incoming sync pulse and publishes its status.
    private suspend fun photoUpload(w: String, path: String): String {
        // A blank path means no photo and yields an empty reference; a value already in cloud:<64
        // hex> form was uploaded before and passes through unchanged.
        if (path.isBlank()) return ""
        if (path.matches(Regex("cloud:[a-f0-9]{64}"))) return path
        // Canonicalising resolves ".." segments and symlinks, so the prefix checks below judge
        // where the file really lives.
        val source = File(path).canonicalFile
        // The trailing separator keeps a sibling directory whose name merely starts with the files
        // path from matching.
        val internal =
            source.path.startsWith("${context.filesDir.canonicalPath}${File.separator}") ||
                source.path.startsWith("${context.noBackupFilesDir.canonicalPath}${File.separator}")
        if (!internal) {
            error("La foto no pertenece al almacenamiento privado de la app.")
        }
        if (!source.exists()) {
            error("No se encontró la foto local; elegila de nuevo.")
        }
        // The limit is 2,097,152 bytes, checked before reading the file into memory.
        if (source.length() > 2 * 1024 * 1024) {
            error("La foto es demasiado grande.")
        }
        val bytes = withContext(Dispatchers.IO) { source.readBytes() }
        val hash = sha256(bytes)
        val response =
            api(
                "POST",
                "media",
                payload(
                    "workspace_id" to w,
                    "sha256" to hash,
                    "data" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                ),
            )
        // The server must echo the same hash; the bytes are then stored in the replica under that
        // hash, and the cloud reference is returned for the payload.
        if (response.getString("sha256") != hash) error("Check failed.")
        replica.atomicWrite(replica.photoFile(w, hash), bytes)
        return "cloud:$hash"
    }

    private suspend fun localize(
        w: String,
        response: JSONObject,
    ): Map<String, String> {
        // Starts from the photo mapping the replica already knows and adds only references that
        // are missing from it.
        val existing = replica.photoMap(w, response).toMutableMap()
        // Collects cloud references from each item's details_json photoPath; a response without
        // tables or items yields nothing to download.
        val needed =
            response.optJSONObject("tables")?.optJSONArray("items")?.objects()
                ?.map { item -> JSONObject(item.getString("details_json")).optString("photoPath") }
                ?.filter { it.matches(Regex("cloud:[a-f0-9]{64}")) }
                ?.distinct()
                ?.filterNot(existing::containsKey) ?: emptyList()
        needed.forEach { reference ->
            val hash = reference.removePrefix("cloud:")
            val media =
                api(
                    "GET",
                    "media/$hash?workspace_id=$w",
                )
            val bytes = Base64.decode(media.getString("data"), Base64.DEFAULT)
            // A download whose hash differs aborts the whole call; accept then falls back to the
            // existing mapping, so no partial image is used.
            if (sha256(bytes) != hash) error("La foto llegó incompleta. Se conserva el último pulso.")
            val target = replica.photoFile(w, hash)
            replica.atomicWrite(target, bytes)
            // Maps the cloud reference to the absolute local path that apply will store.
            existing[reference] = target.absolutePath
        }
        return existing
    }

    private suspend fun accept(
        response: JSONObject,
        w: String,
        actor: String,
        epoch: Long,
    ) {
        // Pulses for another workspace or with a protocol outside 1..2 are rejected before
        // anything is written.
        if (response.getString("workspace_id") != w || response.getInt("protocol") !in 1..2) {
            error("Se rechazó un pulso de otro negocio o versión.")
        }
        when {
            response.optBoolean("unchanged") -> {
                // Identity is re-checked just before each local write, because downloads and
                // network calls may have run while the session changed.
                checkIdentity(w, actor, epoch)
                replica.heartbeat(
                    workspace = w,
                    revision = response.getLong("revision"),
                    pulse = response.getLong("server_time_ms"),
                )
            }
            response.optBoolean("initialized") -> {
                // Fall back to the photos already known locally when downloading fails
                val photos =
                    try {
                        localize(w, response)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        replica.photoMap(w, response)
                    }
                checkIdentity(w, actor, epoch)
                // A response with neither flag applies nothing, but the status below is still set.
                replica.apply(
                    response = response,
                    photos = photos,
                )
            }
        }
        val meta = replica.metadata(w)
        // optString returns the text "null" for a JSON null, so that text counts as no warning.
        val warning = response.optString("warning").takeIf { it.isNotBlank() && it != "null" }
        status.value =
            CloudSyncStatus(
                mode = if (warning == null) "SYNCED" else "REVIEW",
                revision = meta?.first ?: -1L,
                lastPulse = meta?.second ?: 0L,
                message = warning ?: "Nube y copia local actualizadas",
            )
    }

    /**
     * Must be called with the mutex held; synchronize, command and inventoryWrite all call it
     * inside withLock.
     */
    private suspend fun syncLocked(onStage: (String) -> Unit = {}) {
        val (w, actor) = identity()
        val epoch = generation
        val base = replica.metadata(w)
        status.value = status.value.copy(mode = "SYNCING", message = "Sincronizando automáticamente")
        onStage("SYNCING_DATA")
        // Example: the same actor with replica revision 42 asks for since=42; after a workspace
        // change or a different actor, or with no metadata, it asks for since=-1.
        val since = if (synchronizedActor == actor) base?.first ?: -1 else -1
        var response = api("GET", "state?workspace_id=$w&since=$since")
        // With no replica metadata, an existing local organization is exported and archived. That
        // export is uploaded whenever it has business data, and only if the server is
        // uninitialized when it has none. With nothing to upload and an uninitialized server, a
        // plain bootstrap creates the workspace.
        if (base == null) {
            // No replica metadata yet: migrate the local database into the cloud workspace.
            val snapshot = local.loadSnapshot().organization
            val legacy = snapshot?.let { replica.export(w) }
            if (legacy != null) replica.archiveLegacy(w, legacy)
            val bootstrap: JSONObject? = when {
                legacy == null -> null
                replica.hasBusinessData(legacy) -> legacy
                response.optBoolean("initialized") -> null
                else -> legacy
            }
            if (bootstrap == null && !response.optBoolean("initialized")) {
                response = api("POST", "bootstrap", payload("workspace_id" to w))
            } else if (bootstrap != null) {
                // Local photo paths are uploaded and replaced with cloud references before the
                // legacy tables are sent.
                val items = bootstrap.getJSONArray("items")
                for (item in items.objects()) {
                    val details = JSONObject(item.getString("details_json"))
                    val photoPath = details.optString("photoPath")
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
        // Set only after a pulse is accepted, so a failed pull keeps forcing full reloads.
        synchronizedActor = actor
        // An envelope left by an interrupted command is re-sent with the same operation id and
        // then deleted once the server confirms it.
        val pending = replica.pending(w, actor)
        if (!pending.exists()) return
        val command = replica.readEnvelope(pending) ?: throw IllegalStateException("La operación pendiente necesita revisión; se conserva la copia local.")
        // An envelope saved for another actor or workspace fails this check and is left in place.
        check(command.getString("actor_id") == actor && command.getString("workspace_id") == w)
        try {
            // actor_id is kept only in the stored copy and is stripped before sending.
            val confirmed = api("POST", "command", JSONObject(command.toString()).apply { remove("actor_id") })
            accept(confirmed, w, actor, epoch)
            pending.delete()
            status.value = status.value.copy(message = "Operación pendiente confirmada en la nube", pending = false)
        } catch (error: CloudApiException) {
            // Client errors other than auth, timeout and rate limiting are final: keep the rejected envelope for review.
            if (error.status !in 400..499 || error.status in setOf(401, 408, 429)) throw error
            // The rejected envelope is stored with the server message beside the replica files,
            // named after its operation id.
            val rejected = File(replica.directory(w), "rejected-${command.getString("operation_id")}.json")
            replica.saveEnvelope(rejected, command.put("server_error", error.message))
            pending.delete()
            status.value = status.value.copy(mode = "REVIEW", message = "La operación pendiente no se aplicó: ${error.message}", pending = false)
        }
    }

    /**
     * Returns the server's result id, or null when the response has none.
     */
    private suspend fun command(
        kind: String,
        data: JSONObject,
        operationId: String = UUID.randomUUID().toString()
    ): String? = withContext(Dispatchers.IO) {
        // Identity failures happen before the try block, so they propagate without updating the
        // sync status.
        mutex.withLock {
            val (w, actor, epoch) = identity().let { Triple(it.first, it.second, generation) }
            try {
                // If an envelope existed before this call, the sync below replays it, and the new
                // operation is then refused so the user can check the replayed result first.
                val hadPending = replica.pending(w, actor).exists()
                syncLocked()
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
                // base_revision carries the replica revision the command was built against, or -1
                // when there is none.
                val replay = replica.metadata(w)?.first ?: -1L
                val envelope = payload(
                    "workspace_id" to w,
                    "operation_id" to operationId,
                    "kind" to kind,
                    "payload" to data,
                    "base_revision" to replay
                )
                // The envelope is persisted before posting, so a crash or lost response leaves it
                // for syncLocked to replay.
                replica.saveEnvelope(pending, JSONObject(envelope.toString()).put("actor_id", actor))
                val response = try {
                    val sent = api("POST", "command", envelope)
                    accept(sent, w, actor, epoch)
                    sent
                } catch (error: CloudApiException) {
                    // Client errors other than auth, timeout and rate limit will not succeed on retry.
                    if (error.status in 400..499 && error.status !in setOf(401, 408, 429)) {
                        // Auth failures, timeouts, rate limits, 5xx responses and network errors
                        // keep the envelope for a later replay.
                        pending.delete()
                    }
                    throw error
                }
                pending.delete()
                val resultId = response.optString("result_id")
                // A blank result id, or the text "null" that optString gives for JSON null,
                // becomes null.
                val value = if (resultId.isBlank() || resultId == "null") null else resultId
                value
            } catch (error: Throwable) {
                errorState(error, w, replica.pending(w, actor).exists())
                // If the envelope still exists after a network failure, the caller gets an
                // IOException saying confirmation is pending, with the original error as its
                // cause.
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

    /**
     * The local write runs first and its id (empty when null) is kept even when the follow-up sync
     * fails. That failure is recorded with the pending flag set rather than rethrown, and the
     * result is finally mapped through the coordinator's resolve.
     */
    private suspend fun inventoryWrite(block: suspend (String, String) -> String?): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            val (workspace, uid) = identity()
            // The offline check runs after identity, so a signed-out user sees the session error,
            // not this message.
            if (!offlineAllowed()) throw IllegalStateException("Conecta para revalidar tu sesión.")
            val result = block(workspace, uid) ?: ""
            // A failed sync is reported but does not fail the local write.
            try {
                inventory.drain(workspace, uid)
                syncLocked()
                val serverSequence = replica.metadata(workspace)?.first ?: -1L
                // The final true argument is passed only on this path; synchronize refreshes
                // without it.
                inventory.refresh(workspace, uid, serverSequence, true)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                errorState(exception, workspace, true)
            }
            val notices = inventory.notices(workspace, uid)
            if (notices.isNotEmpty()) {
                status.value = status.value.copy(
                    mode = "REVIEW",
                    message = "${notices.size} operaciones de Inventario por confirmar o revisar.",
                    code = "INVENTORY_PENDING",
                )
            }
            inventory.resolve(workspace, result)
        }
    }

    override suspend fun quickAdjustment(input: QuickAdjustment) {
        // The adjusted item id becomes the result passed to resolve.
        inventoryWrite { w, uid -> inventory.adjust(w, uid, input); input.itemId }
    }

    override suspend fun deactivateItem(id: String, version: Long, reason: String, requestId: String) {
        inventoryWrite { w, uid -> inventory.deactivate(w, uid, id, version, reason, requestId); id }
    }

    /**
     * Unlike inventoryWrite, this read and the barcode lookup below do not check the offline
     * window.
     */
    override suspend fun loadInventoryItem(
        id: String, page: Int
    ): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val identity = identity()
            inventory.loadItem(identity.first, identity.second, id, page)
        }
    }
    override suspend fun lookupInventoryBarcode(barcode: String): String? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val identity = identity()
                inventory.lookup(identity.first, identity.second, barcode)
            }
        }

    override suspend fun retryInventory(id: String) {
        // Retrying yields no id, so resolve receives an empty string.
        inventoryWrite { family, business ->
            inventory.retry(family, business, id); null
        }
    }
    override suspend fun attachInventoryPhoto(
        id: String, path: String, requestId: String
    ) {
        inventoryWrite { family, business ->
            inventory.attachPhoto(family, business, id, path, requestId); id
        }
    }

    // The aggregate id of a queued command is the payload's itemId.
    private suspend fun queuedCommand(
        type: String, payload: JSONObject, requestPrefix: String = UUID.randomUUID().toString()
    ) {
        // Payloads keyed by "id" or without an item field, such as recipe.save, incoming.cancel
        // and purchase.create, pass an empty aggregate id.
        inventoryWrite { family, business ->
            inventory.legacy(family, business, type, payload, requestPrefix, payload.optString("itemId")); null
        }
    }

    /**
     * Each component becomes an object with its item id and per-unit quantity, in the input order.
     */
    private fun components(rows: List<RecipeComponentInput>): JSONArray {
        val array = JSONArray(); rows.forEach { row ->
            array.put(payload(
                "componentItemId" to row.componentItemId,
                "quantityMicroPerUnit" to row.quantityMicroPerUnit
            ))
        }; return array
    }

    private fun draft(value: CatalogDraft): JSONObject {
        return payload(
            "name" to value.name, "type" to value.type.name, "unit" to value.unit,
            "salePriceCents" to value.salePriceCents,
            "expectedRevision" to value.expectedRevision,
            "details" to JSONObject(CatalogCodec.encode(value.details))
                .put("sku", value.details.sku).put("barcode", value.details.barcode)
                .put("isBundle", value.details.isBundle)
        )
    }

    // Business repository backed by the cloud; business setup is serialised by a mutex.
    private fun fiscal(p: FiscalProfile): JSONObject = payload(
        "legalName" to p.legalName,
        "nit" to p.nit,
        "nrc" to p.nrc,
        "economicActivityCode" to p.economicActivityCode,
        "economicActivityName" to p.economicActivityName,
        "fiscalAddress" to p.fiscalAddress,
        "department" to p.department,
        "municipality" to p.municipality,
        "email" to p.email,
        "phone" to p.phone,
    )

    /**
     * Posts the setup answers straight to the bootstrap endpoint and applies the response; no
     * envelope is saved, so a lost response is not replayed, and failures bypass errorState.
     */
    override suspend fun createBusiness(input: BusinessSetupInput) {
        mutex.withLock {
            val (workspace, actor) = identity()
            val epoch = generation
            val data = payload(
                "workspace_id" to workspace,
                "answers" to payload(
                    "preparesProducts" to input.answers.preparesProducts,
                    "resellsProducts" to input.answers.resellsProducts,
                    "givesCredit" to input.answers.givesCredit,
                    "buysOnCredit" to input.answers.buysOnCredit,
                    "hasEmployees" to input.answers.hasEmployees,
                    "takesOrders" to input.answers.takesOrders,
                    "tracksStock" to input.answers.tracksStock,
                ),
            )
            val response = api("POST", "bootstrap", data)
            accept(response, workspace, actor, epoch)
        }
    }

    override suspend fun formalizeBusiness(profile: FiscalProfile?) {
        // A null profile is sent as a JSON null value rather than omitted.
        command("business.formalize", payload("profile" to profile?.let(::fiscal)))
    }

    /**
     * Plain items are created as catalog drafts with family and category both set to "General".
     */
    override suspend fun addItem(input: ItemInput) {
        createCatalog(
            CatalogDraft(
                input.name,
                input.type,
                input.unitName,
                input.salePriceCents,
                CommercialDetails(family = "General", category = "General"),
            ),
        )
    }

    /**
     * Returns the id produced by the coordinator after it passes through resolve.
     */
    override suspend fun createCatalog(draft: CatalogDraft): String =
        inventoryWrite { workspace, actor -> inventory.create(workspace, actor, draft) }

    override suspend fun editCatalog(id: String, draft: CatalogDraft) {
        inventoryWrite { workspace, actor -> inventory.edit(workspace, actor, id, draft); id }
    }

    override suspend fun saveRecipe(
        productId: String,
        components: List<RecipeComponentInput>,
        expectedRevision: Long?,
    ) {
        // expectedRevision is omitted, not sent as null, when it is absent.
        val data = payload("id" to productId, "components" to components(components)).apply {
            expectedRevision?.let { put("expectedRevision", it) }
        }
        // Deterministic request id so the same recipe save is deduplicated
        val request = UUID.nameUUIDFromBytes(
            "${accountStore.current()?.id}|recipe|$data".toByteArray(),
        ).toString()
        // The derived request id replaces the random prefix that queuedCommand would otherwise
        // use.
        queuedCommand("recipe.save", data, request)
    }

    // This file shows part 10 of 11 of the class CloudBusinessRepository. This part holds the
    // write operations (bundles, transforms, incoming stock, sales, order advances and purchases)
    // that go through the shared inventory coordinator or the command queue.
    override suspend fun createBundle(draft: BundleDraft): String = inventoryWrite { workspace, actor ->
        inventory.bundle(workspace, actor, draft)
    }

    override suspend fun transform(input: TransformationInput) {
        inventoryWrite { workspace, actor ->
            val before = local.loadSnapshot()
            // The snapshot is read from the local repository because this class's loadSnapshot
            // would wait on the mutex inventoryWrite already holds, and kotlinx Mutex is not
            // reentrant.
            inventory.transform(workspace, actor, input, inventory.snapshot(workspace, actor, before))
            input.itemId
        }
    }

    /**
     * The draft's own request id is used as the prefix, so the same draft always maps to the same
     * prefix.
     */
    override suspend fun planIncoming(input: IncomingDraft) {
        queuedCommand(
            "incoming.plan",
            payload(
                "itemId" to input.itemId,
                "quantityMicro" to input.quantityMicro,
                "supplier" to input.supplier,
                "reference" to input.reference,
            ),
            input.requestId,
        )
    }

    /**
     * Each call gets a fresh random prefix.
     */
    override suspend fun cancelIncoming(id: String) = queuedCommand("incoming.cancel", payload("id" to id))

    override suspend fun createSale(input: SaleInput): String {
        // loadSnapshot takes and releases the lock before command takes it again. Items missing
        // from the snapshot, or every item when the snapshot is empty because access is blocked,
        // send expectedPrice as JSON null.
        val prices = loadSnapshot().items.associateBy { it.id }
        val lines = JSONArray()
        input.lines.forEach { line ->
            lines.put(
                payload(
                    "itemId" to line.itemId,
                    "quantityMicro" to line.quantityMicro,
                    "expectedPrice" to prices[line.itemId]?.salePriceCents,
                ),
            )
        }
        val data = payload(
            "customerId" to input.customerId,
            "lines" to lines,
            "paymentMethod" to input.paymentMethod.name,
            "channel" to input.channel.name,
            "asOrder" to input.asOrder,
            "liquidationQuoteHash" to input.liquidationQuoteHash,
        )
        // Throws IllegalArgumentException when the server confirms the sale without a result id.
        return requireNotNull(command("sale.create", data))
    }

    override suspend fun advanceOrder(
        saleId: String,
        newStatus: OrderStatus,
        paymentMethodOnCompletion: PaymentMethod,
    ) {
        command(
            "order.advance",
            payload(
                "id" to saleId,
                "status" to newStatus.name,
                "method" to paymentMethodOnCompletion.name,
            ),
        )
    }

    override suspend fun createPurchase(input: PurchaseInput) {
        val storedNotes = PurchaseCreditCodec.encode(input)
        val supplierDraft = input.supplierDraft
        val lines = JSONArray()
        input.lines.forEach { line ->
            val tracking = JSONArray()
            if (line.lotCode.isNotBlank()) {
                // Tracking is sent only for lines with a lot code; its quantity is quantityMicro
                // with three decimal places, for example 2500 becomes "2.500".
                tracking.put(
                    payload(
                        "quantity" to BigDecimal.valueOf(line.quantityMicro, 3).toPlainString(),
                        "lot_code" to line.lotCode,
                        "expires_on" to line.expiresOn,
                    ),
                )
            }
            lines.put(
                payload(
                    "itemId" to line.itemId,
                    "quantityMicro" to line.quantityMicro,
                    "unitCostCents" to line.unitCostCents,
                    "tracking" to tracking,
                ),
            )
        }
        // The supplier draft, when present, is nested as a name and phone object, and the notes
        // hold the encoding from PurchaseCreditCodec.
        queuedCommand(
            "purchase.create",
            payload(
                "supplierId" to input.supplierId,
                "supplierDraft" to supplierDraft?.let {
                    payload("name" to it.name, "phone" to it.phone)
                },
                "saveSupplier" to input.saveSupplier,
                "documentType" to input.documentType.name,
                "documentNumber" to input.documentNumber,
                "lines" to lines,
                "paymentMethod" to input.paymentMethod.name,
                "notes" to storedNotes,
                "incomingId" to input.incomingId,
            ),
            input.requestId,
        )
    }

    // This file shows the last part of CloudBusinessRepository, which sends the
    // business actions (expenses, contacts, payments, cash sessions, team members
    // and production batches) to the cloud and handles the demo-data refusal.
    override suspend fun addExpense(
        description: String,
        category: String,
        amountCents: Long,
        paymentMethod: PaymentMethod
    ) { command("expense.add", payload(
        "description" to description,
        "category" to category,
        "amountCents" to amountCents,
        "method" to paymentMethod.name
    )) }

    /**
     * A missing phone is sent as JSON null; the same applies to suppliers below.
     */
    override suspend fun addCustomer(name: String, phone: String?) {
        command("customer.add", payload("name" to name, "phone" to phone)) }

    override suspend fun addSupplier(name: String, phone: String?) {
        command("supplier.add", payload("name" to name, "phone" to phone)) }

    override suspend fun recordCustomerPayment(customerId: String, amountCents: Long, method: PaymentMethod) {
        command("customer.payment", payload(
            "id" to customerId, "amountCents" to amountCents, "method" to method.name
        )) }

    override suspend fun recordSupplierPayment(supplierId: String, amountCents: Long, method: PaymentMethod) {
        command("supplier.payment", payload(
            "id" to supplierId, "amountCents" to amountCents, "method" to method.name
        )) }

    override suspend fun openCashSession(openingCents: Long) {
        command("cash.open", payload("openingCents" to openingCents)) }

    override suspend fun closeCashSession(countedCents: Long, note: String?) {
        // The session id comes from a separate locked read; it is null when no session is open or
        // the snapshot is empty, and it is then sent as JSON null.
        val sessionId = loadSnapshot().cashSession?.id
        command("cash.close", payload(
            "countedCents" to countedCents, "note" to note, "sessionId" to sessionId
        ))
    }

    // The fourth and the last three inputs keep their defaults.
    override suspend fun produce(itemId: String, quantityMicro: Long) =
        transform(TransformationInput(itemId, quantityMicro, quantityMicro, reference = "Lote ${System.currentTimeMillis()}"))

    override suspend fun addTeamMember(name: String, role: String) {
        command("team.record", payload("name" to name, "role" to role)) }

    /**
     * Always throws IllegalStateException, so a cloud-bound business never receives sample data.
     */
    override suspend fun seedDemoData() = error(
        "Los datos de ejemplo no se cargan en un negocio conectado a la nube."
    )
}
