package com.quameria.businessstarter.auth

/**
 * Login OAuth pendiente de completar.
 *
 * [providerLabel] muestra "Google" cuando [provider] es "google" y
 * "Microsoft" en cualquier otro caso.
 */
data class OAuthPending(
    val code: String,
    val verifier: String,
    val mode: String,
    val email: String,
    val suggestedName: String,
    val provider: String = "microsoft",
) {
    /**
     * The comparison is case-sensitive, so a provider of "Google" or "GOOGLE" still shows
     * "Microsoft".
     */
    val providerLabel: String get() = if (provider == "google") "Google" else "Microsoft"
}
