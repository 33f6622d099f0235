/*
 * Updates the commercial fields of an existing catalog item inside one transaction. The draft is
 * validated first. Type, unit, SKU and bundle mode must be unchanged, and the variant must pass a
 * distinctness check. The row is then updated, a before/after snapshot goes to the audit log and
 * an outbox upsert is queued, so any failure leaves the item untouched.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import com.quameria.businessstarter.inventory.CatalogCodec
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.validateCatalog
import org.json.JSONObject

internal suspend fun editCatalog(
    draft: CatalogDraft,
    repository: SqliteBusinessRepository,
    itemId: String,
) {
    validateCatalog(draft)
    val db = repository.helper.writableDatabase
    db.beginTransaction()
    try {
        val organization = repository.requireOrganization(db)
        // The item must exist within the current organization.
        val existing = repository.requireItem(db, organization.id, itemId)
        check(
            draft.type == existing.type &&
                draft.unit == existing.unitName &&
                draft.details.sku == existing.details.sku &&
                draft.details.isBundle == existing.details.isBundle
        ) {
            "El SKU, la unidad base y el modo de inventario no se pueden editar."
        }
        // Runs before the update, so a rejected draft never changes the items row.
        repository.ensureDistinctVariant(db, organization.id, draft, itemId)
        db.update(
            "items",
            ContentValues().apply {
                // Name and barcode are stored trimmed, while the audit "after" snapshot records
                // the draft values as given.
                put("name", draft.name.trim())
                put("sale_price_cents", draft.salePriceCents)
                put("barcode", draft.details.barcode.trim())
                put("details_json", CatalogCodec.encode(draft.details))
            },
            "id=? AND organization_id=?",
            arrayOf(itemId, organization.id),
        )
        // Each snapshot starts from the encoded details JSON and then overlays name, price and
        // barcode on top of it.
        val payload = JSONObject()
            .put(
                "before",
                JSONObject(CatalogCodec.encode(existing.details))
                    .put("name", existing.name)
                    .put("price", existing.salePriceCents)
                    .put("barcode", existing.details.barcode),
            )
            .put(
                "after",
                JSONObject(CatalogCodec.encode(draft.details))
                    .put("name", draft.name)
                    .put("price", draft.salePriceCents)
                    .put("barcode", draft.details.barcode),
            )
            .toString()
        repository.audit(db, organization.id, "ITEM_COMMERCIAL_EDIT", itemId, payload)
        repository.outbox(db, organization.id, "item", itemId, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        // Rolls back unless setTransactionSuccessful was reached.
        db.endTransaction()
    }
}
