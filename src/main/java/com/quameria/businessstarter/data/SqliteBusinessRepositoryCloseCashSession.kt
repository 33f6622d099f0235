/*
 * Closes the organization's open cash session inside one transaction. It derives the expected
 * closing amount from the opening amount plus the session's recorded cash movements. It stores
 * that beside the counted amount, then writes an audit entry and an outbox record before
 * committing.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues

internal fun SqliteBusinessRepository.closeCashSession(countedCents: Long, note: String) {
        require(countedCents >= 0) { "El efectivo contado no puede ser negativo." }
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val organization = requireOrganization(db)
            val session = readOpenCashSession(db, organization.id)
                ?: error("No hay una caja abierta.")
            // Movements are signed, and COALESCE turns an empty set into 0, so opening 10000 with
            // movements +2500 and -800 gives 11700.
            val expectedCents = session.openingCents + longQuery(
                db,
                "SELECT COALESCE(SUM(amount_cents),0) FROM cash_movements WHERE organization_id=? AND session_id=?",
                arrayOf(organization.id, session.id),
            )
            db.update(
                "cash_sessions",
                ContentValues().apply {
                    put("closed_at", now())
                    put("expected_closing_cents", expectedCents)
                    put("counted_closing_cents", countedCents)
                    put("note", note)
                },
                "id=? AND organization_id=?",
                arrayOf(session.id, organization.id),
            )
            // The audit text shows counted minus expected, so a count of 11500 against 11700
            // records a difference of -200 cents.
            audit(
                db,
                organization.id,
                "CASH_CLOSE",
                session.id,
                "Esperado ${money(expectedCents)} · contado ${money(countedCents)} · diferencia ${money(countedCents - expectedCents)}",
            )
            outbox(db, organization.id, "cash_session", session.id, "UPSERT")
            db.setTransactionSuccessful()
        } finally {
            // If anything throws before setTransactionSuccessful, this rolls back the update,
            // audit and outbox writes together.
            db.endTransaction()
        }
    }
