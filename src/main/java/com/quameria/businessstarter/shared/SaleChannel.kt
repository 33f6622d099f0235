/*
 * Lists five sale channels; declaration order fixes each ordinal.
 */
package com.quameria.businessstarter.shared

enum class SaleChannel {
    IN_PERSON,
    WHATSAPP,
    PHONE,
    WEB,
    OTHER,
}
