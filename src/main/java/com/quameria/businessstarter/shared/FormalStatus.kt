/*
 * Lists the two formality states a business account can have.
 */
package com.quameria.businessstarter.shared

enum class FormalStatus {
    INFORMAL,
    FORMAL,
}
