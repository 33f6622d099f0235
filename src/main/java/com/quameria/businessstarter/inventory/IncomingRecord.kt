/*
 * Stored incoming entry that tracks the ordered quantity against the quantity received so far.
 */
package com.quameria.businessstarter.inventory

data class IncomingRecord(
    val id: String,
    val itemId: String,
    val quantityMicro: Long,
    val receivedMicro: Long,
    val supplier: String,
    val reference: String,
) {
    /**
     * Recomputed on each read, e.g. quantity 10 with 4 received gives 6.
     */
    val pendingMicro: Long get() = quantityMicro - receivedMicro
}
