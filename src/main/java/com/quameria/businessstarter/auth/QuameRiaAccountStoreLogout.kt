package com.quameria.businessstarter.auth

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager

internal suspend fun QuameRiaAccountStore.clearCredentialState() {
    try {
        // Only credential state is cleared; any exception is swallowed so sign-out still
        // continues.
        CredentialManager.create(context).clearCredentialState(
            ClearCredentialStateRequest(),
        )
    } catch (_: Exception) {
        // Los fallos al limpiar las credenciales se ignoran.
    }
}
