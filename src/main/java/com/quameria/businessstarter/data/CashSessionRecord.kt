/*
 * Holds one cash session: its opening cents, open and close times, and optional closing amounts.
 */
package com.quameria.businessstarter.data

data class CashSessionRecord(
    val id: String,
    val openingCents: Long,
    val openedAt: Long,
    val closedAt: Long?,
    val expectedClosingCents: Long?,
    val countedClosingCents: Long?,
    val note: String?
)
