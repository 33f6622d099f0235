/*
 * Incoming entry without an id; each instance gets a new random UUID requestId unless one is
 * passed.
 */
package com.quameria.businessstarter.inventory

import java.util.UUID

data class IncomingDraft(
    val itemId: String,
    val quantityMicro: Long,
    val supplier: String,
    val reference: String,
    val requestId: String = UUID.randomUUID().toString(),
)
