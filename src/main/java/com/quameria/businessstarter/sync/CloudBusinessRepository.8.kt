package com.quameria.businessstarter.sync

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.RecipeComponentInput
import com.quameria.businessstarter.inventory.CatalogCodec
import com.quameria.businessstarter.inventory.CatalogDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CloudBusinessRepository(
    appContext: Context,
    firestore: FirebaseFirestore,
    private val auth: FirebaseAuth,
    private val functions: FirebaseFunctions
) : BusinessRepository {
    private val mutex = Mutex()
    private val inventory = SharedInventoryCoordinator(firestore, functions)
    override suspend fun loadInventoryItem(
        id: String, page: Int
    ): Unit = withContext(Dispatchers.IO) {
        // The lock covers both identity() and the coordinator call, so a concurrent load or lookup
        // cannot run between them. Mutex is not reentrant: calling another locked method from
        // inside this block would suspend forever.
        mutex.withLock {
            val identity = identity()
            inventory.loadItem(identity.first, identity.second, id, page)
        }
    }
    override suspend fun lookupInventoryBarcode(barcode: String): String =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val identity = identity()
                inventory.lookup(identity.first, identity.second, barcode)
            }
        }

    override suspend fun retryInventory(id: String) {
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
        type: String, payload: JSONObject, requestPrefix: String
    ) {
        // optString returns an empty string, not null, when the payload has no itemId.
        inventoryWrite { family, business ->
            inventory.legacy(family, business, type, payload, requestPrefix, payload.optString("itemId")); null
        }
    }

    /**
     * Rows keep their input order; an empty list gives an empty array.
     */
    private fun components(rows: List<RecipeComponentInput>): JSONArray {
        val array = JSONArray(); rows.forEach { row ->
            array.put(payload(
                "componentItemId" to row.componentItemId,
                "quantityMicroPerUnit" to row.quantityMicroPerUnit
            ))
        }; return array
    }

    /**
     * sku, barcode and isBundle are put after the codec output, so they replace any keys of the
     * same name that encode produced.
     */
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
}
