/*
 * Records a payment to a supplier and reduces that supplier's open payables, oldest first. It then
 * writes the payment row, a cash movement for cash payments only, a ledger entry, an audit entry
 * and an outbox event. Every check and write runs inside one SQLite transaction. A failed
 * requirement therefore leaves nothing behind.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues

import com.quameria.businessstarter.shared.PaymentMethod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SqliteBusinessRepository.recordSupplierPayment(
    amountCents: Long,
    supplierId: String,
    method: PaymentMethod
) = withContext(Dispatchers.IO) {
    // Zero or negative amounts are rejected before the database is opened.
    require(amountCents > 0L) { "El pago debe ser mayor que cero." }
    val database = helper.writableDatabase
    database.beginTransaction()
    try {
        val organization = requireOrganization(database)
        requireSupplier(database, organization.id, supplierId)
        val payables = database.rawQuery(
            "SELECT id,outstanding_cents FROM payables WHERE organization_id=? AND supplier_id=? AND outstanding_cents>0 ORDER BY created_at",
            arrayOf(organization.id, supplierId)
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.s(0) to cursor.l(1)) } }
        val total = payables.sumOf { it.second }
        require(total > 0) { "No hay cuentas por pagar pendientes con este proveedor." }
        // Overpaying is refused, so the loop below always uses up the whole amount.
        require(amountCents <= total) { "El pago supera el saldo pendiente." }
        // Settle the oldest payables first until the payment is used up.
        var pending = amountCents
        payables.forEach { (id, outstanding) ->
            if (pending > 0) {
                // Example: open balances 300 and 500 with a payment of 600 leave 0 and 200.
                val applied = pending.coerceAtMost(outstanding)
                database.update(
                    "payables",
                    ContentValues().apply { put("outstanding_cents", outstanding - applied) },
                    "id=? AND organization_id=?",
                    arrayOf(id, organization.id)
                )
                pending -= applied
            }
        }
        val payment = id()
        insertPayment(database, organization.id, supplierId, "PAYABLE", amountCents, method, false, payment)
        // Only cash payments change the cash balance, while every method gets a ledger entry.
        if (method == PaymentMethod.CASH)
            cashMovement(database, organization.id, -amountCents, "PAYABLE_PAYMENT", payment, "Pago a proveedor")
        ledger(database, organization.id, "PAYABLE_PAYMENT", -amountCents, payment, "Pago de cuenta por pagar")
        audit(database, organization.id, "PAYABLE_PAYMENT", payment, money(amountCents))
        outbox(database, organization.id, "payment", payment, "CREATE")
        database.setTransactionSuccessful()
    } finally {
        // Without setTransactionSuccessful, endTransaction rolls back every update and insert
        // above.
        database.endTransaction()
    }
}
