/*
 * Keeps one workspace's food and inventory state in a StateFlow and sends at most one command at a
 * time, persisting it through FoodPendingStore so it survives restarts. bind takes the identity
 * supplied by current, loads any stored request and triggers refresh, which loads the food context
 * and then the inventory context. submit saves the request, and send marks it uncertain on disk,
 * posts it and checks the echoed response. finishSend then records the result and reloads. The
 * fields identity, epoch and refreshSerial are shared by all coroutines; matches and the serial
 * checks drop results that belong to an earlier identity or an older refresh. bind must run before
 * reads or commands, since they fail or return while identity is null.
 */
package com.quameria.businessstarter.food

import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.organization.MobileBranchSession
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The caller supplies current, the identity source; changed runs after each confirmed command; and
 * contextTimeoutMillis bounds context loads and previews.
 */
class FoodController internal constructor(
    private val scope: CoroutineScope,
    private val store: FoodPendingStore,
    private val changed: () -> Unit,
    private val current: () -> FoodIdentity?,
    internal val transport: FoodTransport,
    internal val contextTimeoutMillis: Long = 40_000,
) {
    /**
     * Takes the identity from the signed-in account and routes every request through
     * account.operationsRequest.
     */
    constructor(
        account: AccountStore,
        scope: CoroutineScope,
        store: FoodPendingStore,
        changed: () -> Unit,
    ) : this(
        scope,
        store,
        changed,
        {
            // The user is kept only when profileSelectionRequired is exactly false; otherwise, or
            // without a workspace, the identity is null and the controller stays unbound.
            val user = account.current()?.takeIf { it.profileSelectionRequired == false }
            val workspace = user?.workspace
            if (user == null || workspace == null) null
            else FoodIdentity(user.id, workspace.id, MobileBranchSession.branchFor(user.id, workspace.id))
        },
        object : FoodTransport {
            override suspend fun request(method: String, path: String, body: JSONObject?) =
                account.operationsRequest(method, path, body)
        },
    )

    /**
     * Incremented each time bind switches identity; coroutines capture it so results arriving
     * after a switch are ignored.
     */
    private var epoch = 0L
    private var identity: FoodIdentity? = null
    private var refreshJob: Job? = null
    /**
     * Incremented on each refresh start and each invalidation, so only the newest refresh may
     * write error or loading.
     */
    private var refreshSerial = 0L
    internal val mutable = MutableStateFlow(FoodState())
    val state: StateFlow<FoodState> = mutable.asStateFlow()

    /**
     * Bumping the serial makes a running refresh fail its ownership checks even if it reaches a
     * write before the cancellation takes effect.
     */
    private fun invalidateRefresh() {
        refreshSerial += 1
        refreshJob?.cancel()
        refreshJob = null
        mutable.value = mutable.value.copy(loading = false)
    }

    /**
     * All three must hold: the bound identity, the identity current() reports now, and the epoch
     * captured when the work started.
     */
    internal fun matches(who: FoodIdentity?, generation: Long) =
        identity == who && current() == who && epoch == generation

    /**
     * Does nothing when the identity is unchanged. Otherwise it replaces the whole state, dropping
     * context, notices and confirmations of the previous identity, and starts a refresh for the
     * new one.
     */
    fun bind() {
        val next = current()
        if (identity == next) return
        identity = next
        epoch += 1
        invalidateRefresh()
        var problem: String? = null
        // Any failure here, whether bad JSON, a missing key, another workspace, a blank operation
        // id or a kind outside food.* and inventory.*, yields the placeholder and an error. The
        // stored text is left as it is.
        val stored = if (next == null) null else try {
            store.read(next.key)?.let { JSONObject(it).also { payload ->
                require(payload.getString("workspace_id") == next.workspace
                    && payload.getString("operation_id").isNotBlank()
                    && if (payload.getString("kind").startsWith("food.")) true
                    else payload.getString("kind").startsWith("inventory.")) { "Failed requirement." }
                // The also block returns the whole stored request; this line only makes a missing
                // or non-object payload throw.
                payload.getJSONObject("payload")
            } }
        } catch (_: Exception) {
            problem = "La solicitud guardada necesita revisión. Se conserva intacta; no la ingreses de nuevo. Contacta al responsable del negocio."
            // Placeholder that keeps the stored request untouched and blocks automatic resending.
            JSONObject().put("_unreadable", true)
        }
        // confirmedSales is reloaded from the store for the new key, and it is empty when no one
        // is bound.
        mutable.value = FoodState(
            pending = stored,
            error = problem,
            confirmedSales = next?.key?.let(store::confirmedSales).orEmpty(),
        )
        if (next != null) refresh()
    }

    /**
     * Uses the identity bound at call time. When the identity or epoch changes before the response
     * arrives, complete is never called.
     */
    fun readInventory(path: String, filters: Map<String, String>, complete: (Result<JSONObject>) -> Unit) {
        val who = identity ?: return complete(Result.failure(IllegalStateException("Revalida el acceso al negocio.")))
        val generation = epoch
        scope.launch {
            try {
                // Adds a query string to a path that has none, or extends one that does.
                val separator = if ("?" in path) "&" else "?"
                // Branch is added last, so it overrides any caller filter named branchId. Blank
                // values are dropped. With path "/x?a=1" and filter q="b c" the request is
                // "/x?a=1&q=b+c&branchId=…".
                val query = (filters.filterValues { it.isNotBlank() } + ("branchId" to who.branch))
                    .filterValues { it.isNotBlank() }.entries
                    .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                val result = transport.request("GET", path + if (query.isEmpty()) "" else separator + query, null)
                // A stale response is dropped without calling complete, on success or on failure.
                if (!matches(who, generation)) return@launch
                // The response must echo the bound workspace; a mismatch is reported through the
                // failure path below.
                require(result.optString("workspace_id") == who.workspace) { "La consulta de inventario corresponde a otro negocio." }
                complete(Result.success(result))
            } catch (error: Exception) {
                if (matches(who, generation)) complete(Result.failure(error))
            }
        }
    }

    /**
     * Previews a purchase as kind purchase.create without recording anything.
     */
    fun previewPurchase(payload: JSONObject, complete: (Result<JSONObject>) -> Unit) =
        previewInventory("purchase.create", payload, complete)

    fun previewWindow(payload: JSONObject, complete: (Result<JSONObject>) -> Unit) =
        previewInventory("window.confirm", payload, complete)

    fun previewCost(payload: JSONObject, complete: (Result<JSONObject>) -> Unit) =
        previewInventory("cost.apply", payload, complete)

    /**
     * Posts a command with preview set to true and a fresh operation id, and does not touch the
     * pending store or the state. The response must echo the workspace and operation id and
     * contain baseSequence, which is copied into the result as previewSequence.
     */
    private fun previewInventory(kind: String, payload: JSONObject, complete: (Result<JSONObject>) -> Unit) {
        val who = identity ?: return complete(Result.failure(IllegalStateException("Revalida el acceso al negocio.")))
        val generation = epoch
        scope.launch {
            try {
                // When the identity is already stale, the check throws into the generic catch,
                // where matches is false, so no callback runs.
                check(matches(who, generation))
                val operationId = UUID.randomUUID().toString()
                val response = withTimeout(contextTimeoutMillis) {
                    transport.request("POST", "/v1/mobile-inventory/command", JSONObject()
                        .put("workspace_id", who.workspace)
                        .apply { if (who.branch.isNotBlank()) put("branch_id", who.branch) }
                        .put("operation_id", operationId)
                        .put("kind", kind)
                        .put("payload", payload)
                        .put("preview", true))
                }
                require(response.optBoolean("success") && response.optBoolean("preview")
                    && response.optString("workspace_id") == who.workspace
                    && response.optString("operation_id") == operationId
                    && response.has("baseSequence")) {
                    "La vista previa no corresponde a esta compra o negocio."
                }
                // put adds previewSequence to the response's own result object, which is what the
                // callback receives.
                if (matches(who, generation)) complete(Result.success(
                    response.getJSONObject("result").put("previewSequence", response.optLong("baseSequence"))
                ))
            } catch (_: TimeoutCancellationException) {
                // Caught before CancellationException because a timeout is itself a cancellation;
                // this branch turns it into an ordinary failure.
                if (matches(who, generation)) complete(Result.failure(IllegalStateException("El cálculo está tardando demasiado. Vuelve a calcular.")))
            } catch (error: CancellationException) {
                // Rethrown so that scope cancellation still ends the coroutine.
                throw error
            } catch (error: Exception) {
                if (matches(who, generation)) complete(Result.failure(error))
            }
        }
    }

    fun clearNotice() { mutable.value = mutable.value.copy(notice = null) }

    /**
     * Rebinds instead when the account identity has changed, since bind starts its own refresh. A
     * refresh that is still active is not restarted.
     */
    fun refresh() {
        if (identity != current()) { bind(); return }
        val who = identity ?: return
        val generation = epoch
        if (refreshJob?.isActive == true) return
        val serial = ++refreshSerial
        mutable.value = mutable.value.copy(loading = true, error = null)
        refreshJob = scope.launch {
            try {
                withTimeout(contextTimeoutMillis) { refreshNow(who, generation, serial) }
            } catch (_: TimeoutCancellationException) {
                // Only the refresh that owns the newest serial may report its timeout, so a
                // replaced refresh stays silent.
                if (matches(who, generation) && serial == refreshSerial) {
                    mutable.value = mutable.value.copy(error = "La consulta está tardando demasiado. Vuelve a consultar Inventario.")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (matches(who, generation) && serial == refreshSerial)
                    // Shows the message from message(), not the raw exception.
                    mutable.value = mutable.value.copy(error = message(error))
            } finally { if (identity == who && epoch == generation && serial == refreshSerial) mutable.value = mutable.value.copy(loading = false) }
        }
    }

    /**
     * Food context first, then inventory, with ownership checked after each request. The default
     * serial is whatever refreshSerial is at the time of the call, which finishSend relies on
     * after invalidateRefresh.
     */
    internal suspend fun refreshNow(who: FoodIdentity, generation: Long, serial: Long = refreshSerial) {
        fun ownsRead() = matches(who, generation) && serial == refreshSerial
        check(ownsRead())
        val result = transport.request("GET", "/v1/food/context?workspace_id=${URLEncoder.encode(who.workspace, "UTF-8")}${who.query}", null)
        if (!ownsRead()) return
        // Errors thrown while building the food context propagate to the caller, before any
        // inventory request is made.
        val context = FoodContract.context(result, who.workspace)
        mutable.value = mutable.value.copy(context = context, error = null)
        // Inventory failures are reported separately and keep the food context already shown.
        try {
            val inventory = transport.request("GET", "/v1/mobile-inventory/context?workspace_id=${URLEncoder.encode(who.workspace, "UTF-8")}${who.query}", null)
            // A context for another workspace counts as an inventory error, not a food context
            // error.
            require(inventory.optString("workspace_id") == who.workspace) { "La consulta de inventario corresponde a otro negocio." }
            if (ownsRead())
                mutable.value = mutable.value.copy(inventoryContext = inventory, inventoryError = null)
        } catch (error: CancellationException) {
            // Rethrown so a timeout or cancellation is not turned into an inventory error.
            throw error
        } catch (error: Exception) {
            if (ownsRead())
                mutable.value = mutable.value.copy(inventoryError = message(error))
        }
    }

    /**
     * Stores a profile-set request flagged _awaiting_access but does not send it;
     * resumePreparedProfile sends it later. Fails while another request is pending or submitting.
     * Store errors propagate to the caller, and the state is not changed when they do.
     */
    @Throws(JSONException::class)
    fun prepareProfile(sector: String, modes: List<String>) {
        val who = identity
            ?: throw IllegalStateException("Revalida el acceso al negocio.")
        check(current() == who && mutable.value.pending == null && !mutable.value.submitting)
            { "Hay una solicitud pendiente de confirmar." }
        val wire = JSONObject().put("workspace_id", who.workspace).apply {
            if (who.branch.isNotBlank()) put("branch_id", who.branch)
        }.put("operation_id", UUID.randomUUID().toString())
            .put("kind", "food.profile.set")
            .put("payload", JSONObject().put("sector", sector)
                .put("operationModes", JSONArray(modes)))
            .put("_uncertain", false).put("_awaiting_access", true)
        // Persisted before the state update, so the state never shows a request the store lacks.
        store.save(who.key, wire.toString())
        mutable.value = mutable.value.copy(pending = wire)
    }

    /**
     * Sends only a prepared profile request that is still flagged _awaiting_access, and ignores
     * its completion.
     */
    fun resumePreparedProfile() {
        val who = identity ?: return
        val pending = mutable.value.pending ?: return
        if (current() != who || mutable.value.submitting
                || !pending.optBoolean("_awaiting_access")
                || pending.optString("kind") != "food.profile.set") return
        send(who, pending) {}
    }

    /**
     * Allows one request at a time. A caller-supplied operationId must parse as a UUID and is
     * normalized through toString; otherwise a random one is used. The payload is deep-copied so
     * later caller edits do not reach the stored request.
     */
    fun submit(kind: String, payload: JSONObject, complete: (Result<String>) -> Unit = {}, operationId: String? = null) {
        val who = identity?.takeIf { current() == it }
            ?: return complete(Result.failure(IllegalStateException("Revalida el acceso al negocio.")))
        if (mutable.value.submitting || mutable.value.pending != null) {
            return complete(Result.failure(IllegalStateException(
                "Hay una solicitud pendiente de confirmar. Revísala antes de registrar otra operación."
            )))
        }
        val requestId = try {
            operationId?.let { UUID.fromString(it).toString() } ?: UUID.randomUUID().toString()
        } catch (_: Exception) {
            return complete(Result.failure(IllegalArgumentException("La referencia de la venta no es válida.")))
        }
        if (kind == "food.sale") {
            // A sale whose operation id is already confirmed returns the stored result id without
            // sending, so resubmitting the same reference does not record it twice.
            mutable.value.confirmedSales[requestId]?.let { return complete(Result.success(it)) }
        }
        val wire = JSONObject().put("workspace_id", who.workspace).apply {
            if (who.branch.isNotBlank()) put("branch_id", who.branch)
        }.put("operation_id", requestId)
            .put("kind", kind).put("payload", JSONObject(payload.toString())).put("_uncertain", false)
        try {
            // Saved before anything is sent; if saving fails, nothing is sent and the state is
            // unchanged.
            store.save(who.key, wire.toString())
        } catch (error: Exception) { return complete(Result.failure(error)) }
        mutable.value = mutable.value.copy(pending = wire)
        send(who, wire, complete)
    }

    /**
     * Resends the stored request with the same operation id. Returns without calling complete when
     * nothing is pending, when the request is unreadable, or while a send is running.
     */
    fun retry(complete: (Result<String>) -> Unit = {}) {
        val who = identity ?: return
        val pending = mutable.value.pending ?: return
        if (pending.optBoolean("_unreadable")) {
            mutable.value = mutable.value.copy(
                error = "La solicitud guardada necesita revisión del responsable. Se conserva sin modificar y no puede reenviarse automáticamente."
            ); return
        }
        if (!mutable.value.submitting) send(who, pending, complete)
    }

    /**
     * The request is written to disk as uncertain before the POST, local flags are stripped from
     * the body, and inventory.* kinds are routed without their prefix. For example,
     * inventory.supplier.save goes to /v1/mobile-inventory/command as kind supplier.save.
     */
    private fun send(who: FoodIdentity, wire: JSONObject, complete: (Result<String>) -> Unit) {
        // retryKnown is read before the uncertain flag is set, so it is true only when an earlier
        // attempt may already have reached the server.
        val generation = epoch; val retryKnown = wire.optBoolean("_uncertain")
        mutable.value = mutable.value.copy(submitting = true, error = null, notice = null)
        scope.launch {
            try {
                check(matches(who, generation))
                // Kept on disk as uncertain while the request is in flight.
                val durable = JSONObject(wire.toString()).put("_uncertain", true).apply { remove("_awaiting_access") }
                // If the process dies during the POST, bind later reloads this copy with
                // _uncertain true, and the next failed attempt is then never cleared as
                // definitive.
                store.save(who.key, durable.toString())
                mutable.value = mutable.value.copy(pending = durable)
                val body = JSONObject(wire.toString()).apply {
                    remove("_uncertain"); remove("_unreadable"); remove("_awaiting_access")
                }
                val requestKind = wire.getString("kind")
                val inventory = requestKind.startsWith("inventory.")
                if (inventory) body.put("kind", requestKind.removePrefix("inventory."))
                val path = if (inventory) "/v1/mobile-inventory/command" else "/v1/food/command"
                val response = transport.request("POST", path, body)
                // A response that arrives after an identity switch leaves the stored request alone
                // and calls no callback.
                if (!matches(who, generation)) return@launch
                check(response.optBoolean("success")
                    && response.getString("workspace_id") == who.workspace
                    && response.getString("operation_id") == wire.getString("operation_id")
                    && response.getString("result_id").isNotBlank()) {
                    "La confirmación no coincide con la solicitud enviada."
                }
                if (wire.getString("kind") == "food.sale") {
                    // A sale sent with asOrder must come back CONFIRMED; any other sale must come
                    // back COMPLETED.
                    val required = if (wire.getJSONObject("payload").optBoolean("asOrder")) "CONFIRMED" else "COMPLETED"
                    check(response.optString("status") == required) {
                        "La venta todavía no tiene una confirmación final válida."
                    }
                }
                finishSend(response, wire, who, generation, complete)
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                if (!matches(who, generation)) return@launch
                // Client errors on a first attempt are final; anything else keeps the request for retry.
                val definitive = !retryKnown && error is CloudApiException
                    && error.status in 400..499 && error.status !in setOf(401, 408, 429)
                // If clearing fails, pending stays non-null and the generic pending message is
                // shown instead.
                if (definitive) try {
                    store.clear(who.key); mutable.value = mutable.value.copy(pending = null)
                } catch (_: Exception) {}
                val text = if (definitive && mutable.value.pending == null) message(error)
                    else "Confirmación pendiente. Conservamos la misma referencia; consulta el resultado antes de ingresar otra operación."
                mutable.value = mutable.value.copy(submitting = false, error = text)
                // The underlying error is kept as the cause while the callback receives the
                // user-facing text.
                complete(Result.failure(IllegalStateException(text, error)))
            }
        }
    }

    /**
     * The steps run in this order: stop the old refresh, persist the outcome, publish it, notify
     * the caller and the changed callback, then reload the contexts. A supplier save keeps
     * submitting set and delays its callback until the reload ends.
     */
    private suspend fun finishSend(
        response: JSONObject,
        pending: JSONObject,
        who: FoodIdentity,
        generation: Long,
        complete: (Result<String>) -> Unit,
    ) {
        if (!matches(who, generation)) return
        val resultId = response.getString("result_id")
        // Stops any refresh that started before the command, so it cannot publish older data over
        // the reload below.
        invalidateRefresh()
        val supplierSave = pending.optString("kind") == "inventory.supplier.save"
        val saleConfirmed = pending.getString("kind") == "food.sale"
        var finishError: String? = null
        try {
            // A sale is recorded as operation id to result id so that submit can recognise it
            // later; other kinds simply clear the store.
            if (saleConfirmed) store.confirmSale(who.key, pending.getString("operation_id"), resultId)
            else store.clear(who.key)
            mutable.value = mutable.value.copy(pending = null)
        } catch (_: Exception) { finishError =
            "La operación se confirmó. Falta guardar esa confirmación en el dispositivo; vuelve a consultarla." }
        // Shown only when the server reports status PENDING.
        val notice = "Registro enviado para aprobación; el saldo aún no cambió."
            .takeIf { response.optString("status") == "PENDING" }
        // A supplier save stays submitting until the data has been reloaded.
        mutable.value = mutable.value.copy(submitting = supplierSave, error = finishError, notice = notice,
            confirmedRequest = JSONObject(pending.toString()), confirmedResultId = resultId,
            confirmedSales = if (saleConfirmed) mutable.value.confirmedSales +
                (pending.getString("operation_id") to resultId) else mutable.value.confirmedSales)
        // Exceptions thrown by the callback are swallowed so the reload still runs.
        if (!supplierSave) try { complete(Result.success(resultId)) } catch (_: Exception) {}
        if (!matches(who, generation)) return
        // A failing changed callback does not undo the confirmation; it only asks the user to
        // refresh.
        try { changed() } catch (_: Exception) {
            if (matches(who, generation)) mutable.value = mutable.value.copy(
                error = "La operación se confirmó. Actualiza para consultar el nuevo saldo."
            )
        }
        try {
            // Uses the serial bumped by invalidateRefresh, so a refresh started later by the user
            // takes ownership away from this reload.
            withTimeout(contextTimeoutMillis) { refreshNow(who, generation) }
        } catch (_: TimeoutCancellationException) {
            if (matches(who, generation)) mutable.value = mutable.value.copy(
                error = "La operación se confirmó. Actualiza para consultar los datos."
            )
        }
        catch (error: CancellationException) { throw error } catch (_: Exception) {
            if (matches(who, generation)) mutable.value = mutable.value.copy(
                error = "La operación se confirmó. Actualiza para consultar los datos."
            )
        } finally {
            // Runs even after a timeout or failed reload, so a supplier save always leaves
            // submitting unless the identity changed.
            if (supplierSave && matches(who, generation)) {
                mutable.value = mutable.value.copy(submitting = false)
                runCatching { complete(Result.success(resultId)) }
            }
        }
    }

    /**
     * A 404 whose code is one of the three not-found variants means the food module is missing on
     * the server; anything else uses the exception text or a connection fallback.
     */
    private fun message(error: Exception): String =
        if (error is CloudApiException && error.status == 404 && error.code in setOf("not_found", "NOT_FOUND", "HTTP_404"))
            "El módulo de alimentos aún no está disponible en este servidor. Tu información existente se conserva."
        else error.message ?: "No pudimos consultar el negocio. Revisa tu conexión y reintenta."
}
