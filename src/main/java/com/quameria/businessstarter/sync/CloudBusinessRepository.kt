package com.quameria.businessstarter.sync

import android.content.Context
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.CloudApiException
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.SqliteBusinessRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudBusinessRepository(
    private val context: Context,
    private val local: SqliteBusinessRepository,
    private val accountStore: AccountStore
) : BusinessRepository {
    private val replica = CloudReplica(context, local)
    /**
     * This check fails if the bound workspace or the signed-in account no longer matches what the
     * coordinator was given.
     */
    private val inventory = SharedInventoryCoordinator(context, local, accountStore) { workspace, actor ->
        if (this.workspace != workspace || accountStore.current()?.id != actor || accountStore.current()?.workspace?.id != workspace) error("Cambió la sesión o el negocio.")
    }
    @Volatile private var workspace: String? = null
    private var synchronizedActor: String? = null
    private val mutex = Mutex()
    private val status = MutableStateFlow(CloudSyncStatus())
    val syncStatus: StateFlow<CloudSyncStatus> = status

    @Volatile private var generation = 0L

    override fun bindWorkspace(workspaceId: String) {
        if (workspace == workspaceId) return
        // Bumping the generation makes checkIdentity fail for any sync started under the previous
        // workspace.
        generation++
        synchronizedActor = null
        workspace = workspaceId
        local.bindWorkspace(workspaceId)
        status.value = CloudSyncStatus()
    }

    private fun identity(): Pair<String, String> {
        val account = accountStore.current() ?: throw CloudApiException(401, "session_invalid", "Volvé a iniciar sesión.")
        val current = workspace ?: error("Abrí tu negocio primero.")
        if (account.workspace?.id != current) error("Cambió el negocio activo.")
        return current to account.id
    }
    private fun checkIdentity(workspace: String, actor: String, expectedGeneration: Long) { if (generation != expectedGeneration || this.workspace != workspace || accountStore.current()?.id != actor || accountStore.current()?.workspace?.id != workspace) error("Cambió la sesión durante la sincronización.") }

    private fun offlineAllowed(): Boolean {
        val account = accountStore.current() ?: return false
        val now = System.currentTimeMillis()
        val last = accountStore.lastAuthenticatedAt()
        val maxOffline = 7L * 24L * 60L * 60L * 1000L
        // Elapsed time must fall within 0 to 604,800,000 ms (seven days). A last-auth time in the
        // future gives a negative difference and also denies offline use.
        return now - last in 0..maxOffline
    }

    override suspend fun loadSnapshot(): AppSnapshot = mutex.withLock {
        // Without recent authentication, or in a blocking mode, callers get an empty snapshot
        // instead of local data.
        if (!offlineAllowed() || status.value.mode in setOf("LOCKED", "VERIFY_IDENTITY", "REVIEW_LICENSE", "REVIEW_ACCESS")) return AppSnapshot()
        val current = workspace ?: return AppSnapshot()
        var snapshot = local.loadSnapshot()
        // Restore from the replica only when the local store has no organization yet.
        if (snapshot.organization == null && replica.restore(current)) snapshot = local.loadSnapshot()
        // -1 is used when the replica holds no metadata for this workspace.
        return withContext(Dispatchers.IO) { inventory.snapshot(current, accountStore.current()?.id.orEmpty(), snapshot.copy(replica.metadata(current)?.first ?: -1L)) }
    }

}
