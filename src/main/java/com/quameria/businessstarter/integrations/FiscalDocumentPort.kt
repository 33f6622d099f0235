/*
 * One suspending call that issues a fiscal document for a request, wrapped in IntegrationResult.
 */
package com.quameria.businessstarter.integrations

interface FiscalDocumentPort {
    suspend fun issue(request: FiscalDocumentRequest): IntegrationResult<FiscalDocumentResult>
}
