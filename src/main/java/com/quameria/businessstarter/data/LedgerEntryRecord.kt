/*
 * One ledger entry: a typed cents amount tied to a reference id, with a Long creation time.
 */
package com.quameria.businessstarter.data

data class LedgerEntryRecord(
    val id: String,
    val entryType: String,
    val amountCents: Long,
    val referenceId: String,
    val description: String,
    val createdAt: Long,
)
