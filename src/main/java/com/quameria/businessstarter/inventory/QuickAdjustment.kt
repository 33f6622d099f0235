/*
 * Holds one stock adjustment request for an item; requestId is a fresh random UUID unless one is
 * supplied.
 */
package com.quameria.businessstarter.inventory

import java.util.UUID

data class QuickAdjustment(
    val itemId: String,
    val inbound: Boolean,
    val quantityMicro: Long,
    val reason: AdjustmentReason,
    val notes: String,
    val requestId: String = UUID.randomUUID().toString(),
) {
    fun validate() {
        // Allows 1 to one trillion micro units; OTHER also needs nonblank notes.
        require(quantityMicro in 1..1_000_000_000_000L) { "Ingresa una cantidad positiva." }
        if (reason == AdjustmentReason.OTHER) require(notes.isNotBlank()) { "Describe el motivo del ajuste." }
        require(notes.length <= 2_000)
    }
}
