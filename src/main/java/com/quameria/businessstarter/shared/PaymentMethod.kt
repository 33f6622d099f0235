/*
 * Lists five payment methods; declaration order fixes each ordinal.
 */
package com.quameria.businessstarter.shared

enum class PaymentMethod {
    CASH,
    CARD,
    TRANSFER,
    CREDIT,
    OTHER,
}
