/*
 * Adds an active team member to the current organization. In the same transaction it also records
 * the TEAM capability for the organization, then writes audit and outbox entries so that every
 * change commits or rolls back as one.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

internal fun SqliteBusinessRepository.insertTeamMember(name: String, role: String) {
    require(name.isNotBlank()) { "El nombre es obligatorio." }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        val organization = requireOrganization(db)
        val id = id()
        db.insertOrThrow(
            "team_members",
            null,
            ContentValues().apply {
                put("id", id)
                put("organization_id", organization.id)
                put("name", name.trim())
                // A blank role defaults to Colaborador, and the audit text repeats the same
                // default so the two agree.
                put("role", role.ifBlank { "Colaborador" })
                put("active", 1)
                put("created_at", now())
            },
        )
        // With CONFLICT_IGNORE, a constraint conflict on this capability row is skipped rather
        // than thrown, so the member insert still commits.
        db.insertWithOnConflict(
            "capabilities",
            null,
            ContentValues().apply {
                put("organization_id", organization.id)
                put("capability", "TEAM")
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        audit(
            db,
            organization.id,
            "TEAM_MEMBER_CREATED",
            id,
            "${name.trim()} · ${role.ifBlank { "Colaborador" }}",
        )
        outbox(db, organization.id, "team_member", id, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
