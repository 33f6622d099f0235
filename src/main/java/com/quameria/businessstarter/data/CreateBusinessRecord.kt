/*
 * Validates business setup input, then writes the organization row, one row per recommended
 * capability, an audit entry and an outbox entry inside one SQLite transaction. Validation runs
 * before the transaction opens, so bad input throws without touching the database. All writes
 * commit together only when setTransactionSuccessful is reached. Any exception before that point
 * leaves endTransaction to roll back every insert.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import com.quameria.businessstarter.shared.BusinessProfileEngine
import com.quameria.businessstarter.shared.FiscalValidation
import com.quameria.businessstarter.shared.FormalStatus

internal suspend fun SqliteBusinessRepository.createBusinessRecord(input: BusinessSetupInput) {
    require(input.name.isNotBlank()) { "Escribe el nombre del negocio." }
    // Only FORMAL businesses must supply a validated fiscal profile; other statuses may pass null,
    // which is stored as empty strings below.
    if (input.formalStatus == FormalStatus.FORMAL) {
        val fiscal = requireNotNull(input.fiscalProfile) { "La información fiscal es obligatoria para un negocio formal." }
        val errors = FiscalValidation.validateFormal(fiscal)
        // Every validation message is joined with newlines into one IllegalArgumentException.
        require(errors.isEmpty()) { errors.joinToString("\n") }
    }
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
        // The existing-organization check runs inside the transaction, so the check and the insert
        // share the same transaction.
        check(readOrganization(db) == null) { "Ya existe un negocio configurado en este dispositivo." }
        val workspaceId = checkNotNull(boundWorkspaceId) { "No hay un espacio Tallerio activo." }
        val organizationId = id()
        // The recommendation's summary fills the organization row and the audit text, and its
        // capabilities become the rows inserted below.
        val recommendation = BusinessProfileEngine.build(input.sector, input.answers, input.formalStatus)
        val fiscal = input.fiscalProfile

        // insertOrThrow makes a failed organization insert throw, skipping the success mark so the
        // transaction rolls back.
        db.insertOrThrow("organizations", null, ContentValues().apply {
            put("id", organizationId)
            put("cloud_workspace_id", workspaceId)
            put("name", input.name.trim())
            put("formal_status", input.formalStatus.name)
            put("sector", input.sector.name)
            put("profile_summary", recommendation.summary)
            put("country_code", "SV")
            put("currency_code", "USD")
            put("legal_name", fiscal?.legalName.orEmpty())
            put("nit", fiscal?.nit.orEmpty())
            put("nrc", fiscal?.nrc.orEmpty())
            put("economic_activity_code", fiscal?.economicActivityCode.orEmpty())
            put("economic_activity_name", fiscal?.economicActivityName.orEmpty())
            put("fiscal_address", fiscal?.fiscalAddress.orEmpty())
            put("department", fiscal?.department.orEmpty())
            put("municipality", fiscal?.municipality.orEmpty())
            put("email", fiscal?.email.orEmpty())
            put("phone", fiscal?.phone.orEmpty())
            put("created_at", now())
        })
        recommendation.capabilities.forEach { capability ->
            db.insert("capabilities", null, ContentValues().apply {
                put("organization_id", organizationId)
                put("capability", capability.name)
            })
        }
        db.audit(organizationId, "BUSINESS_CREATED", organizationId, "Negocio creado como ${input.formalStatus.name} · ${recommendation.summary}")
        db.outbox(organizationId, "organization", organizationId, "UPSERT")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
