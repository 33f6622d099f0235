/*
 * Features a blueprint may enable; BusinessProfileEngine adds them to an insertion-ordered
 * capability set.
 */
package com.quameria.businessstarter.shared

enum class BusinessCapability {
    QUICK_SALES,
    ORDERS,
    INVENTORY,
    RECIPES,
    PRODUCTION,
    CUSTOMERS,
    SUPPLIERS,
    RECEIVABLES,
    PAYABLES,
    CASH,
    EXPENSES,
    TEAM,
    FISCAL_PROFILE,
    WHATSAPP_READY,
    ANALYTICS,
}
