/*
 * Applies a customer payment to their open receivables inside one transaction. It loads every
 * receivable with a positive balance, oldest first, and rejects the payment when there is no
 * balance or when it exceeds the total. The amount is spread oldest-first. A payment row, a cash
 * movement for cash payments, a ledger entry, an audit entry and an outbox record are then written
 * under one new id.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import com.quameria.businessstarter.shared.PaymentMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SqliteBusinessRepository.recordCustomerPayment(customerId: String, amountCents: Long, method: PaymentMethod): Unit = withContext(Dispatchers.IO) {
    require(amountCents > 0) { "El abono debe ser mayor que cero." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val org = requireOrganization(db)
        requireCustomer(db, org.id, customerId)
        val openItems = mutableListOf<Pair<String, Long>>()
        db.rawQuery("SELECT id,outstanding_cents FROM receivables WHERE organization_id=? AND customer_id=? AND outstanding_cents>0 ORDER BY created_at", arrayOf(org.id, customerId)).use { cursor -> while (cursor.moveToNext()) openItems.add(s(cursor, 0) to l(cursor, 1)) }
        val open = openItems.sumOf { it.second }
        require(open > 0) { "Este cliente no tiene saldo pendiente." }
        // Because amounts above the open total are rejected, the loop below always ends with
        // remaining at zero.
        require(amountCents <= open) { "El abono supera el saldo pendiente." }
        // Settle the oldest receivables first.
        var remaining = amountCents
        for ((receivableId, balance) in openItems) {
            if (remaining <= 0) break
            // Example: with balances of 500 and 800, a 700 payment leaves the first at 0 and the
            // second at 600.
            val applied = minOf(remaining, balance)
            db.update("receivables", ContentValues().apply { put("outstanding_cents", balance - applied) }, "id=? AND organization_id=?", arrayOf(receivableId, org.id))
            remaining -= applied
        }
        val id = id()
        // This id links the payment to the cash movement, ledger, audit and outbox entries written
        // next.
        insertPayment(db, org.id, customerId, "RECEIVABLE", amountCents, method, true, id)
        // Only CASH payments create a cash movement, while every method reaches the ledger.
        if (method == PaymentMethod.CASH) cashMovement(db, org.id, amountCents, "RECEIVABLE_PAYMENT", id, "Abono de cliente")
        ledger(db, org.id, "RECEIVABLE_PAYMENT", amountCents, id, "Cobro de cuenta por cobrar"); audit(db, org.id, "RECEIVABLE_PAYMENT", id, money(amountCents)); outbox(db, org.id, "payment", id, "CREATE")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
