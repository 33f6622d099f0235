/*
 * Records an expense and its money effects in one transaction. It writes the expense row, a
 * negative cash movement only when paid in cash, a negative ledger entry, an audit entry and an
 * outbox record.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import com.quameria.businessstarter.shared.PaymentMethod

internal fun SqliteBusinessRepository.insertExpense(
    description: String,
    amountCents: Long,
    paymentMethod: PaymentMethod,
    category: String,
) {
    // Rejecting zero and negative amounts keeps every negated amount below strictly negative.
    require(description.isNotBlank() && amountCents > 0) { "Descripción e importe son obligatorios." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val organization = requireOrganization(db)
        val id = id()
        db.insertOrThrow(
            "expenses",
            null,
            ContentValues().apply {
                put("id", id)
                put("organization_id", organization.id)
                put("description", description.trim())
                // A blank category is stored as Otros, and unlike the description it is not
                // trimmed.
                put("category", category.ifBlank { "Otros" })
                put("amount_cents", amountCents)
                put("payment_method", paymentMethod.name)
                put("created_at", now())
            },
        )
        // A 1500 cash expense adds a -1500 cash movement, while other payment methods reach only
        // the ledger.
        if (paymentMethod == PaymentMethod.CASH) {
            cashMovement(db, organization.id, -amountCents, "EXPENSE", id, description)
        }
        ledger(db, organization.id, "EXPENSE", -amountCents, id, description)
        audit(db, organization.id, "EXPENSE_CREATED", id, money(amountCents))
        outbox(db, organization.id, "expense", id, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
