package com.quameria.businessstarter.inventory

/** States of a queued inventory job (the outbox `state` column), with the badge text shown for each. */
enum class InventorySyncState(val label: String) {
    PENDING("Pendiente de envío"),
    SENDING("Enviando"),
    SYNCED("Sincronizado"),
    FAILED_RETRYABLE("Reintentará"),
    FAILED_PERMANENT("No se aplicó"),
    CONFLICT("Conflicto de versión"),
    REVIEW("Requiere revisión"),
}
