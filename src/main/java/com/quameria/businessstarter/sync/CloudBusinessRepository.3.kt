package com.quameria.businessstarter.sync

import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.SqliteBusinessRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudBusinessRepository(
    private val accountStore: AccountStore,
    private val local: SqliteBusinessRepository,
    private val replica: CloudReplica,
    private val inventory: SharedInventoryCoordinator
) : BusinessRepository {
    private val mutex = Mutex()
    private val status = MutableStateFlow(CloudSyncStatus())

    @Volatile private var workspace: String? = null
    @Volatile private var generation = 0L

    suspend fun synchronize(onStage: (String) -> Unit): Boolean = withContext(Dispatchers.IO) {
        // The whole sync pass runs under the lock so that no other sync or drain can interleave.
        mutex.withLock {
            // Without a workspace the pass returns false with no stage callback and no status
            // change.
            val ws = workspace ?: return@withContext false
            runCatching {
                onStage("CONNECTING")
                syncLocked(onStage)
                val (w, actor) = identity()
                // A missing metadata record counts as epoch -1.
                val baseline = replica.metadata(w); val baselineEpoch = baseline?.first ?: -1L
                inventory.refresh(w, actor, baselineEpoch)
                inventory.drain(w, actor)
                // The second sync pass picks up what the drain changed, and the refresh after it
                // uses the epoch that pass settled on.
                syncLocked()
                val settledEpoch = replica.metadata(w)?.first ?: -1L
                inventory.refresh(w, actor, settledEpoch)
                onStage("FINAL_CHECKS")
                val inventoryNotices = inventory.notices(w, actor)
                // Any inventory notice switches the mode to REVIEW, so this pass then returns
                // false even after every later check passes.
                if (inventoryNotices.isNotEmpty()) status.value = status.value.copy(
                    mode = "REVIEW", message = "${inventoryNotices.size} operaciones de Inventario requieren atención.",
                    reviewRequired = true, lastErrorOrigin = "INVENTORY_PENDING"
                )
                checkIdentity(w, actor, generation)
                val currentMeta = replica.metadata(w)
                val localRows = local.loadSnapshot()
                // A failed check throws, so the catch branch below reports the error instead of
                // returning false quietly.
                check(currentMeta != null && currentMeta.first >= 0L && currentMeta.second > 0L && localRows.organization != null) { "Todavía no se confirmó una copia local válida de este negocio." }
                // Синхронизованным считается только полностью применённое состояние.
                (inventoryNotices.none { it.state == "FAILED_RETRYABLE" } && status.value.mode == "SYNCED").also { if (it) onStage("SUCCESS") }
            }.getOrElse { throwable ->
                val pending = runCatching { replica.pending(ws, accountStore.current()?.id.orEmpty()).exists() }.getOrDefault(false)
                // If the pending lookup itself fails, the error counts as having nothing pending.
                errorState(throwable, ws, pending)
                onStage(if (status.value.mode == "LOCKED") "TERMINAL_ERROR" else "RETRYABLE_ERROR")
                false
            }
        }
    }
}
