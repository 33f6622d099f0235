/*
 * Carries a phase with display text and an optional action label.
 */
package com.quameria.businessstarter.billing

data class SubscriptionNotice(
    val phase: SubscriptionPhase,
    val title: String,
    val detail: String,
    val action: String?,
)
