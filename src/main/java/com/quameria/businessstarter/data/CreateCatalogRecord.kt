/*
 * Creates one non-bundle catalog item for the stored organization inside a transaction and returns
 * the String produced by insertCatalog.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.inventory.CatalogDraft

internal suspend fun SqliteBusinessRepository.createCatalogRecord(draft: CatalogDraft): String {
    require(!draft.details.isBundle) { "Creá los bandeos con su composición, no como un artículo vacío." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val organizationId = requireOrganization(db)
        // The transaction is marked successful only after insertCatalog returns, so an exception
        // rolls it back.
        return insertCatalog(db, organizationId, draft).also { db.setTransactionSuccessful() }
    } finally {
        db.endTransaction()
    }
}
