/*
 * Outcome of issuing a fiscal document: external id, status string and optional raw reference.
 */
package com.quameria.businessstarter.integrations

data class FiscalDocumentResult(
    val externalId: String,
    val status: String,
    val rawReference: String?
)
