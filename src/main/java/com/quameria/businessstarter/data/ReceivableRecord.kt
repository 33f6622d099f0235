/*
 * Holds an amount owed by a customer, with its original and outstanding totals.
 */
package com.quameria.businessstarter.data

data class ReceivableRecord(
    val id: String,
    val customerId: String,
    val referenceId: String,
    val originalCents: Long,
    val outstandingCents: Long,
    val createdAt: Long,
)
