/*
 * Keeps a per-workspace, per-account mirror of a remote inventory service and queues local catalog
 * and stock changes for later delivery. Reads go through `snapshot`, `notices` and `resolve`,
 * which serve from the local cache, while `refresh` and `loadItem` pull server data into it. Every
 * mutating call validates its input, stores a job with `cache.enqueue` and wakes
 * `CloudSyncWorker`. `drain` later replays pending jobs in creation order through `execute`.
 * There, each job moves through numbered stages saved in the cache, so an interrupted job resumes
 * after its last confirmed step and re-sends the same stored request.
 */
package com.quameria.businessstarter.sync

import android.content.Context
import android.util.Base64
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.inventory.BundleDraft
import com.quameria.businessstarter.inventory.CatalogCodec
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.Gtin
import com.quameria.businessstarter.inventory.InventoryArea
import com.quameria.businessstarter.inventory.InventoryDecimal
import com.quameria.businessstarter.inventory.InventoryMath
import com.quameria.businessstarter.inventory.InventoryNotice
import com.quameria.businessstarter.inventory.QuickAdjustment
import com.quameria.businessstarter.inventory.TransformationInput
import com.quameria.businessstarter.inventory.area
import com.quameria.businessstarter.inventory.validateCatalog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * `guard` is called with the workspace and account ids before each remote request and again after
 * each response, before its result is used. What it enforces is decided by the caller.
 */
class SharedInventoryCoordinator(
    private val context: Context,
    private val local: SqliteBusinessRepository,
    private val account: AccountStore,
    private val guard: (String, String) -> Unit,
) {
    /**
     * All mirrored rows, details, ledgers, id bindings and queued jobs live in this cache over the
     * local sync database, keyed by workspace and account.
     */
    private val cache = InventoryMobileCache(local.syncDatabase)

    /**
     * Seeds the taxonomy from the bundled asset when none is cached yet. Any read or parse failure
     * is swallowed by `runCatching`, so the snapshot is still built without it.
     */
    fun snapshot(workspaceId: String, accountId: String, base: AppSnapshot): AppSnapshot {
        if (cache.get(workspaceId, accountId, "taxonomy") == null) {
            runCatching {
                context.assets.open("inventory-taxonomy-v2.json").bufferedReader().use { reader ->
                    cache.put(workspaceId, accountId, "taxonomy", "", JSONObject(reader.readText()))
                }
            }
        }
        return cache.snapshot(workspaceId, accountId, base)
    }

    fun notices(workspaceId: String, accountId: String): List<InventoryNotice> = cache.notices(workspaceId, accountId)

    /**
     * Maps a locally issued item id to the server id once `cache.bind` has linked them. It is
     * keyed by workspace only, not by account.
     */
    fun resolve(workspaceId: String, id: String) = cache.canonical(workspaceId, id)

    /**
     * URL-encodes a single query or path component as UTF-8. With `URLEncoder`, a space becomes
     * `+`.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Single gateway for inventory REST calls. It checks the path and body, adds the workspace
     * scope, and turns an explicit `success: false` reply into an `IllegalStateException` carrying
     * the server message.
     */
    private suspend fun api(
        workspaceId: String,
        accountId: String,
        method: String,
        path: String,
        body: JSONObject? = null,
        key: String? = null,
    ): JSONObject {
        guard(workspaceId, accountId)
        // Paths must be relative and free of `..`, so every request stays under `/v1/inventory/`.
        require(!path.contains("..") && !path.startsWith("/"))
        if (body != null) {
            // Ownership and actor fields may not be sent in the body; the workspace goes only in
            // the query string added below.
            check(listOf("organization_id", "workspace_id", "actor_id", "created_by", "approved_by").none(body::has))
        }
        // Chooses the query separator by whether the path already has one. For example, `context`
        // becomes `/v1/inventory/context?workspace_id=…`, while `items?page=2` becomes
        // `/v1/inventory/items?page=2&workspace_id=…`.
        val url = "/v1/inventory/$path${if ('?' in path) "&" else "?"}workspace_id=${enc(workspaceId)}"
        return account.inventoryRequest(method, url, body, key).also {
            guard(workspaceId, accountId)
            // A reply without a `success` field counts as success; only an explicit false fails.
            if (!it.optBoolean("success", true)) {
                error(it.optString("message", "Inventarios no confirmó la operación."))
            }
        }
    }

    /**
     * Re-downloads context, taxonomy and the full item list, then stamps the revision and time.
     * Outside `force`, it skips the work when the same revision was refreshed less than 60 000 ms
     * ago.
     */
    suspend fun refresh(workspaceId: String, accountId: String, revision: Long, force: Boolean = false) {
        guard(workspaceId, accountId)
        val refresh = cache.get(workspaceId, accountId, "refresh")
        if (!force && refresh != null && refresh.optLong("revision") == revision &&
            System.currentTimeMillis() - refresh.optLong("time") < 60_000L
        ) return
        val context = api(workspaceId, accountId, "GET", "context")
        // The context must name this workspace as its organization before anything from it is
        // cached.
        check(context.optJSONObject("organization")?.optString("id") == workspaceId) {
            "El contexto pertenece a otro negocio."
        }
        cache.put(workspaceId, accountId, "context", "", context)
        // The taxonomy is fetched again when its cached version differs from the context's, and
        // always on the first refresh (no stamp yet).
        if (cache.get(workspaceId, accountId, "taxonomy")?.optInt("version") != context.optInt("taxonomy_version") ||
            refresh == null
        ) {
            cache.put(
                workspaceId,
                accountId,
                "taxonomy",
                "",
                api(workspaceId, accountId, "GET", "taxonomy"),
            )
        }
        // Ids returned by any page. Cached rows missing from this set are treated as gone once
        // every page has loaded.
        val seen = mutableSetOf<String>()
        var page = 1
        do {
            val response = api(
                workspaceId,
                accountId,
                "GET",
                "items?page=$page&page_size=100&sort=name&direction=asc",
            )
            val rows = response.optJSONArray("rows")
                ?: error("La lista de inventario llegó incompleta.")
            objects(rows).forEach { row ->
                val id = row.getString("id")
                seen += id
                cache.put(workspaceId, accountId, "row", id, row)
            }
            // A missing `pages` value means a single page. For example, with `pages` = 3 the loop
            // fetches pages 1, 2 and 3, then breaks when `page` becomes 4.
            val pages = response.optInt("pages", 1)
            page++
            if (page > pages) break
            // Stop before the page cap so the previous copy stays intact.
            if (page > 10_000) throw IOException("El catálogo requiere otra página; se conserva la copia anterior.")
        } while (true)
        // Unseen rows are kept but marked `active` = 0 rather than deleted. This step and the
        // refresh stamp run only after the page loop finishes, so a failure mid-way leaves old
        // rows untouched and forces the next call to fetch again.
        cache.all(workspaceId, accountId, "row").filterNot { it.getString("id") in seen }.forEach { stale ->
            cache.put(workspaceId, accountId, "row", stale.getString("id"), stale.put("active", 0))
        }
        cache.put(workspaceId, accountId, "refresh", "", JSONObject().put("revision", revision).put("time", System.currentTimeMillis()))
    }

    /**
     * Loads one item's detail, a ledger page and the primary photo into the cache under the
     * canonical id. The photo step is best-effort, but detail and ledger failures propagate to the
     * caller.
     */
    suspend fun loadItem(workspaceId: String, accountId: String, id: String, page: Int = 1) {
        val canonical = resolve(workspaceId, id)
        // Returns early while an unsent stage-0 create for this id exists and no server id is
        // bound yet, since the server does not know the item.
        if (cache.jobs(workspaceId, accountId).any {
                it.getString("kind") == "create" && it.getString("item") == id &&
                    it.getString("state") != "SYNCED" && it.optInt("stage") == 0 && canonical == id
            }) return
        val response = api(workspaceId, accountId, "GET", "items/${enc(canonical)}")
        val item = response.getJSONObject("item")
        // The reply must describe the requested item and, when it names an organization, this
        // workspace.
        check(item.getString("id") == canonical &&
            (!item.has("organization_id") || item.getString("organization_id") == workspaceId))
        cache.put(workspaceId, accountId, "detail", canonical, response)
        val totals = response.getJSONObject("totals")
        // The cached list row is the item object with every `totals` key copied over it; a totals
        // key overwrites an item key of the same name.
        cache.put(
            workspaceId,
            accountId,
            "row",
            canonical,
            JSONObject(item.toString()).apply { totals.keys().forEach { put(it, totals.get(it)) } },
        )
        // Ledger pages are cached separately under the key `id:page`, for example `abc:2`, and
        // each is tagged with its item and page.
        val ledger = api(workspaceId, accountId, "GET", "ledger?item_id=${enc(canonical)}&page=$page&page_size=50")
        check(objects(ledger.optJSONArray("rows") ?: JSONArray()).all { it.getString("item_id") == canonical })
        cache.put(workspaceId, accountId, "ledger", "$canonical:$page", ledger.put("cached_item_id", canonical).put("cached_page", page))
        // Only the image flagged `is_primary` = 1 is downloaded; with no images or no primary one,
        // the method ends here.
        val hash = response.optJSONArray("images")?.let { images ->
            objects(images).firstOrNull { it.optInt("is_primary") == 1 }?.optString("media_hash")
        } ?: return
        // The media hash is used as a file name, so only 64 lowercase hex characters are accepted.
        if (!Regex("[a-f0-9]{64}").matches(hash)) return
        // Photo download failures are ignored, except cancellation, which is rethrown so coroutine
        // cancellation still propagates.
        runCatching {
            // Photos go into a folder under `noBackupFilesDir` named by a digest of the workspace
            // id, one folder per workspace.
            val directory = File(
                context.noBackupFilesDir,
                "mobile_inventory_photos/${sha256("$workspaceId".toByteArray())}",
            ).apply { mkdirs() }
            val destination = File(directory, "$hash.jpg")
            // A file already named by its hash is reused without downloading again.
            if (!destination.exists()) {
                guard(workspaceId, accountId)
                val payload = account.operationsRequest(
                    "GET",
                    "/v1/operations/media/$hash?workspace_id=${enc(workspaceId)}",
                )
                guard(workspaceId, accountId)
                val bytes = Base64.decode(payload.getString("data"), Base64.DEFAULT)
                // The decoded bytes must digest to the requested hash before anything is written.
                check(sha256(bytes) == hash)
                // Bytes are written to a `.tmp` file and then renamed, so a `.jpg` under the final
                // name only appears once fully written.
                val partial = File(directory, "$hash.tmp")
                partial.writeBytes(bytes)
                check(partial.renameTo(destination))
            }
            // The photo path is merged into any existing local details for the item.
            val details = cache.get(workspaceId, accountId, "local_details", canonical) ?: JSONObject()
            cache.put(workspaceId, accountId, "local_details", canonical, details.put("photoPath", destination.absolutePath))
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Validates the code with `Gtin`, searches the first 100 matching rows, and picks the first
     * whose normalized barcode equals it and that is active. A missing `active` field counts as
     * active. Returns null when nothing matches.
     */
    suspend fun lookup(workspaceId: String, accountId: String, code: String): String? {
        val value = Gtin.requireValid(code)
        val response = api(workspaceId, accountId, "GET", "items?q=${enc(value)}&page_size=100")
        val row = objects(response.optJSONArray("rows") ?: JSONArray()).firstOrNull {
            Gtin.normalize(it.optString("barcode")) == value && it.optInt("active", 1) == 1
        } ?: return null
        val id = row.getString("id")
        cache.put(workspaceId, accountId, "row", id, row)
        // The item is fully loaded before returning, so a failure here propagates even though a
        // match was found.
        loadItem(workspaceId, accountId, id)
        return row.getString("id")
    }

    /**
     * Builds the request fields shared by create, edit and bundle. A non-blank color is stored as
     * the `Color` attribute, replacing any attribute with that key. Blank brand and model fall
     * back to the fixed defaults below.
     */
    private fun catalogPayload(input: CatalogDraft): JSONObject {
        val attributes = buildMap {
            putAll(input.details.attributes)
            if (input.details.color.isNotBlank()) put("Color", input.details.color)
        }
        return JSONObject()
            .put("name", input.name.trim())
            .put("type", input.type.name)
            .put("unit", input.unit)
            .put("classification_id", input.details.classificationId)
            .put("brand_id", input.details.brandId.ifBlank { "sin_marca" })
            .put("model_id", input.details.modelId.ifBlank { "NONE" })
            .put("sale_price", InventoryDecimal.money(input.salePriceCents))
            .put("barcode", input.details.barcode)
            .put("description", input.details.description)
            .put("attributes", JSONObject(attributes))
            .put("variant_values", JSONObject(input.details.variantValues))
            .put("parent_id", input.details.baseItemId)
            .put("mobile_code", input.details.mobileCode)
            .put("minimum_micro", input.details.minimumMicro)
            .put("tracking", input.details.tracking)
            .put("cost_method", input.details.costMethod)
            .put("expiry_required", input.details.expiryRequired)
    }

    /**
     * Queues a new item under the draft's request id, which serves as job id, local item id and
     * return value until `resolve` can map it to a server id.
     */
    fun create(workspaceId: String, accountId: String, input: CatalogDraft): String {
        guard(workspaceId, accountId)
        validateCatalog(input)
        val id = input.requestId
        val payload = catalogPayload(input).put("item_id", id)
            .apply {
                // A non-blank barcode must be a valid GTIN and replaces the raw value set by
                // `catalogPayload`. Without a barcode, the cache assigns a mobile code instead.
                if (input.details.barcode.isNotBlank()) put("barcode", Gtin.requireValid(input.details.barcode))
                else put("mobile_code", cache.code(workspaceId, id))
            }
            .put("local_details", CatalogCodec.encode(input.details))
            .put("photo_path", input.details.photoPath)
        cache.enqueue(workspaceId, accountId, input.requestId, id, "create", payload)
        CloudSyncWorker.requestNow(context)
        return id
    }

    /**
     * Queues a bundle: an article plus at least one component, each with a positive per-unit
     * quantity. The job goes through the operations command endpoint rather than the REST item
     * endpoints.
     */
    fun bundle(workspaceId: String, accountId: String, input: BundleDraft): String {
        guard(workspaceId, accountId)
        validateCatalog(input.article)
        require(input.components.isNotEmpty()) { "Agrega componentes al paquete." }
        require(input.components.all { it.quantityMicroPerUnit > 0 })
        val id = input.article.requestId
        // The nested copy of the details is sent with `sku` and `photoPath` cleared.
        val details = JSONObject(CatalogCodec.encode(input.article.details))
            .put("sku", "")
            .put("photoPath", "")
        val article = JSONObject()
            .put("name", input.article.name)
            .put("type", input.article.type.name)
            .put("unit", input.article.unit)
            .put("salePriceCents", input.article.salePriceCents)
            .put("details", details)
        val components = JSONArray().apply {
            input.components.forEach {
                put(
                    JSONObject()
                        .put("componentItemId", it.componentItemId)
                        .put("quantityMicroPerUnit", it.quantityMicroPerUnit),
                )
            }
        }
        // The `data` object (article and components) is what `execute` sends. A mobile code is
        // always assigned here, whether or not a barcode exists.
        val payload = catalogPayload(input.article)
            .put("data", JSONObject().put("article", article).put("components", components))
            .put("local_details", CatalogCodec.encode(input.article.details))
            .put("mobile_code", cache.code(workspaceId, id))
        cache.enqueue(workspaceId, accountId, id, id, "bundle", payload)
        CloudSyncWorker.requestNow(context)
        return id
    }

    /**
     * Queues an update that carries `serverVersion` as `expected_version`. A negative version
     * means the item was never opened online, so the edit is refused.
     */
    fun edit(workspaceId: String, accountId: String, id: String, input: CatalogDraft) {
        guard(workspaceId, accountId)
        validateCatalog(input)
        // The item id is queued as given; `execute` resolves it to the server id when the job
        // runs.
        require(input.details.serverVersion >= 0) { "Conecta y abre la ficha para obtener su versión." }
        val payload = catalogPayload(input).put("expected_version", input.details.serverVersion)
            .put("local_details", CatalogCodec.encode(input.details))
            .put("photo_path", input.details.photoPath)
        cache.enqueue(workspaceId, accountId, input.requestId, id, "edit", payload)
        CloudSyncWorker.requestNow(context)
    }

    /**
     * Queues a photo upload for an item and records the path locally at once.
     */
    fun attachPhoto(workspaceId: String, accountId: String, id: String, path: String, operationId: String) {
        guard(workspaceId, accountId)
        require(id.isNotBlank())
        // The operation id must parse as a UUID; otherwise this throws `IllegalArgumentException`
        // before anything is queued.
        UUID.fromString(operationId)
        // The canonical form removes `..` segments and follows symlinks before the location check
        // below.
        val source = File(path).canonicalFile
        // The separator suffix keeps a sibling directory whose name merely starts with `files`
        // from passing the prefix test.
        require(
            source.path.startsWith(context.filesDir.canonicalPath + File.separator) ||
                source.path.startsWith(context.noBackupFilesDir.canonicalPath + File.separator),
        ) { "La foto debe estar en el almacenamiento privado de la aplicación." }
        // The file must exist and hold between 1 and 2 097 152 bytes, that is, up to 2 MiB.
        require(source.isFile && source.length() in 1..2_097_152L) { "La foto debe tener hasta 2 MB." }
        val canonical = resolve(workspaceId, id)
        cache.enqueue(
            workspaceId,
            accountId,
            operationId,
            canonical,
            "photo",
            JSONObject().put("path", source.path),
        )
        // Local details point at the new photo immediately, before the upload job runs.
        val current = cache.get(workspaceId, accountId, "local_details", canonical) ?: JSONObject()
        cache.put(workspaceId, accountId, "local_details", canonical, current.put("photoPath", source.path))
        CloudSyncWorker.requestNow(context)
    }

    /**
     * Queues a one-line stock adjustment. The location config must already be loaded from the
     * server.
     */
    fun adjust(workspaceId: String, accountId: String, input: QuickAdjustment) {
        guard(workspaceId, accountId)
        input.validate()
        val config = cache.access(workspaceId, accountId)
        check(config.loaded) { "Conecta para consultar la ubicación principal." }
        // If the item is not cached, its type is null and the principal warehouse is used.
        val item = cache.get(workspaceId, accountId, "row", resolve(workspaceId, input.itemId))
        val warehouse = if (item?.optString("type") in setOf("INPUT", "OPERATING_CONSUMABLE")) {
            config.rawWarehouse
        } else {
            config.principalWarehouse
        }
        // Outbound quantities are negated. For example, `quantityMicro` = 2 000 000 with `inbound`
        // false is sent as the quantity for -2 000 000.
        val payload = JSONObject()
            .put("reason", input.reason.code)
            .put("notes", input.notes)
            .put(
                "lines",
                JSONArray().put(
                    JSONObject()
                        .put("item_id", resolve(workspaceId, input.itemId))
                        .put("warehouse_id", warehouse)
                        .put("quantity", InventoryDecimal.quantity(if (input.inbound) input.quantityMicro else -input.quantityMicro))
                        .put("note", input.notes),
                ),
            )
        // The job's item stays the id as given, while the line itself already uses the resolved
        // id.
        cache.enqueue(workspaceId, accountId, input.requestId, input.itemId, "adjust", payload)
        CloudSyncWorker.requestNow(context)
    }

    /**
     * Queues a deactivation guarded by the expected version. The reason must be non-blank.
     */
    fun deactivate(workspaceId: String, accountId: String, id: String, version: Long, reason: String, operationId: String) {
        guard(workspaceId, accountId)
        require(reason.isNotBlank() && version >= 0)
        val payload = JSONObject().put("expected_version", version).put("reason", reason)
        cache.enqueue(workspaceId, accountId, operationId, id, "deactivate", payload)
        CloudSyncWorker.requestNow(context)
    }

    /**
     * Queues a production or kit document. Inputs come from the product's recipe in the given
     * snapshot, and the good quantity is the single output.
     */
    fun transform(workspaceId: String, accountId: String, input: TransformationInput, snapshot: AppSnapshot) {
        guard(workspaceId, accountId)
        val product = snapshot.items.firstOrNull { it.id == input.itemId } ?: error("Artículo no disponible.")
        val recipe = snapshot.recipes.filter { it.productItemId == product.id }
        require(recipe.isNotEmpty()) { "Configura la receta primero." }
        require(input.reference.isNotBlank() && input.plannedQuantityMicro > 0 && input.goodQuantityMicro > 0)
        if (product.details.isBundle) {
            // Bundles need the planned quantity to be a multiple of 1 000 micro units: 3 000
            // passes, 2 500 fails.
            require(input.plannedQuantityMicro % 1_000L == 0L) { "El bandeo requiere paquetes enteros." }
        }
        val config = cache.access(workspaceId, accountId)
        check(config.loaded) { "Conecta para obtener las ubicaciones." }
        val inputs = JSONArray().apply {
            recipe.forEach {
                val component = snapshot.items.find { item -> item.id == it.componentItemId } ?: error("Un componente no está disponible.")
                // A user-entered actual quantity for a component wins; otherwise consumption is
                // computed from the recipe ratio and the planned quantity.
                val actual = input.actualInputs.find { i -> i.componentItemId == it.componentItemId }
                    ?.quantityMicroPerUnit ?: InventoryMath.consumption(it.quantityMicroPerUnit, input.plannedQuantityMicro)
                put(JSONObject()
                    .put("item_id", resolve(workspaceId, component.id))
                    .put("warehouse_id", if (component.area() == InventoryArea.RAW) config.rawWarehouse else config.principalWarehouse)
                    .put("quantity", InventoryDecimal.quantity(actual)))
            }
        }
        val payload = JSONObject()
            .put("kind", if (product.details.isBundle) "KIT" else "TRANSFORM")
            .put("reference", input.reference)
            .put("notes", input.notes)
            .put("reason", "TRANSFORMATION")
            .put("expected_yield", InventoryDecimal.quantity(input.plannedQuantityMicro))
            .put("extra_cost", InventoryDecimal.money(input.extraCostCents))
            .put("inputs", inputs)
            .put("outputs", JSONArray().put(JSONObject().put("item_id", resolve(workspaceId, product.id)).put("warehouse_id", config.principalWarehouse).put("quantity", InventoryDecimal.quantity(input.goodQuantityMicro))))
        cache.enqueue(workspaceId, accountId, input.requestId, product.id, "transform", payload)
        CloudSyncWorker.requestNow(context)
    }

    /**
     * Queues an arbitrary command kind and data. The given id is both the job id and the command's
     * `operation_id`.
     */
    fun legacy(workspaceId: String, accountId: String, kind: String, data: JSONObject, id: String, item: String = "") {
        guard(workspaceId, accountId)
        cache.enqueue(workspaceId, accountId, id, item, "legacy", JSONObject().put("kind", kind).put("data", data))
        CloudSyncWorker.requestNow(context)
    }

    fun retry(workspaceId: String, accountId: String, id: String) {
        guard(workspaceId, accountId)
        cache.retry(workspaceId, accountId, id)
        CloudSyncWorker.requestNow(context)
    }

    /**
     * Runs due jobs oldest first. Synced, permanently failed and conflicting jobs are skipped, as
     * is any job whose `next_attempt` is still in the future (this includes jobs parked in
     * `REVIEW`).
     */
    suspend fun drain(workspaceId: String, accountId: String) {
        for (job in cache.jobs(workspaceId, accountId).sortedBy { it.optLong("created_at") }) {
            val state = job.getString("state")
            if (state in setOf("SYNCED", "FAILED_PERMANENT", "CONFLICT") ||
                job.optLong("next_attempt") > System.currentTimeMillis()
            ) continue
            guard(workspaceId, accountId)
            try {
                execute(workspaceId, accountId, job)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // IO errors, and server errors with status 5xx, 401, 404, 408 or 429, are
                // transient. A 409 becomes `CONFLICT`, and anything else, including an unknown job
                // kind, is permanent.
                val attempts = job.optInt("attempt") + 1
                val transient = error is IOException ||
                    (error is CloudApiException && (
                        error.status >= 500 || error.status in setOf(401, 404, 408, 429)
                        ))
                val code = error as? CloudApiException
                // The backoff doubles per attempt from 30 000 ms with the shift capped at 7:
                // attempt 1 waits 60 000 ms, attempt 3 waits 240 000 ms, and attempt 7 or later
                // waits 3 840 000 ms.
                cache.update(
                    job.getString("id"),
                    "state" to when {
                        transient -> "FAILED_RETRYABLE"
                        code?.status == 409 -> "CONFLICT"
                        else -> "FAILED_PERMANENT"
                    },
                    "error" to (error.message ?: "No se pudo completar la solicitud."),
                    "attempt" to attempts,
                    "next_attempt" to System.currentTimeMillis() +
                        (30_000L shl attempts.coerceAtMost(7)),
                )
                // A 401 is recorded and then rethrown, ending the whole drain.
                if (code?.status == 401) throw error
                // Permanent failures and any photo failure move on to the next job. A transient
                // failure of another kind stops the pass, so later jobs do not run ahead of it.
                if (!transient || job.getString("kind") == "photo") continue
                break
            }
        }
    }

    /**
     * Walks a payload in place and rewrites known id fields to server ids. Free-form maps such as
     * attributes and local details are skipped, and in arrays only object elements are visited.
     */
    private fun resolveReferences(workspaceId: String, source: JSONObject) {
        val skipped = setOf("attributes", "variant_values", "variantValues", "local_details")
        val ids = setOf("item_id", "itemId", "componentItemId", "productItemId", "parent_id", "baseItemId")
        // Keys are copied to a list first, because `put` changes the object during the walk.
        source.keys().asSequence().toList().forEach { key ->
            if (key in skipped) return@forEach
            when (val value = source.opt(key)) {
                is JSONObject -> resolveReferences(workspaceId, value)
                is JSONArray -> for (index in 0 until value.length()) value.optJSONObject(index)?.let {
                    resolveReferences(workspaceId, it)
                }
                is String -> if (key in ids) source.put(key, resolve(workspaceId, value))
            }
        }
    }

    /**
     * Sends one stage of a job through `api`. The first attempt freezes method, path, body and the
     * idempotency key `id_stage` (job `abc` at stage 1 gives `abc_1`) into the job's `wire` and
     * marks it `SENDING`. Later attempts resend that stored request unchanged.
     */
    private suspend fun call(
        workspaceId: String,
        accountId: String,
        job: JSONObject,
        method: String,
        path: String,
        payload: JSONObject,
    ): JSONObject {
        val id = job.getString("id")
        val current = cache.job(id)!!
        val stage = current.getInt("stage")
        // References are resolved every time, but a stored wire from an earlier attempt takes
        // precedence over this payload.
        resolveReferences(workspaceId, payload)
        val stored = current.getString("wire")
        val wire = if (stored.isNotBlank()) JSONObject(stored) else JSONObject()
            .put("method", method)
            .put("path", path)
            .put("body", payload)
            .put("key", "${id}_$stage")
            .also { cache.update(id, "wire" to it.toString(), "state" to "SENDING") }
        return api(
            workspaceId,
            accountId,
            wire.getString("method"),
            wire.getString("path"),
            wire.getJSONObject("body"),
            wire.getString("key"),
        )
    }

    /**
     * Records a stage's result and clears `wire`, so the next stage builds a fresh request with
     * its own idempotency key.
     */
    private fun advance(id: String, stage: Int, result: JSONObject) =
        cache.update(id, "stage" to stage, "result" to result.toString(), "wire" to "", "state" to "PENDING")

    private fun success(id: String) =
        cache.update(id, "state" to "SYNCED", "error" to "", "wire" to "")

    /**
     * Dispatches a job by kind. Each branch checks the stage saved in the cache and re-reads the
     * job after each `advance`, so a resumed job skips confirmed stages. An unrecognized kind
     * throws, and `drain` then marks the job permanently failed.
     */
    private suspend fun execute(workspaceId: String, accountId: String, job: JSONObject) {
        val id = job.getString("id")
        val kind = job.getString("kind")
        val item = resolve(workspaceId, job.getString("item"))
        val payload = JSONObject(job.getString("payload"))
        when (kind) {
            "create", "edit" -> {
                // Stage 0 saves the item, stage 1 sets the base price, stage 2 only refreshes.
                var state = cache.job(id)!!
                if (state.getInt("stage") == 0) {
                    // On the first create attempt with a valid barcode, an existing server item
                    // with that barcode is reused instead of creating a duplicate. Once a wire is
                    // stored, the lookup is skipped so a retry keeps the original request.
                    val existing = if (kind == "create" && Gtin.isValid(payload.optString("barcode")) && state.getString("wire").isBlank()) {
                        lookup(workspaceId, accountId, payload.getString("barcode"))
                    } else null
                    // Local-only fields and the sale price are removed from the item request; the
                    // price is sent separately in stage 1.
                    val body = JSONObject(payload.toString())
                    body.remove("local_details")
                    body.remove("photo_path")
                    body.remove("sale_price")
                    val result = existing?.let { JSONObject().put("id", it).put("existing", true) } ?: run {
                        val method = if (kind == "create") "POST" else "PATCH"
                        val path = if (kind == "create") "items" else "items/${enc(item)}"
                        call(workspaceId, accountId, state, method, path, body)
                    }
                    val canonical = result.getString("id")
                    // Links the locally issued id to the server id, so `resolve` and later jobs
                    // use the server id.
                    cache.bind(workspaceId, job.getString("item"), canonical)
                    // Local details are only stored for a newly created item, not one matched by
                    // barcode.
                    if (!result.optBoolean("existing")) cache.put(
                        workspaceId,
                        accountId,
                        "local_details",
                        canonical,
                        JSONObject(payload.optString("local_details", "{}")),
                    )
                    advance(id, 1, result); state = cache.job(id)!!
                }
                val canonical = JSONObject(state.getString("result")).getString("id")
                if (state.getInt("stage") == 1) {
                    // The base price is only set for `SERVICE` or `PREPARED` items with a positive
                    // price that were newly created.
                    val cents = InventoryDecimal.cents(payload.optString("sale_price", "0"))
                    if (payload.optString("type") in setOf("SERVICE", "PREPARED") && cents > 0 &&
                        !JSONObject(state.getString("result")).optBoolean("existing")
                    ) {
                        val savedWire = state.optString("wire")
                        // The current base price version and amount are read once and frozen into
                        // `wire`, so a retry sends the same expected values.
                        val price = if (savedWire.isNotBlank()) JSONObject(savedWire) else {
                            guard(workspaceId, accountId)
                            val current = account.inventoryRequest(
                                "GET",
                                "/v1/pricing/base/${enc(canonical)}?workspace_id=${enc(workspaceId)}",
                            )
                            guard(workspaceId, accountId)
                            JSONObject()
                                .put("item_id", canonical)
                                .put("unit_price_cents", cents)
                                .put("currency", current.getString("currency"))
                                .put("expected_price_version", current.getLong("price_version"))
                                .put("expected_price_cents", current.getLong("unit_price_cents"))
                                .put("reason", "Precio de artículo sin existencias")
                                .also { cache.update(id, "wire" to it.toString(), "state" to "SENDING") }
                        }
                        guard(workspaceId, accountId)
                        // Uses the fixed idempotency key `id_price`, so a repeat of this request
                        // carries the same key.
                        account.inventoryRequest(
                            "POST",
                            "/v1/pricing/base?workspace_id=${enc(workspaceId)}",
                            price,
                            "${id}_price",
                        )
                        guard(workspaceId, accountId)
                    }
                    advance(id, 2, JSONObject(state.getString("result"))); state = cache.job(id)!!
                }
                // Reloads the item, then queues a follow-up photo job `id_photo` for a local path.
                // Paths starting with `cloud:` and reused items get no photo job.
                loadItem(workspaceId, accountId, canonical)
                val photo = payload.optString("photo_path")
                if (photo.isNotBlank() && !photo.startsWith("cloud:") &&
                    !JSONObject(state.getString("result")).optBoolean("existing")
                ) {
                    cache.enqueue(
                        workspaceId,
                        accountId,
                        "${id}_photo",
                        canonical,
                        "photo",
                        JSONObject().put("path", photo),
                    )
                }
                success(id)
            }

            "photo" -> {
                var state = cache.job(id)!!
                if (state.getInt("stage") == 0) {
                    // The path is checked again when the job runs, with the same private-storage
                    // and size rules as `attachPhoto`.
                    val file = File(payload.getString("path")).canonicalFile
                    check(
                        file.path.startsWith(context.filesDir.canonicalPath + File.separator) ||
                            file.path.startsWith(context.noBackupFilesDir.canonicalPath + File.separator),
                    ) { "La foto no pertenece al almacenamiento privado." }
                    check(file.length() in 1..2_097_152L)
                    val bytes = file.readBytes()
                    val hash = sha256(bytes)
                    guard(workspaceId, accountId)
                    // Stage 0 uploads the bytes as base64 and requires the reply to echo the same
                    // hash, which becomes the stage result.
                    val media = account.operationsRequest(
                        "POST",
                        "/v1/operations/media",
                        JSONObject()
                            .put("workspace_id", workspaceId)
                            .put("sha256", hash)
                            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)),
                    )
                    guard(workspaceId, accountId); check(media.getString("sha256") == hash)
                    advance(id, 1, JSONObject().put("hash", hash)); state = cache.job(id)!!
                }
                // Stage 1 attaches the image only if the item does not already list this hash, so
                // repeating it after a partial success does not add a second copy. The item's
                // current version is sent as the expected version.
                val detail = api(workspaceId, accountId, "GET", "items/${enc(item)}")
                val hash = JSONObject(state.getString("result")).getString("hash")
                val images = detail.optJSONArray("images") ?: JSONArray()
                if (!objects(images).any { it.optString("media_hash") == hash }) call(
                    workspaceId,
                    accountId,
                    state,
                    "POST",
                    "items/${enc(item)}/images",
                    JSONObject().put("expected_version", detail.getJSONObject("item").getLong("version")).put("media_hash", hash).put("is_primary", true),
                )
                loadItem(workspaceId, accountId, item)
                success(id)
            }

            "adjust", "transform" -> {
                // Adjustments and transformations share a flow: create the document (stage 0),
                // read its status, and apply or complete it once it is ready.
                val prefix = if (kind == "adjust") "adjustments" else "transformations"
                var state = cache.job(id)!!
                if (state.getInt("stage") == 0) {
                    val result = call(workspaceId, accountId, state, "POST", prefix, payload)
                    advance(id, 1, result); state = cache.job(id)!!
                }
                val docId = JSONObject(state.getString("result")).getString("id")
                val detail = api(workspaceId, accountId, "GET", "$prefix/${enc(docId)}")
                val document = detail.getJSONObject("document")
                cache.put(workspaceId, accountId, "document", docId, detail)
                val status = document.getString("status")
                // An already applied or completed document finishes the job after reloading the
                // item.
                if (status == "APPLIED" || status == "COMPLETED") {
                    loadItem(workspaceId, accountId, item)
                    success(id)
                    return
                }
                // A cancelled, rejected or reversed document ends the job permanently with the
                // document number in the message.
                if (status == "CANCELLED" || status == "REJECTED" || status == "REVERSED") {
                    cache.update(
                        id,
                        "state" to "FAILED_PERMANENT",
                        "error" to "El documento ${document.optString("number")} fue ${status.lowercase()}. No se aplicó esta solicitud.",
                    ); return
                }
                // An adjustment must be `APPROVED`; a transformation may also proceed from
                // `DRAFT`. Otherwise the job is parked in `REVIEW` and becomes due again after 60
                // 000 ms.
                val ready = if (kind == "adjust") status == "APPROVED" else status in setOf("DRAFT", "APPROVED")
                if (!ready) {
                    cache.update(
                        id,
                        "state" to "REVIEW",
                        "error" to "${document.optString("number", docId)}: requiere aprobación en Acme Portal. La existencia no cambió.",
                        "next_attempt" to System.currentTimeMillis() + 60_000L,
                    )
                    return
                }
                // Applying an adjustment sends only the ids of lines whose status is `APPROVED`,
                // guarded by the document version.
                val finish = JSONObject().put("expected_version", document.getLong("version"))
                if (kind == "adjust") {
                    val ids = objects(detail.optJSONArray("lines") ?: JSONArray())
                        .filter { it.optString("status") == "APPROVED" }.map { it.getString("id") }
                    finish.put("line_ids", JSONArray(ids))
                }
                val suffix = if (kind == "adjust") "/apply" else "/complete"
                val result = call(workspaceId, accountId, state, "POST", "$prefix/${enc(docId)}$suffix", finish)
                // The apply result is stored inside the stage result before the item is reloaded
                // and the job marked synced.
                advance(id, 2, JSONObject(state.getString("result")).put("applied", result))
                loadItem(workspaceId, accountId, item)
                success(id)
            }

            "deactivate" -> {
                // The job is not re-read after `advance`, which is fine here because nothing later
                // uses its state.
                val state = cache.job(id)!!
                if (state.getInt("stage") == 0) {
                    val result = call(workspaceId, accountId, state, "POST", "items/${enc(item)}/deactivate", payload)
                    advance(id, 1, result)
                }
                loadItem(workspaceId, accountId, item)
                success(id)
            }

            "bundle" -> {
                // Stage 0 sends a `bundle.create` command, with this job id as `operation_id` and
                // `base_revision` -1, frozen in `wire` like `call` does.
                var state = cache.job(id)!!
                if (state.getInt("stage") == 0) {
                    val data = payload.getJSONObject("data")
                    resolveReferences(workspaceId, data)
                    val stored = state.getString("wire")
                    val wire = if (stored.isNotBlank()) JSONObject(stored) else JSONObject()
                        .put("workspace_id", workspaceId).put("operation_id", id).put("kind", "bundle.create")
                        .put("payload", data).put("base_revision", -1)
                        .also { cache.update(id, "wire" to it.toString(), "state" to "SENDING") }
                    guard(workspaceId, accountId)
                    val result = account.operationsRequest("POST", "/v1/operations/command", wire)
                    guard(workspaceId, accountId)
                    // The command must report success for this workspace before its `result_id` is
                    // accepted.
                    check(result.optBoolean("success") && result.getString("workspace_id") == workspaceId) {
                        "El paquete no fue confirmado."
                    }
                    val resultId = result.getString("result_id")
                    // Links the bundle's local id to the returned id and stores its local details
                    // under the new id.
                    cache.bind(workspaceId, job.getString("item"), resultId)
                    cache.put(workspaceId, accountId, "local_details", resultId, JSONObject(payload.getString("local_details")))
                    advance(id, 1, JSONObject().put("id", resultId)); state = cache.job(id)!!
                }
                loadItem(workspaceId, accountId, JSONObject(state.getString("result")).getString("id"))
                success(id)
            }

            "legacy" -> {
                // Runs in a single step with no stage check. A stored wire is replayed as sent.
                // Otherwise the data is resolved and sent with the job's own revision, or -1 when
                // none was stored.
                val state = cache.job(id)!!
                val data = payload.getJSONObject("data")
                resolveReferences(workspaceId, data)
                // For `recipe.save`, the recipe's own `id` is resolved too, since `id` is not
                // among the keys `resolveReferences` rewrites.
                if (payload.getString("kind") == "recipe.save") {
                    val recipe = payload.getJSONObject("data")
                    recipe.put("id", resolve(workspaceId, recipe.getString("id")))
                }
                val stored = state.getString("wire")
                val wire = if (stored.isNotBlank()) JSONObject(stored) else JSONObject()
                    .put("workspace_id", workspaceId).put("operation_id", id).put("kind", payload.getString("kind"))
                    .put("payload", payload.getJSONObject("data")).put("base_revision", payload.optLong("revision", -1))
                    .also { cache.update(id, "wire" to it.toString(), "state" to "SENDING") }
                guard(workspaceId, accountId)
                val result = account.operationsRequest("POST", "/v1/operations/command", wire)
                guard(workspaceId, accountId)
                check(result.getString("workspace_id") == workspaceId && result.optBoolean("success")) {
                    "No se confirmó la operación."
                }
                // The full command reply is kept as the job result before marking it synced.
                cache.update(id, "result" to result.toString())
                success(id)
            }

            else -> error("Tipo de operación local no reconocido; no se envió al servidor.")
        }
    }
}
