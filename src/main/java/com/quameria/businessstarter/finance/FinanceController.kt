/*
 * Runs finance reads and commands for one bound workspace identity and publishes the results
 * through a StateFlow of FinanceState. bindIdentity swaps the identity, bumps the epoch and
 * readVersion, cancels running jobs, reloads any stored command envelope, then refreshes the
 * context and restarts a 60-second poll while the controller is active. Each asynchronous result
 * is dropped unless matches() still holds for the captured identity and epoch, and context reads
 * must also still hold the readVersion they captured. command() saves an envelope to the pending
 * store before send() marks it uncertain and posts it, and the entry is cleared only on an
 * acknowledgement or a definite rejection. While it is pending, no new command is accepted. Reads,
 * quotes, exports and photo transfers share the transport, and each checks that the response
 * echoes the bound workspace.
 */
package com.quameria.businessstarter.finance

import android.util.Base64
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.food.FoodPendingStore
import com.quameria.businessstarter.organization.MobileBranchSession
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Finance reads and commands for the bound workspace. A command whose outcome is
 * uncertain blocks new submissions until it is replayed and confirmed.
 */
class FinanceController internal constructor(
    private val scope: CoroutineScope,
    private val store: FoodPendingStore,
    private val current: () -> FinanceIdentity?,
    private val transport: FinanceTransport,
    private val changed: () -> Unit = {},
) {
    // Builds the identity again on every call of current from the account's current profile,
    // giving null when there is no profile, profile selection is required or no workspace is set.
    // Requests go through account.operationsRequest.
    constructor(
        account: AccountStore,
        scope: CoroutineScope,
        store: FoodPendingStore,
        changed: () -> Unit = {},
    ) : this(
        scope = scope,
        store = store,
        current = {
            val profile = account.current()
            val active = profile?.workspace?.id
            if (profile == null || profile.profileSelectionRequired || active == null) null
            else FinanceIdentity(
                profile.id,
                active,
                MobileBranchSession.branchFor(profile.id, active),
                MobileBranchSession.scopeFor(profile.id, active),
            )
        },
        transport = object : FinanceTransport {
            override suspend fun request(method: String, path: String, body: JSONObject?): JSONObject =
                account.operationsRequest(method, path, body)
        },
        changed = changed,
    )

    // The single source of UI state. Every update uses copy, so fields set by other jobs, such as
    // loading, submitting and exporting, survive each write.
    private val mutable = MutableStateFlow(FinanceState())
    val state: StateFlow<FinanceState> = mutable.asStateFlow()
    // Photos stay in process memory and are fetched by content hash on demand.
    private val assetPhotos = object {
        // Keys have the form "<identity key>|cloud:<hash>", so a cached photo is served only to
        // the identity that uploaded or fetched it. @Synchronized locks this object, so coroutines
        // on different dispatchers never interleave access to the map.
        private val entries = HashMap<String, ByteArray>()

        @Synchronized
        fun put(key: String, value: ByteArray) {
            entries[key] = value
        }

        @Synchronized
        fun get(key: String): ByteArray? = entries[key]

        @Synchronized
        fun evictAll() {
            entries.clear()
        }
    }

    // Needs a bound identity that still equals the live session, and throws IllegalStateException
    // otherwise. The epoch is captured before any suspension so that a rebind during the upload
    // raises an error instead of caching the bytes under the old identity.
    suspend fun uploadAssetPhoto(bytes: ByteArray): String {
        val identity = identity ?: throw IllegalStateException("Selecciona un negocio.")
        if (current() != identity) throw IllegalStateException("Cambió la sesión o el negocio.")
        val token = epoch
        // The allowed size is 1 to 2,097,152 bytes (2 MiB). Empty input is rejected too, and check
        // throws IllegalStateException with the message.
        check(bytes.isNotEmpty() && bytes.size <= 2 * 1024 * 1024) {
            "La foto supera el tamaño permitido."
        }
        // Runs on Dispatchers.Default. The "%02x" format turns each byte into two lowercase hex
        // digits, negative bytes included, so the result is always 64 characters and fits the
        // pattern that assetPhoto accepts.
        val hash = withContext(Dispatchers.Default) {
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
        val response = withTimeout(30_000) {
            transport.request(
                "POST",
                "/v1/operations/media",
                JSONObject()
                    .put("workspace_id", identity.workspace)
                    .put("sha256", hash)
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)),
            )
        }
        if (!matches(identity, token)) throw IllegalStateException("Cambió la sesión durante la carga de la foto.")
        // The server must report success and echo the exact hash. If it does not, no reference is
        // returned and nothing is cached.
        if (response.optBoolean("success") != true || response.optString("sha256") != hash) {
            throw IllegalStateException("La fotografía no se confirmó completa.")
        }
        // The reference carries only the content hash, and assetPhoto later checks it against the
        // pattern cloud:[a-f0-9]{64}.
        val reference = "cloud:$hash"
        assetPhotos.put("${identity.key}|$reference", bytes)
        return reference
    }

    // Returns null when nothing is bound, the session has changed or the reference is malformed. A
    // cached entry is returned without a request. Otherwise the bytes are downloaded, and their
    // SHA-256 must equal the hash in the reference before they are cached.
    suspend fun assetPhoto(reference: String): ByteArray? {
        val identity = identity ?: return null
        val token = epoch
        if (!matches(identity, token)) return null
        // Only lowercase hex passes, so "cloud:" followed by 64 uppercase hex digits returns null.
        if (!Regex("cloud:[a-f0-9]{64}").matches(reference)) return null
        val cacheKey = "${identity.key}|$reference"
        assetPhotos.get(cacheKey)?.let { return it }
        val hash = reference.removePrefix("cloud:")
        val response = withTimeout(30_000) {
            transport.request(
                "GET",
                "/v1/operations/media/$hash?workspace_id=${encode(identity.workspace)}",
                null,
            )
        }
        // A rebind during the download discards the response before it is decoded.
        if (!matches(identity, token)) return null
        val bytes = withContext(Dispatchers.Default) {
            val decoded = Base64.decode(response.getString("data"), Base64.DEFAULT)
            val digest = MessageDigest.getInstance("SHA-256").digest(decoded).joinToString("") { "%02x".format(it) }
            // A failed check here throws IllegalStateException out of assetPhoto instead of
            // returning null, and a missing "data" field or a timeout also propagates to the
            // caller.
            check(decoded.isNotEmpty() && digest == hash)
            decoded
        }
        if (!matches(identity, token)) return null
        assetPhotos.put(cacheKey, bytes)
        return bytes
    }

    // The bound identity. Every async job captures it together with the epoch and compares both in
    // matches().
    private var identity: FinanceIdentity? = null
    // In-memory copy of the envelope held in store under identity.key, or null when nothing is
    // pending.
    private var request: JSONObject? = null
    // Incremented only in bindIdentity, so any job started under an earlier binding fails
    // matches() afterwards.
    private var epoch = 0L
    // Incremented on rebind, on period change, by each refresh and after each acknowledged
    // command. Only the newest context read may write its result or clear loading.
    private var readVersion = 0L
    private var commandJob: Job? = null
    private var readJob: Job? = null
    private var polling: Job? = null
    private var exportJob: Job? = null
    // Set when the stored envelope could not be parsed or validated. It blocks retryPending and
    // keeps the review error visible across refreshes.
    private var malformedPending = false
    // Polling runs only while this is true and an identity is bound.
    private var active = false

    // All three must hold: the bound identity is unchanged, the live session still resolves to it,
    // and no rebind has happened since the token was taken.
    private fun matches(expected: FinanceIdentity, expectedEpoch: Long): Boolean =
        identity == expected && current() == expected && epoch == expectedEpoch

    // Form encoding, so a space becomes "+" and "&" becomes "%26".
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Yields an identity only when the account exists, needs no profile selection and has a
    // non-blank id and workspace. Anything else binds null, which stops all jobs and clears state.
    fun bind(account: AccountRecord?, workspaceId: String? = account?.workspace?.id) {
        val next = if (
            account != null && !account.profileSelectionRequired &&
            !workspaceId.isNullOrBlank() && account.id.isNotBlank()
        ) {
            FinanceIdentity(
                account.id,
                workspaceId,
                MobileBranchSession.branchFor(account.id, workspaceId),
                MobileBranchSession.scopeFor(account.id, workspaceId),
            )
        } else {
            null
        }
        bindIdentity(next)
    }

    fun bind() {
        bindIdentity(current())
    }

    // Does nothing for an equal identity. Otherwise the epoch is bumped before the jobs are
    // cancelled, so a job that completes between the two steps still fails matches() and writes
    // nothing.
    private fun bindIdentity(next: FinanceIdentity?) {
        if (identity == next) return
        identity = next
        epoch += 1L
        readVersion += 1L
        assetPhotos.evictAll()
        readJob?.cancel()
        commandJob?.cancel()
        exportJob?.cancel()
        polling?.cancel()
        request = null
        malformedPending = false
        var error: String? = null
        if (next != null) {
            try {
                // A stored envelope is accepted only if its workspace matches, its kind is a known
                // command, operation_id is a UUID, payload is an object and _period is valid, with
                // a missing _period read as THIS_MONTH. Any failure, including unparsable JSON,
                // marks it malformed but leaves the stored copy untouched.
                store.read(next.key)?.let { raw ->
                    val envelope = JSONObject(raw)
                    require(envelope.getString("workspace_id") == next.workspace)
                    require(envelope.getString("kind") in commandPermission)
                    UUID.fromString(envelope.getString("operation_id"))
                    envelope.getJSONObject("payload")
                    val period = envelope.optString("_period", "THIS_MONTH")
                    require(validPeriod(period))
                    request = envelope
                }
            } catch (_: Exception) {
                malformedPending = true
                error = "La solicitud financiera guardada necesita revisión. Conservamos su referencia; no registres la operación de nuevo."
            }
        }
        // State is replaced with a fresh FinanceState, which drops the previous workspace's
        // context. pending is true for a valid envelope and for a malformed one alike, so
        // command() refuses both.
        mutable.value = FinanceState(error = error, pending = request != null || malformedPending)
        if (next != null) refresh()
        restartPolling()
    }

    // Becoming active triggers an immediate refresh. Either transition restarts polling, which in
    // turn stops it when inactive.
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (active) refresh()
        restartPolling()
    }

    // The first tick comes 60 seconds after start. Ticks are skipped while a command is submitting
    // or an export is running, and refresh itself skips a read that is still in flight.
    private fun restartPolling() {
        polling?.cancel()
        polling = null
        if (!active || identity == null) return
        polling = scope.launch {
            while (isActive) {
                delay(60_000L)
                if (!mutable.value.submitting && !mutable.value.exporting) {
                    refresh()
                }
            }
        }
    }

    // type must be "AR" or "AP". The search text is cut to 100 characters before encoding, and
    // blank filters are left out. Validation failures complete synchronously; after a rebind the
    // callback is never invoked.
    fun readPortfolio(
        type: String,
        partyId: String? = null,
        query: String = "",
        complete: (Result<JSONObject>) -> Unit,
    ) {
        val identity = identity ?: return complete(Result.failure(IllegalStateException("No hay una sesión financiera activa.")))
        if (type != "AR" && type != "AP") return complete(Result.failure(IllegalArgumentException("Cartera inválida.")))
        val token = epoch
        scope.launch {
            try {
                val path = "/v1/finance/portfolio?workspace_id=${encode(identity.workspace)}${identity.query}" +
                    "&type=${encode(type)}" +
                    (partyId?.takeIf { it.isNotBlank() }?.let { "&partyId=${encode(it)}" } ?: "") +
                    (query.takeIf { it.isNotBlank() }?.let { "&q=${encode(it.take(100))}" } ?: "")
                val response = withTimeout(30_000) { transport.request("GET", path, null) }
                // The response must echo success, the workspace and the requested type, or the
                // failure is delivered through complete.
                check(response.optBoolean("success") && response.optString("workspace_id") == identity.workspace && response.optString("type") == type)
                if (matches(identity, token)) complete(Result.success(response))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (matches(identity, token)) complete(Result.failure(error))
            }
        }
    }

    // The phrase is trimmed and cut to 80 characters. This read times out after 20 seconds,
    // shorter than the 30 seconds used by the other reads.
    fun searchCollectable(phrase: String, complete: (Result<JSONObject>) -> Unit) {
        val identity = identity ?: return complete(Result.failure(IllegalStateException("No hay una sesión financiera activa.")))
        val token = epoch
        scope.launch {
            try {
                val query = "/v1/finance/collectable-search?workspace_id=${encode(identity.workspace)}${identity.query}&q=${encode(phrase.trim().take(80))}"
                val response = withTimeout(20_000) { transport.request("GET", query, null) }
                require(response.optBoolean("success") && response.optString("workspace_id") == identity.workspace)
                if (matches(identity, token)) complete(Result.success(response))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (matches(identity, token)) complete(Result.failure(error))
            }
        }
    }

    // Blank filter values are dropped before encoding; for example, mapOf("a" to "x y", "b" to "")
    // gives "&a=x+y" appended to the path.
    fun readMovements(filters: Map<String, String>, complete: (Result<JSONObject>) -> Unit) {
        val identity = identity ?: return complete(Result.failure(IllegalStateException("No hay una sesión financiera activa.")))
        val token = epoch
        scope.launch {
            try {
                val query = filters.filterValues { it.isNotBlank() }
                    .map { (key, value) -> "${encode(key)}=${encode(value)}" }
                    .joinToString("&")
                val path = "/v1/finance/movements?workspace_id=${encode(identity.workspace)}${identity.query}" +
                    (if (query.isEmpty()) "" else "&$query")
                val response = withTimeout(30_000) { transport.request("GET", path, null) }
                require(response.optBoolean("success") && response.optString("workspace_id") == identity.workspace)
                if (matches(identity, token)) complete(Result.success(response))
            } catch (error: Exception) { if (error is CancellationException) throw error; if (matches(identity, token)) complete(Result.failure(error)) }
        }
    }

    // month must be four digits, a hyphen and 01 through 12, so a month of 13 or 00 fails before
    // any request. Only the inner weeklyActivity object, whose month must echo the request, is
    // passed to complete.
    fun readWeeklyActivity(month: String, complete: (Result<JSONObject>) -> Unit) {
        val identity = identity ?: return complete(Result.failure(IllegalStateException("Sin sesión financiera.")))
        if (!Regex("[0-9]{4}-(0[1-9]|1[0-2])").matches(month)) {
            return complete(Result.failure(IllegalArgumentException("Selecciona un mes válido.")))
        }
        val token = epoch
        scope.launch {
            try {
                val query = "workspace_id=${encode(identity.workspace)}&month=${encode(month)}${identity.query}"
                val response = withTimeout(30_000) { transport.request("GET", "/v1/finance/weekly-activity?$query", null) }
                check(response.optBoolean("success") && response.optString("workspace_id") == identity.workspace)
                check(response.optJSONObject("weeklyActivity")?.optString("month") == month)
                if (matches(identity, token)) complete(Result.success(response.getJSONObject("weeklyActivity")))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (matches(identity, token)) complete(Result.failure(error))
            }
        }
    }

    // Ignores an invalid period or the one already selected. The old context is cleared so figures
    // from the previous period are not shown. Bumping readVersion and cancelling readJob lets
    // refresh pass its in-flight guard and stops the old read from writing.
    fun selectPeriod(value: String) {
        if (!validPeriod(value) || value == mutable.value.period) return
        mutable.value = mutable.value.copy(period = value, context = null, error = null)
        readVersion += 1L
        readJob?.cancel()
        refresh()
    }

    // Loads the context for the selected period. When fixed-asset depreciation is due it may run
    // maintenance and load the context again, and it applies the result only if the identity,
    // epoch, readVersion and period are all unchanged.
    fun refresh() {
        val expected = identity ?: return
        if (current() != expected) return
        // A read already running for the same state is reused instead of starting a second one.
        if (mutable.value.loading && readJob?.isActive == true) return
        val token = epoch
        val period = mutable.value.period
        val version = ++readVersion
        mutable.value = mutable.value.copy(
            loading = true,
            error = if (malformedPending) mutable.value.error else null,
        )
        readJob = scope.launch {
            try {
                var response = transport.request(
                    "GET",
                    "/v1/finance/context?workspace_id=${encode(expected.workspace)}&period=$period${expected.query}",
                    null,
                )
                // A superseded read returns without writing anything, and its finally block also
                // leaves loading alone.
                if (!matches(expected, token) || version != readVersion || mutable.value.period != period) return@launch
                validateContext(response, expected, period, requireSuccess = true)
                var maintenanceNotice: String? = null
                // When depreciation is due, ask the server to run maintenance and reload
                // the context if it changed anything.
                if (
                    response.optJSONObject("fixedAssets")?.optBoolean("due") == true &&
                    response.optJSONObject("permissions")?.optBoolean("assetsManage") == true &&
                    !mutable.value.pending
                ) {
                    try {
                        val maintenance = transport.request(
                            "POST",
                            "/v1/finance/maintenance",
                            JSONObject()
                                .put("workspace_id", expected.workspace)
                                .apply { if (!expected.branch.isNullOrBlank()) put("branch_id", expected.branch) },
                        )
                        // A mismatched or unsuccessful maintenance reply throws
                        // IllegalArgumentException, which the catch below turns into the notice.
                        require(
                            maintenance.optString("workspace_id") == expected.workspace &&
                                maintenance.optBoolean("success")
                        )
                        if (!matches(expected, token) || version != readVersion) return@launch
                        if ((maintenance.optJSONArray("issues")?.length() ?: 0) > 0) {
                            maintenanceNotice = "Hay depreciaciones pendientes: revisa los períodos contables cerrados."
                        }
                        // A positive count means maintenance changed data, so the context is
                        // fetched again. A failure of that second read is also caught below and
                        // only produces the notice.
                        if (maintenance.optInt("count") > 0) {
                            response = transport.request(
                                "GET",
                                "/v1/finance/context?workspace_id=${encode(expected.workspace)}&period=$period${expected.query}",
                                null,
                            )
                            if (matches(expected, token) && version == readVersion) {
                                validateContext(response, expected, period, requireSuccess = true)
                            }
                        }
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        // A 401 is rethrown to the outer handler, which clears the context,
                        // instead of being reduced to a notice.
                        if (error is CloudApiException && error.status == 401) throw error
                        // Other maintenance failures keep the loaded summary and only add a notice.
                        maintenanceNotice = "La depreciación sigue pendiente de actualizar. " +
                            "Tus saldos registrados se conservan."
                    }
                }
                // notice is overwritten on every successful read, so an earlier maintenance notice
                // disappears once maintenance is no longer reported.
                if (matches(expected, token) && version == readVersion && mutable.value.period == period) {
                    mutable.value = mutable.value.copy(
                        context = response,
                        error = if (malformedPending) mutable.value.error else null,
                        notice = maintenanceNotice,
                    )
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (matches(expected, token) && version == readVersion) {
                    // Only 401 and 403 clear the loaded context. Other failures, such as a timeout
                    // or a 500, keep the last context and show the error next to it.
                    val durableAccessFailure = error is CloudApiException && error.status in setOf(401, 403)
                    mutable.value = mutable.value.copy(
                        context = if (durableAccessFailure) null else mutable.value.context,
                        error = error.message(),
                    )
                }
            } finally {
                // Only the current read clears loading, because a newer read owns the flag once
                // readVersion has moved on.
                if (matches(expected, token) && version == readVersion) mutable.value = mutable.value.copy(loading = false)
            }
        }
    }

    // Asks the server for a preview without persisting anything. With food set, a payload that
    // FinanceCaptureCodec.foodAdjustmentDraft rejects fails with the review message. The other
    // chain falls back to payload and cannot fail, and in both cases the drafts are not sent: the
    // body carries the original payload.
    fun quote(payload: JSONObject, food: Boolean, complete: (Result<JSONObject>) -> Unit) {
        val expected = identity ?: return complete(Result.failure(IllegalStateException("Revalida el acceso al negocio.")))
        val token = epoch
        scope.launch {
            try {
                if (food) {
                    FinanceCaptureCodec.foodAdjustmentDraft(payload)
                        ?: error("Revisa la descripción, el item y el monto.")
                } else {
                    FinanceCaptureCodec.transferDraft(payload)
                        ?: FinanceCaptureCodec.movementDraft(payload)
                        ?: FinanceCaptureCodec.transactionDraft(payload)
                        ?: payload
                }
                val path = if (food) {
                    "/v1/finance/food/adjustment/quote"
                } else {
                    "/v1/finance/quote?workspace_id=${encode(expected.workspace)}" +
                        "&period=${encode(mutable.value.period)}${expected.query}"
                }
                val body = JSONObject()
                // The food endpoint has no query string, so the workspace goes in the body; the
                // finance path already carries it as workspace_id.
                if (!path.contains("workspace_id=")) body.put("workspace_id", expected.workspace)
                body.put("payload", payload)
                val response = withTimeout(30_000) { transport.request("POST", path, body) }
                // A finance quote may arrive nested under "quote" or as the whole response, and
                // either way it must echo the bound workspace.
                val quote = if (food) response else response.optJSONObject("quote") ?: response
                if (quote.optString("workspace_id") != expected.workspace) {
                    throw IllegalStateException("La vista previa no corresponde al negocio activo.")
                }
                if (matches(expected, token)) complete(Result.success(quote))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (matches(expected, token)) complete(Result.failure(error))
            }
        }
    }

    // Guards run in order: live session, nothing submitting or pending, known kind, permission
    // flag in the loaded context, then the capability gate. Each rejection sets the state error
    // and completes synchronously with the same message.
    fun command(kind: String, payload: JSONObject, complete: (Result<String>) -> Unit = {}) {
        val expected = identity
        if (expected == null || current() != expected) {
            failWith("Revalida el acceso al negocio.")
            return complete(Result.failure(IllegalStateException("Revalida el acceso al negocio.")))
        }
        if (mutable.value.submitting || mutable.value.pending) {
            val error = "Hay una operación pendiente de confirmar. Consulta su resultado antes de registrar otra."
            failWith(error)
            return complete(Result.failure(IllegalStateException(error)))
        }
        val required = commandPermission[kind] ?: run {
            failWith("Operación financiera no disponible.")
            return complete(Result.failure(IllegalStateException("Operación financiera no disponible.")))
        }
        val context = mutable.value.context
        val permissions = context?.optJSONObject("permissions")
        if (context == null || permissions?.optBoolean(required) != true) {
            val error = "Tu acceso actual no permite esta operación. Actualiza o consulta al responsable del negocio."
            failWith(error)
            return complete(Result.failure(IllegalStateException(error)))
        }
        commandGate[kind]?.let { feature ->
            if (context.optJSONObject("capabilities")?.optBoolean(feature) != true) {
                val error = "Esta función está incluida en Impulsa."
                failWith(error)
                return complete(Result.failure(IllegalStateException(error)))
            }
        }
        // A new random operation_id identifies this command through every replay. The payload is
        // copied through its string form so the caller's object can change afterwards without
        // affecting the envelope, and _period fixes the period selected at submission.
        val envelope = JSONObject()
            .put("workspace_id", expected.workspace)
            .apply { if (!expected.branch.isNullOrBlank()) put("branch_id", expected.branch) }
            .put("operation_id", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("payload", JSONObject(payload.toString()))
            .put("_uncertain", false)
            .put("_period", mutable.value.period)
        // The envelope must be stored before anything is sent; if saving throws, the command is
        // abandoned with no request made.
        try {
            store.save(expected.key, envelope.toString())
        } catch (_: Exception) {
            val error = "No pudimos conservar la solicitud. No se envió la operación."
            failWith(error)
            return complete(Result.failure(IllegalStateException(error)))
        }
        request = envelope
        mutable.value = mutable.value.copy(pending = true)
        send(expected, envelope, complete)
    }

    // Replays the stored envelope with its original operation_id. It returns without calling
    // complete when unbound, when the session changed or while a submission is running, and a
    // malformed envelope is never replayed.
    fun retryPending(complete: (Result<String>) -> Unit = {}) {
        val expected = identity ?: return
        if (current() != expected || mutable.value.submitting) return
        if (malformedPending) {
            failWith("La solicitud guardada necesita revisión del responsable. " +
                "Se conserva sin modificar.")
            return
        }
        request?.let { send(expected, it, complete) }
    }

    // Sends an envelope and settles its outcome. It sets submitting, persists the envelope as
    // uncertain, posts it, then on a matching acknowledgement clears the store and updates the
    // context; on failure it decides whether the envelope is kept.
    private fun send(expected: FinanceIdentity, envelope: JSONObject, complete: (Result<String>) -> Unit) {
        val token = epoch
        // The stored envelope is marked uncertain before dispatch; it is cleared only
        // after an acknowledgement or a definite rejection.
        val replayWasUncertain = envelope.optBoolean("_uncertain")
        mutable.value = mutable.value.copy(submitting = true, error = null, notice = null)
        commandJob = scope.launch {
            try {
                check(matches(expected, token))
                // Stored before the POST, so if the process stops mid-request the saved envelope
                // reads as uncertain on the next bind.
                val durable = JSONObject(envelope.toString()).put("_uncertain", true)
                store.save(expected.key, durable.toString())
                request = durable
                val command = JSONObject()
                    .put("workspace_id", expected.workspace)
                    .apply { if (!expected.branch.isNullOrBlank()) put("branch_id", expected.branch) }
                    .put("operation_id", envelope.getString("operation_id"))
                    .put("kind", envelope.getString("kind"))
                    .put("payload", envelope.getJSONObject("payload"))
                // Use the period stored with the envelope, not the one currently selected.
                val period = envelope.optString("_period", "THIS_MONTH")
                val response = transport.request("POST", "/v1/finance/command?period=$period", command)
                if (!matches(expected, token)) return@launch
                // The acknowledgement must echo the workspace and the same operation_id and carry
                // a non-blank result_id. A missing field throws JSONException, which is not a
                // CloudApiException and so leaves the envelope pending.
                if (response.optBoolean("success") != true ||
                    response.getString("workspace_id") != expected.workspace ||
                    response.getString("operation_id") != command.getString("operation_id") ||
                    response.getString("result_id").isBlank()
                ) {
                    throw IllegalStateException("La confirmación no coincide con la solicitud financiera.")
                }
                val resultId = response.getString("result_id")
                var warning: String? = null
                try {
                    store.clear(expected.key)
                    request = null
                } catch (_: Exception) {
                    // The command is confirmed; only the local cleanup failed.
                    warning = "La operación se confirmó. Falta conservar el acuse en " +
                        "este dispositivo; vuelve a consultar su resultado."
                }
                // pending stays true when the store could not be cleared, so new commands remain
                // blocked until a replay clears it.
                mutable.value = mutable.value.copy(submitting = false, error = warning, pending = request != null, notice = null)
                // Exceptions from the callback are swallowed so they cannot reach the failure
                // branch and report a confirmed command as pending.
                try {
                    complete(Result.success(resultId))
                } catch (_: Exception) {
                }
                if (matches(expected, token)) {
                    try {
                        changed()
                    } catch (_: Exception) {
                    }
                    // Use the context returned with the acknowledgement when it matches the
                    // selected period; otherwise reload.
                    val committedContext = response.optJSONObject("context")
                    val currentPeriod = mutable.value.period
                    // The acknowledgement's context is used only when its period key equals the
                    // period selected now, which can differ from the envelope's _period. In every
                    // other case the context is reloaded.
                    // Bumping readVersion and cancelling readJob stops a context read started
                    // before the command from overwriting the context returned with the
                    // acknowledgement, or from making refresh skip the reload.
                    readVersion += 1L
                    readJob?.cancel()
                    if (committedContext != null &&
                        committedContext.optJSONObject("period")?.optString("key") == currentPeriod
                    ) {
                        try {
                            // The embedded context is checked without requiring a success flag but
                            // must match the currently selected period. A validation failure falls
                            // back to a full refresh.
                            validateContext(committedContext, expected, currentPeriod, requireSuccess = false)
                            mutable.value = mutable.value.copy(context = committedContext, loading = false)
                        } catch (_: Exception) {
                            refresh()
                        }
                    } else {
                        refresh()
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (matches(expected, token)) {
                    // Only a first send rejected with a 4xx other than 401, 408 or 429 is
                    // definite. A 422, for example, clears the envelope and shows the server's
                    // message, while a 429, a 503, a timeout or a network error keeps it pending.
                    val definite = !replayWasUncertain &&
                        error is CloudApiException &&
                        error.status in 400..499 &&
                        error.status !in setOf(401, 408, 429)
                    if (definite) {
                        try {
                            store.clear(expected.key)
                            request = null
                        } catch (_: Exception) {
                            // Keep the pending request when it could not be cleared.
                        }
                    }
                    // If clearing a definite rejection failed, request is still set, so the
                    // generic pending message is shown instead.
                    val message = if (definite && request == null) {
                        error.message()
                    } else {
                        "Confirmación pendiente. Conservamos la misma referencia; vuelve a consultar antes de ingresar otra operación."
                    }
                    mutable.value = mutable.value.copy(submitting = false, error = message, pending = request != null)
                    complete(Result.failure(IllegalStateException(message, error)))
                }
            }
        }
    }

    // Validated artifacts are delivered through onReady on the scope's dispatcher. Guard failures
    // only set the state error, and failures after launch, including exceptions thrown by onReady,
    // also end up in the state error.
    fun export(
        format: String,
        requestedPeriod: String? = null,
        layout: String? = null,
        onReady: (JSONObject) -> Unit,
    ) {
        val expected = identity ?: return
        // Uppercased with Locale.ROOT so "pdf" and "Pdf" both map to PDF regardless of the device
        // locale.
        val normalizedFormat = format.uppercase(Locale.ROOT)
        if (current() != expected || mutable.value.exporting) return
        if (normalizedFormat !in exportMime) {
            failWith("Formato de exportación no disponible.")
            return
        }
        if (mutable.value.context?.optJSONObject("capabilities")?.optBoolean("export") != true) {
            failWith("Impulsa permite exportar tus informes.")
            return
        }
        if (mutable.value.context?.optJSONObject("permissions")?.optBoolean("view") != true) {
            failWith("Tu rol no permite consultar este informe. Solicita acceso al responsable del negocio.")
            return
        }
        val token = epoch
        // An explicit period overrides the selected one and goes through the same validPeriod
        // check.
        val period = requestedPeriod ?: mutable.value.period
        if (!validPeriod(period)) {
            failWith("El período solicitado no es válido.")
            return
        }
        // A layout is allowed only with XLSX and only as FLOW_51 or FINANCE_513; with no layout,
        // any supported format passes.
        if (layout != null && (layout !in setOf("FLOW_51", "FINANCE_513") || normalizedFormat != "XLSX")) {
            failWith("Tipo de reporte no disponible.")
            return
        }
        mutable.value = mutable.value.copy(error = null, exporting = true)
        exportJob = scope.launch {
            try {
                val artifact = transport.request(
                    "GET",
                    "/v1/finance/export?workspace_id=${encode(expected.workspace)}" +
                        "&period=${encode(period)}&format=$normalizedFormat" +
                        (layout?.let { "&layout=$it" } ?: "") + expected.query,
                    null,
                )
                if (!matches(expected, token)) return@launch
                validateArtifact(artifact, expected, period, normalizedFormat)
                onReady(artifact)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (matches(expected, token)) mutable.value = mutable.value.copy(error = error.message())
            } finally {
                // The flag is cleared only for the binding that started the export; a rebind
                // already reset it.
                if (matches(expected, token)) mutable.value = mutable.value.copy(exporting = false)
            }
        }
    }

    // Changes only the error field, leaving loading, pending and the context as they are.
    private fun failWith(message: String) { mutable.value = mutable.value.copy(error = message) }

    // Besides the workspace, period key and view permission, getJSONObject and getJSONArray make
    // the capabilities, summary and boxes fields mandatory; a missing one throws JSONException.
    private fun validateContext(
        response: JSONObject,
        identity: FinanceIdentity,
        period: String,
        requireSuccess: Boolean,
    ) {
        val compatibleSuccess = if (requireSuccess) response.optBoolean("success") else true
        check(
            compatibleSuccess &&
                response.getString("workspace_id") == identity.workspace &&
                response.getJSONObject("period").getString("key") == period
        ) { "La información financiera no corresponde al negocio y período seleccionados." }
        check(response.getJSONObject("permissions").optBoolean("view")) { "No hay permiso para consultar Finanzas." }
        response.getJSONObject("capabilities")
        response.getJSONObject("summary")
        response.getJSONArray("boxes")
    }

    // The base64 text is capped at 16,777,216 characters, which is exactly what 12 MiB of content
    // encodes to (12 × 4 / 3 = 16). The decoded size is then capped at 12 MiB. The MIME type is
    // compared without parameters, so "text/csv; charset=utf-8" matches "text/csv".
    private fun validateArtifact(
        payload: JSONObject,
        identity: FinanceIdentity,
        period: String,
        format: String,
    ) {
        check(payload.optBoolean("success") &&
            payload.getString("workspace_id") == identity.workspace &&
            payload.getJSONObject("period").getString("key") == period
        ) { "El informe no corresponde al negocio y período seleccionados." }
        check(payload.getString("format").uppercase(Locale.ROOT) == format &&
            payload.getString("mime").substringBefore(';').trim() == exportMime[format]
        ) { "El formato del informe no coincide." }
        val filename = payload.getString("filename")
        // The filename has 1 to 128 characters from letters, digits, "_", "." and "-", so it
        // contains no path separators.
        check(Regex("[A-Za-z0-9_.-]{1,128}").matches(filename)) { "El nombre del informe no es válido." }
        val base64 = payload.getString("content_base64")
        check(base64.length <= 16 * 1024 * 1024) { "El informe es demasiado grande para compartirlo desde este dispositivo." }
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        check(bytes.isNotEmpty() && bytes.size <= 12 * 1024 * 1024)
        // The digest is lowercase hex and the comparison is case-sensitive, so the server's sha256
        // must also be lowercase.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        check(digest == payload.getString("sha256")) { "El informe llegó incompleto. Vuelve a exportarlo." }
    }

    // Only a 503 carrying the code FINANCE_RELEASE_NOT_READY gets a fixed text. Other errors use
    // their own message, or a connection hint when they have none.
    private fun Exception.message(): String = when {
        this is CloudApiException && status == 503 && code == "FINANCE_RELEASE_NOT_READY" ->
            "La actualización financiera aún no está habilitada en este servidor. Tu operación actual se conserva."
        else -> message ?: "No pudimos consultar Finanzas. Revisa la conexión e intenta de nuevo."
    }

    companion object {
        val PERIODS = setOf("THIS_MONTH", "LAST_MONTH", "LAST_3_MONTHS", "ALL")

        /**
         * A RANGE value is checked for digit shape only, as RANGE:dddd-dd-dd:dddd-dd-dd, with no
         * calendar or ordering check.
         */
        fun validPeriod(value: String): Boolean =
            value in PERIODS || Regex("RANGE:[0-9]{4}-[0-9]{2}-[0-9]{2}:[0-9]{4}-[0-9]{2}-[0-9]{2}")
                .matches(value)

        /**
         * Maps each accepted command kind to the flag it needs in the context's permissions
         * object. Its keys also decide which kinds a stored envelope may carry at bind time.
         */
        private val commandPermission = mapOf(
            "finance.movement" to "movement",
            "finance.transfer" to "movement",
            "finance.branch.send" to "movement",
            "finance.branch.receive" to "movement",
            "finance.branch.cancel" to "movement",
            "finance.close" to "close",
            "finance.goal.save" to "movement",
            "finance.category.save" to "movement",
            "finance.method.save" to "methods",
            "finance.gateway.save" to "treasuryConfigure",
            "finance.collect" to "collect",
            "finance.pay" to "pay",
            "finance.portfolio.settle" to "view",
            "finance.portfolio.apply_credit" to "view",
            "finance.card.settle" to "cardSettle",
            "finance.asset.create" to "assetsManage",
            "finance.asset.profile.save" to "assetsManage",
            "finance.digital.receive" to "movement",
            "finance.digital.assign" to "movement",
            "finance.petty.create" to "treasuryConfigure",
            "finance.petty.expense" to "pettyExpense",
            "finance.petty.replenish" to "movement",
            "finance.petty.receive" to "movement",
            "finance.petty.liquidate" to "treasuryConfigure",
            "finance.petty.delete" to "treasuryConfigure",
            "finance.bank.save" to "treasuryConfigure",
            "inventory.preferences.save" to "inventoryConfigure",
            "inventory.rule.save" to "inventoryConfigure",
            "inventory.price.accept" to "inventoryPrice",
        )
        /**
         * Kinds listed here additionally need the named flag in the context's capabilities object;
         * all other kinds have no such gate.
         */
        private val commandGate = mapOf(
            "finance.method.save" to "fees",
            "finance.gateway.save" to "fees",
            "finance.category.save" to "customCategories",
            "finance.asset.create" to "fixedAssets",
            "inventory.rule.save" to "inventoryRules",
            "inventory.preferences.save" to "inventoryRules",
            "inventory.price.accept" to "inventoryRules",
        )
        /**
         * Supported export formats and the MIME type each artifact must declare, with keys in the
         * uppercase form that export() normalizes to.
         */
        private val exportMime = mapOf(
            "PDF" to "application/pdf",
            "CSV" to "text/csv",
            "XLSX" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        )
    }
}
