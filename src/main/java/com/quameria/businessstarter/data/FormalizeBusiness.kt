/*
 * Marks the organization as formal by storing its trimmed fiscal profile and granting the
 * FISCAL_PROFILE capability. It also writes an audit entry and an outbox upsert, all in one
 * transaction. Validation runs before the database is opened, and every error message is reported
 * together.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.shared.FiscalValidation

internal suspend fun formalizeBusiness(
    profile: FiscalProfile,
    repository: SqliteBusinessRepository,
) {
    val errors = FiscalValidation.validateFormal(profile)
    // All validation errors are joined with newlines into a single exception message.
    require(errors.isEmpty()) { errors.joinToString("\n") }
    val db = repository.helper.writableDatabase
    db.beginTransaction()
    try {
        val organization = repository.requireOrganization(db)
        // The update is keyed only by the organization id, overwriting every fiscal field with
        // trimmed profile values.
        db.update(
            "organizations",
            ContentValues().apply {
                put("formal_status", "FORMAL")
                put("legal_name", profile.legalName.trim())
                put("nit", profile.nit.trim())
                put("nrc", profile.nrc.trim())
                put("economic_activity_code", profile.economicActivityCode.trim())
                put("economic_activity_name", profile.economicActivityName.trim())
                put("fiscal_address", profile.fiscalAddress.trim())
                put("department", profile.department.trim())
                put("municipality", profile.municipality.trim())
                put("email", profile.email.trim())
                put("phone", profile.phone.trim())
            },
            "id=?",
            arrayOf(organization.id),
        )
        // CONFLICT_IGNORE skips the insert instead of throwing when it conflicts with an existing
        // row, so repeated formalization does not abort here.
        db.insertWithOnConflict(
            "capabilities",
            null,
            ContentValues().apply {
                put("organization_id", organization.id)
                put("capability", "FISCAL_PROFILE")
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        repository.audit(db, organization.id, "BUSINESS_FORMALIZED", organization.id, "Perfil fiscal capturado")
        repository.outbox(db, organization.id, "organization", organization.id, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        // Without setTransactionSuccessful the organization update and capability insert are
        // rolled back together.
        db.endTransaction()
    }
}
