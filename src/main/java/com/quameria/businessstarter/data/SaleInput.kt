/*
 * Describes a sale to record: an optional customer, its lines and its payment method.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.PaymentMethod
import com.quameria.businessstarter.shared.SaleChannel

/**
 * When callers omit them, the channel defaults to IN_PERSON, asOrder to false and the quote hash
 * to null.
 */
data class SaleInput(
    val customerId: String?,
    val lines: List<SaleLineInput>,
    val paymentMethod: PaymentMethod,
    val channel: SaleChannel = SaleChannel.IN_PERSON,
    val asOrder: Boolean = false,
    val liquidationQuoteHash: String? = null,
)
