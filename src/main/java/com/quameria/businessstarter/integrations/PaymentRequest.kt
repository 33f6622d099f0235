/*
 * Payment input: sale id, amount as whole cents in a Long, currency defaulting to USD.
 */
package com.quameria.businessstarter.integrations

data class PaymentRequest(
    val saleId: String,
    val amountCents: Long,
    val currency: String = "USD"
)
