package com.quameria.businessstarter.auth

/**
 * Datos del desafío de inicio de sesión nativo con Google.
 */
data class NativeGoogleChallenge(
    val id: String,
    val state: String,
    val nonce: String,
    val serverClientId: String,
)
