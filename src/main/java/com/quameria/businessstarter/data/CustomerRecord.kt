/*
 * Holds one customer's ids, name, phone and balance in cents.
 */
package com.quameria.businessstarter.data

data class CustomerRecord(
    val id: String,
    val organizationId: String,
    val name: String,
    val phone: String,
    val balanceCents: Long
)
