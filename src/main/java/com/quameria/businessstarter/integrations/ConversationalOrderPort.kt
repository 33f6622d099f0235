/*
 * Suspending contract that turns an ExternalOrderMessage into an ExternalOrderDraft and sends
 * status text to a conversation.
 */
package com.quameria.businessstarter.integrations

interface ConversationalOrderPort {
    suspend fun parseAndPropose(message: ExternalOrderMessage): IntegrationResult<ExternalOrderDraft>
    suspend fun sendStatus(externalConversationId: String, status: String): IntegrationResult<Unit>
}
