/*
 * Lists bootstrap phases; ordinals follow declaration order, ending with success and two error
 * kinds.
 */
package com.quameria.businessstarter.ui

enum class BootstrapPhase {
    CONNECTING,
    SYNCING_DATA,
    APPLYING_PROFILE,
    PREPARING_LOCAL,
    FINAL_CHECKS,
    SUCCESS,
    RETRYABLE_ERROR,
    TERMINAL_ERROR
}
