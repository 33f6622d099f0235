/*
 * Input for issuing a fiscal document: required sale id, optional recipient tax id and email.
 */
package com.quameria.businessstarter.integrations

data class FiscalDocumentRequest(
    val saleId: String,
    val recipientTaxId: String?,
    val email: String?
)
