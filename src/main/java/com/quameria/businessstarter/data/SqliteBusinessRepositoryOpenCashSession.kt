/*
 * Opens a cash session with a non-negative opening fund inside one write transaction. It rejects
 * the call if the organization already has an open session, then inserts the session stamped with
 * the current time and writes audit and outbox entries. Nothing is kept unless every step
 * succeeds.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SqliteBusinessRepository.openCashSession(openingCents: Long): Unit = withContext(Dispatchers.IO) {
    require(openingCents >= 0) { "El fondo inicial no puede ser negativo." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val org = requireOrganization(db)
        check(readOpenCashSession(db, org.id) == null) { "Ya existe una caja abierta." }
        val session = id()
        db.insertOrThrow("cash_sessions", null, ContentValues().apply {
            put("id", session); put("organization_id", org.id); put("opening_cents", openingCents); put("opened_at", now())
        })
        audit(db, org.id, "CASH_OPEN", session, money(openingCents)); outbox(db, org.id, "cash_session", session, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
