/*
 * Enumerates the document kinds a purchase can be recorded under.
 */
package com.quameria.businessstarter.data

enum class PurchaseDocumentType {
    FACTURA,
    CCF,
    TICKET,
    REMISION,
    OTRO
}
