/*
 * Records planned incoming stock for an item, while leaving stock levels and payables unchanged.
 * Input is validated before the database is touched. Then, in one transaction, the organization
 * and item are resolved, the row is stored with trimmed supplier and reference, and audit and
 * outbox entries are written.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import com.quameria.businessstarter.inventory.IncomingDraft
import com.quameria.businessstarter.shared.ItemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SqliteBusinessRepository.planIncoming(input: IncomingDraft): Unit = withContext(Dispatchers.IO) {
    // Quantity must be from 1 to 1_000_000_000_000, and supplier and reference must contain a
    // non-space character, so a value of only spaces fails.
    require(input.quantityMicro in 1..1_000_000_000_000L && input.reference.isNotBlank() && input.supplier.isNotBlank()) { "Ingresá proveedor, referencia y cantidad." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val org = requireOrganization(db)
        val item = requireItem(db, org.id, input.itemId)
        // All three must hold: the item tracks stock, is not PRODUCED and is not a bundle.
        check(item.trackStock && item.type != ItemType.PRODUCED && !item.details.isBundle) { "Este artículo se genera por transformación, no por compra." }
        val id = id()
        db.insertOrThrow("incoming_stock", null, ContentValues().apply { put("id", id); put("organization_id", org.id); put("item_id", item.id); put("quantity_micro", input.quantityMicro); put("supplier", input.supplier.trim()); put("reference", input.reference.trim()); put("created_at", now()) })
        // The audit text uses the reference as given, not the trimmed value stored in the row.
        audit(db, org.id, "INCOMING_PLANNED", id, input.reference + "; no afecta existencias ni cuentas por pagar"); outbox(db, org.id, "incoming_stock", id, "CREATE")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
