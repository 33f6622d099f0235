package com.quameria.businessstarter.sync

import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.inventory.QuickAdjustment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CloudBusinessRepository(
    private val replica: CloudReplica,
    private val status: MutableStateFlow<CloudSyncStatus>,
    private val mutex: Mutex,
    private val inventory: SharedInventoryCoordinator,
) : BusinessRepository {

    private suspend fun inventoryWrite(block: suspend (String, String) -> String?): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            val (workspace, uid) = identity()
            // Checked before block runs, so nothing is written locally when offline use is not
            // allowed.
            if (!offlineAllowed()) throw IllegalStateException("Conecta para revalidar tu sesión.")
            // A null block result resolves as an empty id.
            val result = block(workspace, uid) ?: ""
            // A failed sync is reported but does not fail the local write.
            try {
                inventory.drain(workspace, uid)
                syncLocked()
                // Without replica metadata the refresh gets sequence -1.
                val serverSequence = replica.metadata(workspace)?.first ?: -1L
                inventory.refresh(workspace, uid, serverSequence, true)
            } catch (exception: CancellationException) {
                // Rethrown ahead of the generic catch so coroutine cancellation ends the call
                // instead of being reported as a sync error.
                throw exception
            } catch (exception: Exception) {
                errorState(exception, workspace, true)
            }
            val notices = inventory.notices(workspace, uid)
            if (notices.isNotEmpty()) {
                // Runs after any error state, so pending notices replace its phase and message
                // while other fields are kept.
                status.value = status.value.copy(
                    phase = "REVIEW",
                    message = "${notices.size} operaciones de Inventario por confirmar o revisar.",
                    needsAttention = true,
                    syncState = "INVENTORY_PENDING",
                )
            }
            inventory.resolve(workspace, result)
        }
    }

    override suspend fun quickAdjustment(input: QuickAdjustment) {
        inventoryWrite { w, uid -> inventory.adjust(w, uid, input); input.itemId }
    }

    override suspend fun deactivateItem(id: String, version: Long, reason: String, requestId: String) {
        inventoryWrite { w, uid -> inventory.deactivate(w, uid, id, version, reason, requestId); id }
    }

}
