/*
 * Creates a customer for the current organization with a generated id and a trimmed name and
 * phone. The row, an audit entry and an outbox record are written in one transaction, so they
 * commit or roll back together.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues

internal fun SqliteBusinessRepository.insertCustomer(name: String, phone: String) {
    // Only the name is checked, so a blank phone is stored as an empty string.
    require(name.isNotBlank()) { "El nombre es obligatorio." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val organization = requireOrganization(db)
        val id = id()
        db.insertOrThrow(
            "customers",
            null,
            ContentValues().apply {
                put("id", id)
                put("organization_id", organization.id)
                put("name", name.trim())
                put("phone", phone.trim())
                put("created_at", now())
            },
        )
        audit(db, organization.id, "CUSTOMER_CREATED", id, name)
        outbox(db, organization.id, "customer", id, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
