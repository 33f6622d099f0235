/*
 * Holds the legal and account-deletion state that parseLegalStatus creates and applyDeletionStatus
 * copies forward.
 */
package com.quameria.businessstarter.legal

/**
 * Defaults describe an actor not yet checked. Empty strings mean no document data arrived, and the
 * deletion fields stay null until a request reports them.
 */
data class LegalComplianceState(
    val actorId: String? = null,
    val checked: Boolean = false,
    val loading: Boolean = false,
    val accepted: Boolean = false,
    val bundleVersion: String = "",
    val terms: LegalDocument = LegalDocument(),
    val privacy: LegalDocument = LegalDocument(),
    val accountDeletionUrl: String = "https://app.example/eliminar-cuenta",
    val acceptedAt: String? = null,
    val deletionStatus: String? = null,
    val deletionRequestedAt: String? = null,
    val deletionRequiresOwnershipResolution: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val actionError: String? = null,
    val infoMessage: String? = null,
)
