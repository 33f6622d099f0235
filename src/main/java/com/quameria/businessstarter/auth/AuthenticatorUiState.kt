/*
 * Immutable authenticator state where every field has a default, so AuthenticatorUiState() gives
 * an empty starting value that is copied as things change.
 */
package com.quameria.businessstarter.auth

data class AuthenticatorUiState(
    val loading: Boolean = false,
    val enrolled: Boolean? = null,
    val verified: Boolean = false,
    val enrollment: AuthenticatorEnrollment? = null,
    val recoveryCodes: List<String> = emptyList(),
    val error: String? = null,
    val requiredByOrganization: Boolean = false,
    val factorAvailable: Boolean = false,
)
