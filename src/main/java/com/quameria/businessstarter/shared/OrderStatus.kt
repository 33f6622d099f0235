/*
 * Lists six order states, with CANCELLED as the last one.
 */
package com.quameria.businessstarter.shared

enum class OrderStatus {
    DRAFT,
    PENDING,
    PREPARING,
    READY,
    COMPLETED,
    CANCELLED,
}
