/*
 * Holds one sale of an organization, with total and cost in cents, payment method, channel, status
 * and creation time; customerId may be null.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.OrderStatus
import com.quameria.businessstarter.shared.PaymentMethod
import com.quameria.businessstarter.shared.SaleChannel

data class SaleRecord(
    val id: String,
    val organizationId: String,
    val customerId: String?,
    val totalCents: Long,
    val costCents: Long,
    val paymentMethod: PaymentMethod,
    val channel: SaleChannel,
    val status: OrderStatus,
    val createdAt: Long,
)
