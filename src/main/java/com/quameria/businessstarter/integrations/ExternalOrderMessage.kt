/*
 * Immutable inbound message holding channel, external conversation id and raw text, all non-null.
 */
package com.quameria.businessstarter.integrations

data class ExternalOrderMessage(
    val channel: String,
    val externalConversationId: String,
    val rawText: String
)
