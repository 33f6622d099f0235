package com.quameria.businessstarter.sync

/**
 * Holds a sync status. The defaults describe a waiting state with revision -1.
 */
data class CloudSyncStatus(
    val mode: String = "WAITING",
    val revision: Long = -1L,
    val lastPulse: Long = 0L,
    val message: String = "Preparando sincronización",
    val pending: Boolean = false,
    val code: String? = null,
)
