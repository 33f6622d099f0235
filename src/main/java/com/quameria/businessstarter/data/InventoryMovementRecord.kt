/*
 * Records one stock movement of an item; document and supplier fields are nullable, and value and
 * balance fields default to null when not supplied.
 */
package com.quameria.businessstarter.data

data class InventoryMovementRecord(
    val id: String,
    val itemId: String,
    val itemName: String,
    val quantityMicro: Long,
    val reason: String,
    val referenceId: String,
    val documentType: String?,
    val documentNumber: String?,
    val supplierName: String?,
    val createdAt: Long,
    val valueCents: Long? = null,
    val balanceMicro: Long? = null,
    val balanceValueCents: Long? = null
)
