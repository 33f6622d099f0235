/*
 * Lifecycle phases a subscription can be in, starting from UNKNOWN.
 */
package com.quameria.businessstarter.billing

enum class SubscriptionPhase {
    UNKNOWN, FREE, ACTIVE, DUE_SOON, PAST_DUE, GRACE, READ_ONLY, SUSPENDED,
}
