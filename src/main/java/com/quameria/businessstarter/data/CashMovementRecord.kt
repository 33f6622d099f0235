/*
 * Immutable record of one cash movement, with the amount in cents.
 */
package com.quameria.businessstarter.data

data class CashMovementRecord(
    val id: String,
    val sessionId: String?,
    val kind: String,
    val amountCents: Long,
    val referenceId: String?,
    val note: String,
    val createdAt: Long,
)
