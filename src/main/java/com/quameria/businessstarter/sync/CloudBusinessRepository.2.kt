package com.quameria.businessstarter.sync

import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.accessRecoveryMode
import com.quameria.businessstarter.auth.sessionInvalidatedBy
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.DashboardReport
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.diagnostics.ClientDiagnostics56
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CloudBusinessRepository(private val context: android.content.Context, private val local: SqliteBusinessRepository, private val accountStore: AccountStore, private val mutex: Mutex, private val replica: CloudReplica, private val status: MutableStateFlow<CloudSyncStatus>) : BusinessRepository {
    /**
     * Runs under the shared mutex and throws IllegalStateException instead of serving local data
     * once offline use is no longer allowed.
     */
    override suspend fun loadDashboard(fromMillis: Long, toExclusiveMillis: Long): DashboardReport = mutex.withLock { check(offlineAllowed()) { "Conectate para revalidar el acceso al negocio." }; local.loadDashboard(fromMillis, toExclusiveMillis) }

    private suspend fun api(method: String, path: String, body: JSONObject? = null): JSONObject = accountStore.operationsRequest(method, "/v1/operations/$path", body)
    /**
     * Null values become JSONObject.NULL because put with null would drop the key instead of
     * sending an explicit null.
     */
    private fun payload(vararg fields: Pair<String, Any?>): JSONObject = JSONObject().apply { fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }
    /**
     * Rethrows cancellation so a cancelled coroutine is never reported as a sync failure. Mode
     * precedence: an access-recovery code wins, then invalidated session or disallowed offline
     * gives LOCKED, then IOException gives OFFLINE. A pending send outranks the offline message.
     * Missing metadata falls back to -1 and 0, and a failing diagnostics write cannot replace the
     * status.
     */
    private fun errorState(thrown: Throwable, businessId: String?, pending: Boolean = false) { if (thrown is CancellationException) throw thrown; val metadata = businessId?.let { runCatching { replica.metadata(it) }.getOrNull() }; val recovery = (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.code?.let(::accessRecoveryMode); val mode = recovery ?: if (thrown is com.quameria.businessstarter.auth.CloudApiException && sessionInvalidatedBy(thrown.status, thrown.code) || !offlineAllowed()) "LOCKED" else if (thrown is java.io.IOException) "OFFLINE" else "ERROR"; val message = when { recovery != null -> thrown.message ?: "Revisa el acceso al negocio."; mode == "LOCKED" -> "Conectate e iniciá sesión para revalidar el acceso."; pending -> "Hay una operación enviada pendiente de confirmación; se resolverá automáticamente sin duplicarla."; mode == "OFFLINE" -> "Sin conexión · consultando el último pulso guardado. Las nuevas operaciones requieren Internet."; else -> thrown.message ?: "No se pudo sincronizar. Reintentaremos automáticamente." }; status.value = CloudSyncStatus(mode, metadata?.first ?: -1L, metadata?.second ?: 0L, message, pending, (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.code); runCatching { ClientDiagnostics56.record(context, "SYNC_ERROR", "SYNC", (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.code ?: thrown.javaClass.simpleName, (thrown as? com.quameria.businessstarter.auth.CloudApiException)?.status ?: 0, accountId = accountStore.current()?.id.orEmpty(), businessId = businessId.orEmpty()) } }
}
