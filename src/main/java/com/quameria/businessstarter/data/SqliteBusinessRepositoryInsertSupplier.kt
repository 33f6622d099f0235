/*
 * Creates a supplier for the current organization with a generated id and a trimmed name and
 * phone. The row, an audit entry and an outbox record are written in one transaction, so they
 * commit or roll back together.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues

internal fun SqliteBusinessRepository.insertSupplier(name: String, phone: String) {
    require(name.isNotBlank()) { "El nombre es obligatorio." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val organization = requireOrganization(db)
        val id = id()
        db.insertOrThrow(
            "suppliers",
            null,
            ContentValues().apply {
                put("id", id)
                put("organization_id", organization.id)
                put("name", name.trim())
                put("phone", phone.trim())
                put("created_at", now())
            },
        )
        // The audit detail receives the name as passed, before trimming.
        audit(db, organization.id, "SUPPLIER_CREATED", id, name)
        outbox(db, organization.id, "supplier", id, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
