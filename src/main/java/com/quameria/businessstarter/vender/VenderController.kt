/*
 * Tracks the signed-in vendor identity, issues the vendor API requests for it and publishes the
 * results as one VenderState flow. bind resolves the identity, resets in-flight work, restores any
 * saved pending operation and a recent cached context, then calls refresh to fetch the live
 * context. submit writes an operation to FoodPendingStore before sending it, so bind can restore
 * it after a restart and retry can resend it. The request methods capture the identity and epoch
 * they started with and drop their results through matches once either changes. Context fetches
 * and detail reads also carry serial counters, so a newer request supersedes an older one.
 */
package com.quameria.businessstarter.vender

import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.food.FoodPendingStore
import com.quameria.businessstarter.organization.MobileBranchSession
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The primary constructor takes the identity source and transport as plain values, so both can be
 * replaced without an AccountStore.
 */
class VenderController internal constructor(
    private val scope: CoroutineScope,
    internal val store: FoodPendingStore,
    private val current: () -> VenderIdentity?,
    internal val transport: VenderTransport,
    internal val changed: () -> Unit = {},
) {
    // Derives the identity from the account's current record. It yields null when there is no
    // record, when profile selection is still required, or when the record has no workspace.
    constructor(
        account: AccountStore,
        scope: CoroutineScope,
        store: FoodPendingStore,
        changed: () -> Unit = {},
    ) : this(
        scope = scope,
        store = store,
        current = { account.current()?.takeUnless { it.profileSelectionRequired }?.let { record ->
            record.workspace?.let { workspace ->
                VenderIdentity(
                    record.id,
                    workspace.id,
                    MobileBranchSession.branchFor(record.id, workspace.id),
                    MobileBranchSession.scopeFor(record.id, workspace.id),
                )
            }
        } },
        transport = object : VenderTransport {
            // Every transport request is delegated to the account's operationsRequest.
            override suspend fun request(method: String, path: String, body: JSONObject?): JSONObject =
                account.operationsRequest(method, path, body)
        },
        changed = changed,
    )

    // The identity the controller is bound to. Only bind changes it, and it may lag behind
    // current() until bind or refresh notices the difference.
    private var identity: VenderIdentity? = null
    // Bumped on each identity change. Request coroutines compare it through matches, so work
    // started under an older identity is discarded.
    private var epoch = 0L
    // Sequence number for load reads. load and dismissDetail bump it, which makes any earlier
    // read's result stale.
    private var serial = 0L
    // Sequence number for context fetches. Only the fetch whose serial is still current may write
    // its result, error or loading flag.
    internal var contextSerial = 0L
    internal var contextJob: Job? = null
    private var readJob: Job? = null
    private var listening = false
    // Set while receiveAlerts is acknowledging alerts, so overlapping passes cannot post the same
    // alerts twice.
    private var acking = false
    internal val mutable = MutableStateFlow(VenderState())
    val state: StateFlow<VenderState> = mutable.asStateFlow()
    // The operation that has been persisted but not yet confirmed. While it is non-null, submit
    // and point are refused. An object carrying only an "unreadable" flag marks a stored operation
    // that failed validation.
    internal var pending: JSONObject? = null
    private val photos = PhotoCache()
    private val announced = mutableSetOf<String>()

    // Enabling starts a pass immediately. Disabling only stops later passes; it does not cancel
    // one already running.
    fun listenForAlerts(value: Boolean) {
        listening = value
        if (value) receiveAlerts()
    }

    // Form-style URL encoding, so a space becomes "+". Every query value and path segment built
    // below goes through it.
    internal fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    // True only when the captured identity is still the bound one, is still what current()
    // reports, and no rebind has happened since startEpoch.
    internal fun matches(who: VenderIdentity, startEpoch: Long) =
        identity == who && current() == who && epoch == startEpoch

    // Returns early when the identity is unchanged. Otherwise it invalidates everything tied to
    // the old identity before loading state for the new one.
    fun bind() {
        val next = current()
        if (identity == next) return
        identity = next
        epoch += 1
        serial += 1
        // Cancelling the jobs and bumping every counter makes any coroutine still running fail its
        // matches or serial check.
        readJob?.cancel()
        contextJob?.cancel()
        contextSerial += 1
        pending = null
        acking = false
        announced.clear()
        photos.evictAll()
        var error: String? = null
        if (next != null) {
            try {
                // The pending operation is stored under the bare identity key. It is accepted only
                // if its workspace matches, its operation_id parses as a UUID and its payload is
                // an object.
                store.read(next.key)?.let { raw ->
                    JSONObject(raw).also { operation ->
                        check(operation.getString("workspace_id") == next.workspace)
                        UUID.fromString(operation.getString("operation_id"))
                        operation.getJSONObject("payload")
                        pending = operation
                    }
                }
            } catch (_: Exception) {
                // Any parse or validation failure leaves an unreadable marker instead of null.
                // This keeps submit blocked, and retry ignores the marker, so the operation cannot
                // be recorded twice.
                error = "La operación guardada necesita revisión; no la registres de nuevo."
                pending = JSONObject().put("unreadable", true)
            }
        }
        val cached = next?.let { actor ->
            runCatching {
                // The cached context is used only if it was stored less than 21,600,000 ms (six
                // hours) ago and matches the workspace, branch and actor. A missing "at" counts as
                // 0, which gives a huge age and rejects the entry. A timestamp in the future gives
                // a negative age, which is also rejected.
                store.read("${actor.key}|context_cache_v56")?.let { raw ->
                    JSONObject(raw).takeIf { value ->
                        val age = System.currentTimeMillis() - value.optLong("at", 0L)
                        age in 0L..21_600_000L &&
                            value.optString("workspace") == actor.workspace &&
                            value.optString("branch") == actor.branch &&
                            value.optString("actor") == actor.actor
                    }?.let { JSONObject(it.getString("context")) }
                        ?.takeIf { it.optString("workspace_id") == actor.workspace }
                }
            }.getOrNull()
        }
        // Starts with submitting true whenever an operation was restored, so the UI shows it as
        // unresolved. cached records that the context is a stored copy rather than live data.
        mutable.value = VenderState(
            context = cached, submitting = pending != null, error = error,
            selectedPoint = cached?.optString("selectedPointId").orEmpty(), cached = cached != null,
        )
        // refresh sees identity == current() and starts the live fetch right away.
        if (next != null) refresh()
    }

    // Negative offsets are ignored. Cancelling contextJob matters because refresh does nothing
    // while a fetch is still active.
    fun queuePage(quote: Boolean, offset: Int) {
        if (offset < 0) return
        contextJob?.cancel()
        contextJob = null
        mutable.value = if (quote) mutable.value.copy(loading = false, quoteOffset = offset)
        else mutable.value.copy(loading = false, orderOffset = offset)
        refresh()
    }

    // Picking the current bucket again does nothing. Otherwise the context serial is bumped before
    // cancelling, so a response for the old bucket is discarded even if it arrives before
    // cancellation takes effect. The order offset also restarts at 0.
    fun queueBucket(bucket: String) {
        if (bucket == mutable.value.orderBucket) return
        contextSerial += 1
        contextJob?.cancel()
        contextJob = null
        mutable.value = mutable.value.copy(orderOffset = 0, orderBucket = bucket)
        refresh()
    }

    // Switching points is refused while an operation is unresolved. Clearing context makes the
    // following refresh show loading, because loading is set only when context is null.
    fun point(id: String) {
        if (mutable.value.submitting || pending != null) return
        mutable.value = mutable.value.copy(
            selectedPoint = id, context = null, loading = false, warning = null, history = null, breakdown = null,
            orderOffset = 0, quoteOffset = 0,
        )
        contextJob?.cancel()
        contextJob = null
        refresh()
    }

    // Drafts are kept per identity and mode under "key|draft|mode". The result is null when no
    // identity is bound or nothing is stored.
    fun draft(mode: String): JSONObject? = identity?.let { store.read("${it.key}|draft|$mode") }?.let(::JSONObject)
    fun acknowledgeDiscardedCart() { mutable.value = mutable.value.copy(discardedCartNotice = false) }
    fun clearNotice() { mutable.value = mutable.value.copy(notice = null) }

    fun consumeCompletion() { mutable.value = mutable.value.copy(completionTitle = "", completionMessage = "", completionNote = "") }

    // Copies the value through its string form, so later changes by the caller do not reach the
    // stored draft. SALE and ORDER drafts are stamped with the current shift's id and operating
    // day, or empty strings when there is no shift. expireDrafts compares against these stamps.
    fun saveDraft(mode: String, value: JSONObject) {
        val who = identity ?: return
        val next = JSONObject(value.toString())
        val shift = mutable.value.context?.optJSONObject("shift")
        if (mode in setOf("SALE", "ORDER")) {
            next.put("_sessionId", shift?.optString("id").orEmpty())
            next.put("_operatingDay", shift?.optString("operatingDay").orEmpty())
        }
        store.save("${who.key}|draft|$mode", next.toString())
    }

    // Skipped while an operation is pending, so its draft survives. A draft is kept only if a
    // shift exists, the shift is not marked previousDay, and both stamps equal the shift's values.
    // For example, a draft stamped with session "s1" is cleared once the shift id becomes "s2".
    // Any clearing bumps cartEpoch and raises the discarded-cart notice.
    private fun expireDrafts(context: JSONObject) {
        if (pending != null) return
        val shift = context.optJSONObject("shift")
        var changed = false
        listOf("SALE", "ORDER").forEach { mode ->
            val stored = draft(mode) ?: return@forEach
            val same = shift != null && !shift.optBoolean("previousDay") &&
                stored.optString("_sessionId") == shift.optString("id") &&
                stored.optString("_operatingDay") == shift.optString("operatingDay")
            if (!same) {
                clearDraft(mode)
                changed = true
            }
        }
        if (changed) {
            mutable.value = mutable.value.copy(cartEpoch = mutable.value.cartEpoch + 1, discardedCartNotice = true)
        }
    }

    fun clearDraft(mode: String) {
        identity?.let { store.clear("${it.key}|draft|$mode") }
    }

    fun clearError() {
        mutable.value = mutable.value.copy(error = null)
    }

    // Rebinds first when the identity has changed. While a fetch is still active the call is a
    // no-op, so callers that want new parameters cancel contextJob first.
    fun refresh() {
        if (identity != current()) return bind()
        val who = identity ?: return
        val startEpoch = epoch
        if (contextJob?.isActive == true) return
        // Paging and point parameters are captured now, so later state changes cannot alter the
        // request that is already in flight.
        val requestedPoint = mutable.value.selectedPoint
        val requestOrderOffset = mutable.value.orderOffset
        val requestQuoteOffset = mutable.value.quoteOffset
        val requestOrderBucket = mutable.value.orderBucket
        contextSerial += 1
        val requestSerial = contextSerial
        // The spinner is shown only when there is no context to display, so refreshing over
        // existing data does not flash a loading state.
        mutable.value = mutable.value.copy(loading = mutable.value.context == null)
        contextJob = scope.launch {
            try {
                // The fetch is cut off after 16,000 ms, and that timeout is handled separately
                // below.
                val context = withTimeout(16_000) {
                    transport.request(
                        "GET",
                        "/v1/vender/context?workspace_id=${enc(who.workspace)}" +
                            (if (who.branch.isBlank()) "" else "&branchId=${enc(who.branch)}") +
                            (if (requestedPoint.isNullOrBlank()) "" else "&pointId=${enc(requestedPoint)}") +
                            "&orderOffset=$requestOrderOffset&quoteOffset=$requestQuoteOffset" +
                            requestOrderBucket?.let { "&orderBucket=${enc(it)}" }.orEmpty(),
                        null,
                    )
                }
                // Drops the response if the identity changed or a newer fetch was started.
                if (!matches(who, startEpoch) || requestSerial != contextSerial) return@launch
                check(context.getString("workspace_id") == who.workspace)
                expireDrafts(context)
                val cacheEnvelope = JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("actor", who.actor)
                    .put("workspace", who.workspace)
                    .put("branch", who.branch)
                    .put("context", context.toString())
                // Contexts longer than 350,000 characters are not cached. The write runs on
                // Dispatchers.IO.
                if (context.toString().length <= 350_000) {
                    withContext(Dispatchers.IO) { store.save("${who.key}|context_cache_v56", cacheEnvelope.toString()) }
                }
                val previous = mutable.value.context
                val capabilities = context.optJSONObject("capabilities")
                val analyticsAvailable = capabilities?.optBoolean("salesAnalytics") == true
                val breakdown = mutable.value.breakdown
                // Keeps the previous object when the content is identical. A selectedPointId that
                // is blank or the literal "null" becomes "". History is kept when salesHistory is
                // enabled; otherwise only a history with premium explicitly false survives.
                // Analytics in the breakdown are nulled when salesAnalytics is off.
                mutable.value = mutable.value.copy(context = if (previous?.toString() == context.toString()) previous else context, error = null, selectedPoint = context.optString("selectedPointId").takeIf { it.isNotBlank() && it != "null" }.orEmpty(), history = if (capabilities?.optBoolean("salesHistory") == true) mutable.value.history else mutable.value.history?.takeIf { it.has("premium") && !it.optBoolean("premium") }, breakdown = if (!analyticsAvailable && breakdown?.optJSONObject("analytics") != null) JSONObject(breakdown.toString()).put("analytics", JSONObject.NULL) else breakdown, cached = false)
                // A fresh context may list new alerts, so this starts another acknowledgement
                // pass.
                receiveAlerts()
            } catch (_: TimeoutCancellationException) {
                // TimeoutCancellationException is itself a CancellationException, so this clause
                // must come before the general one. A timeout is then treated as a failure rather
                // than being rethrown. The state is marked cached when older context is still
                // shown.
                if (matches(who, startEpoch) && requestSerial == contextSerial) mutable.value = mutable.value.copy(error = "Sin conexión actualizada. Mostramos la última información guardada; no registres nuevas operaciones hasta reconectar.", cached = mutable.value.context != null)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (!matches(who, startEpoch) || requestSerial != contextSerial) return@launch
                val fallback = mutable.value.context != null
                // If a context is already displayed, it stays visible as the fallback and is
                // marked cached, which blocks submit.
                mutable.value = mutable.value.copy(error = if (fallback) "No se pudo actualizar; puedes revisar la copia guardada y reintentar." else "No se pudo cargar la operación. Reintenta cuando tengas conexión.", cached = fallback)
            } finally { if (identity == who && epoch == startEpoch && requestSerial == contextSerial) mutable.value = mutable.value.copy(loading = false) }
        }
    }

    // Refused when the identity is out of date, when the shown context is only a cached copy, or
    // when an operation is unresolved. Each refusal reports a failure through done instead of
    // throwing.
    fun submit(kind: String, payload: JSONObject, done: (Result<String>) -> Unit = {}) {
        val who = identity?.takeIf { current() == it } ?: return done(Result.failure(IllegalStateException("Revalida tu sesión.")))
        if (mutable.value.cached) return done(Result.failure(IllegalStateException("La copia está sin confirmar. Conecta para registrar una operación sin riesgo de duplicarla.")))
        if (pending != null || mutable.value.submitting) return done(Result.failure(IllegalStateException("Primero confirma el resultado de la operación pendiente.")))
        // A fresh operation_id is generated for each submission. The payload is deep-copied so the
        // caller cannot change it after it is saved.
        val operation = JSONObject()
            .put("workspace_id", who.workspace)
            .apply { if (who.branch.isNotBlank()) put("branch_id", who.branch) }
            .put("operation_id", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("payload", JSONObject(payload.toString()))
        // The operation is persisted before pending is set. If the save fails, nothing is marked
        // pending and the failure goes to done.
        try {
            store.save(who.key, operation.toString())
        } catch (error: Exception) {
            return done(Result.failure(error))
        }
        pending = operation
        mutable.value = mutable.value.copy(submitting = true)
        // The epoch captured at launch is passed along, and retry is false.
        scope.launch { sendCommand(false, this@VenderController, who, operation, epoch, done) }
    }

    // Does not check current(). It ignores unreadable markers, and it does nothing while a
    // submission is in progress.
    fun retry(done: (Result<String>) -> Unit = {}) {
        val who = identity ?: return
        val operation = pending ?: return
        if (operation.optBoolean("unreadable") || mutable.value.submitting) return
        scope.launch { sendCommand(true, this@VenderController, who, operation, epoch, done) }
    }

    // Sends only the ids, not the payload, and chooses the retry path when retry is true.
    private fun send(who: VenderIdentity, operation: JSONObject, retry: Boolean, callback: (Result<String>) -> Unit) {
        val startEpoch = epoch
        mutable.value = mutable.value.copy(sending = true, error = null)
        scope.launch {
            try {
                val response = transport.request("POST", if (retry) "/v1/vender/operations/retry" else "/v1/vender/operations", JSONObject().put("workspace_id", who.workspace).apply { if (who.branch.isNotBlank()) put("branch_id", who.branch) }.put("operation_id", operation.getString("operation_id")))
                if (!matches(who, startEpoch)) return@launch
                check(response.getString("workspace_id") == who.workspace)
                // After confirmation, the draft for the matching mode is cleared: ORDER for
                // ORDER_SUBMIT, SALE for any other kind. The stored operation is then removed,
                // ending the pending state.
                clearDraft(if (operation.getString("kind") == "ORDER_SUBMIT") "ORDER" else "SALE")
                store.clear(who.key)
                pending = null
                val point = response.optString("pointId")
                val orderKind = response.optString("orderKind")
                val quote = orderKind == "QUOTE"
                val confirmed = response.optString("status") == "CONFIRMED"
                // A QUOTE order gets the quote message whatever its status. Otherwise CONFIRMED
                // decides between the confirmed and pending-confirmation texts.
                val message = when {
                    operation.getString("kind") != "ORDER_SUBMIT" -> if (confirmed) "Venta registrada y confirmada." else "Venta recibida y queda pendiente de confirmación operativa."
                    quote -> "Presupuesto registrado. Consulta su seguimiento y escanea el código al entregar."
                    confirmed -> "Pedido registrado y confirmado."
                    else -> "Pedido recibido y pendiente de confirmación operativa."
                }
                val followup = if (operation.getString("kind") == "ORDER_SUBMIT") "Avisa al cliente que puede seguir el estado desde su enlace público." else ""
                withContext(Dispatchers.Main) {
                    // Moves the view to the point and bucket the server reports; a missing field
                    // becomes "". It then refreshes to show the recorded operation.
                    mutable.value = mutable.value.copy(sending = false, submitting = false, warning = null, selectedPoint = point, orderBucket = orderKind, completionTitle = "Listo", completionMessage = message, completionNote = followup)
                    callback(Result.success(message))
                    refresh()
                }
            } catch (error: SecurityException) {
                // A SecurityException discards the stored operation entirely and notifies changed.
                if (matches(who, startEpoch)) {
                    store.clear(who.key)
                    pending = null
                    mutable.value = mutable.value.copy(sending = false, submitting = false)
                    changed()
                    withContext(Dispatchers.Main) { callback(Result.failure(error)) }
                }
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { if (matches(who, startEpoch)) { mutable.value = mutable.value.copy(sending = false, error = humanFailure("No se pudo confirmar", error), availability = if (error.message.orEmpty().contains("agotado", true)) "EXHAUSTED" else mutable.value.availability); withContext(Dispatchers.Main) { callback(Result.failure(error)) } } }
        }
    }

    // Each call cancels the previous read and takes a new serial, so only the latest read reports.
    // A stale result or failure is dropped without calling done. Only the "detail" path is also
    // stored in state.
    fun load(path: String, params: Map<String, String> = emptyMap(), done: (Result<JSONObject>) -> Unit = {}) {
        val who = identity ?: return
        val startEpoch = epoch
        val requestSerial = ++serial
        readJob?.cancel()
        mutable.value = mutable.value.copy(error = null, reading = true)
        readJob = scope.launch {
            try {
                // Every param key and value is URL-encoded and appended in the map's iteration
                // order.
                val value = transport.request("GET", "/v1/vender/$path?workspace_id=${enc(who.workspace)}${if (who.branch.isBlank()) "" else "&branchId=${enc(who.branch)}"}${params.entries.joinToString("") { "&${enc(it.key)}=${enc(it.value)}" }}", null)
                if (!matches(who, startEpoch) || requestSerial != serial) return@launch
                check(value.getString("workspace_id") == who.workspace)
                withContext(Dispatchers.Main) { if (path == "detail") mutable.value = mutable.value.copy(detail = value); done(Result.success(value)) }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { if (matches(who, startEpoch) && requestSerial == serial) withContext(Dispatchers.Main) { done(Result.failure(error)) } }
            finally { if (matches(who, startEpoch) && requestSerial == serial) mutable.value = mutable.value.copy(reading = false) }
        }
    }

    // Unlike load, this does not cancel other reads or use a serial. It throws if no identity is
    // bound, and throws "La sesión cambió." if the identity changed or the response names another
    // workspace.
    suspend fun query(path: String, params: Map<String, String> = emptyMap()): JSONObject {
        val who = identity ?: error("Selecciona un negocio.")
        val startEpoch = epoch
        val value = transport.request("GET", "/v1/vender/$path?workspace_id=${enc(who.workspace)}${if (who.branch.isBlank()) "" else "&branchId=${enc(who.branch)}"}${params.entries.joinToString("") { "&${enc(it.key)}=${enc(it.value)}" }}", null)
        check(matches(who, startEpoch) && value.getString("workspace_id") == who.workspace) { "La sesión cambió." }
        return value
    }

    // Bumping serial makes an in-flight load ignore its own result even if cancellation arrives
    // late.
    fun dismissDetail() { serial += 1; readJob?.cancel(); mutable.value = mutable.value.copy(reading = false, warning = null, detail = null) }

    // The response's workspace is not compared. done is invoked from the launched coroutine
    // without switching context.
    fun price(payload: JSONObject, done: (Result<JSONObject>) -> Unit) {
        val who = identity ?: return
        val startEpoch = epoch
        mutable.value = mutable.value.copy(reading = true)
        scope.launch {
            try {
                val value = transport.request("POST", "/v1/vender/price", JSONObject().put("workspace_id", who.workspace).apply { if (who.branch.isNotBlank()) put("branch_id", who.branch) }.put("payload", payload))
                if (matches(who, startEpoch)) done(Result.success(value))
            } catch (error: CancellationException) { throw error } catch (error: Exception) { if (matches(who, startEpoch)) done(Result.failure(error)) }
            finally { if (matches(who, startEpoch)) mutable.value = mutable.value.copy(reading = false) }
        }
    }

    // Checks the response workspace before reporting success. Unlike price, it does not set the
    // reading flag.
    fun saveBranding(payload: JSONObject, done: (Result<JSONObject>) -> Unit) {
        val who = identity ?: return
        val startEpoch = epoch
        scope.launch {
            try {
                val value = transport.request(
                    "POST",
                    "/v1/vender/branding",
                    JSONObject()
                        .put("workspace_id", who.workspace)
                        .apply { if (who.branch.isNotBlank()) put("branch_id", who.branch) }
                        .put("payload", payload),
                )
                if (matches(who, startEpoch)) {
                    check(value.getString("workspace_id") == who.workspace)
                    done(Result.success(value))
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { if (matches(who, startEpoch)) done(Result.failure(error)) }
        }
    }

    // Accepts only "cloud:" followed by 64 lowercase hex characters. Anything else returns null
    // without a request.
    suspend fun photo(reference: String): ByteArray? {
        val who = identity ?: return null
        val startEpoch = epoch
        if (!Regex("cloud:[a-f0-9]{64}").matches(reference)) return null
        // Cache entries are scoped to the identity key, and bind evicts the whole cache.
        val key = "${who.key}|$reference"
        photos.get(key)?.let { return it }
        val hash = reference.removePrefix("cloud:")
        val response = transport.request(
            "GET",
            "/v1/operations/media/$hash?workspace_id=${enc(who.workspace)}",
            null,
        )
        if (!matches(who, startEpoch)) return null
        // Decodes the media off the main thread and checks it against its content hash.
        val bytes = withContext(Dispatchers.Default) {
            val decoded = Base64.getDecoder().decode(response.getString("data"))
            val digest = MessageDigest.getInstance("SHA-256").digest(decoded).joinToString("") { "%02x".format(it) }
            // A digest mismatch throws IllegalStateException to the caller, so corrupted bytes are
            // never cached.
            check(digest == hash)
            decoded
        }
        // The identity is checked again after decoding, because it may have changed while decoding
        // ran.
        if (!matches(who, startEpoch)) return null
        photos.put(key, bytes)
        return bytes
    }

    // Acknowledges alerts that can be received here and have not been yet, one request at a time.
    // The loop stops at the first failure and swallows the error.
    private fun receiveAlerts() {
        val who = identity ?: return
        val startEpoch = epoch
        if (!listening || acking) return
        val alerts = mutable.value.context?.optJSONArray("alerts") ?: return
        val items = (0 until alerts.length()).map { alerts.getJSONObject(it) }.filter { it.optBoolean("canReceive") && !it.optBoolean("receivedHere") }
        if (items.isEmpty()) return
        acking = true
        scope.launch {
            try {
                for (item in items) {
                    if (!matches(who, startEpoch)) return@launch
                    val encoded = enc(item.optString("id"))
                    val response = transport.request("POST", "/v1/vender/alerts/$encoded/receive", JSONObject().put("workspace_id", who.workspace))
                    if (!matches(who, startEpoch)) return@launch
                    check(response.getString("workspace_id") == who.workspace)
                    val alert = response.optJSONObject("alert") ?: continue
                    // Received alerts are prepended. Acknowledging A and then B yields [B, A,
                    // ...earlier].
                    withContext(Dispatchers.Main) { mutable.value = mutable.value.copy(receivedAlerts = listOf(alert) + mutable.value.receivedAlerts) }
                }
            }
            catch (error: CancellationException) { throw error } catch (_: Exception) { } finally { if (matches(who, startEpoch)) acking = false }
        }
    }

    // Removes every received alert with this id.
    fun consumeAlert(id: String) {
        val state = mutable.value
        mutable.value = state.copy(receivedAlerts = state.receivedAlerts.filterNot { it.optString("id") == id })
    }
}

/**
 * Falls back to a connection hint when the exception has no message, for example "No se pudo
 * confirmar: revisa la conexión e intenta de nuevo."
 */
internal fun humanFailure(prefix: String, error: Exception): String =
    "$prefix: ${error.message ?: "revisa la conexión e intenta de nuevo."}"
