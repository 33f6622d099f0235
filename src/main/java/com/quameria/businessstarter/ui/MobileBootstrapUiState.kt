/*
 * Holds bootstrap progress for the UI; it starts inactive, in the CONNECTING phase, with no
 * message.
 */
package com.quameria.businessstarter.ui

data class MobileBootstrapUiState(
    val active: Boolean = false,
    val phase: String = "CONNECTING",
    val message: String = "",
)
