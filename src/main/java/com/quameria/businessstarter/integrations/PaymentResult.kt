/*
 * Payment outcome: provider reference, approval flag and a status string, all non-null.
 */
package com.quameria.businessstarter.integrations

data class PaymentResult(
    val providerReference: String,
    val approved: Boolean,
    val status: String
)
