/*
 * Records a single expense, with its amount kept in whole cents alongside its payment method and
 * creation time.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.PaymentMethod

data class ExpenseRecord(
    val id: String,
    val description: String,
    val category: String,
    val amountCents: Long,
    val paymentMethod: PaymentMethod,
    val createdAt: Long
)
