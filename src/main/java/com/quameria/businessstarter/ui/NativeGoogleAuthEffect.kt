package com.quameria.businessstarter.ui

import android.os.Bundle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCustomCredentialOption
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.quameria.businessstarter.auth.NativeGoogleChallenge

private const val GoogleIdTokenType = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
private const val GoogleIdTokenKey = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

/**
 * Asks Credential Manager for a Google ID token for [challenge] (its client id and nonce). A
 * cancelled chooser, a device without a Google account and any other failure each end the native
 * attempt; [fallbackUrl] then holds the notice offering the browser sign-in.
 */
@Composable
fun NativeGoogleAuthEffect(
    challenge: NativeGoogleChallenge?,
    fallbackUrl: String?,
    onCredential: (NativeGoogleChallenge, String) -> Unit,
    onCancelled: () -> Unit,
    onUnavailable: () -> Unit,
    onFailed: (String) -> Unit,
    onFallback: () -> Unit,
    onFallbackDismissed: () -> Unit,
) {
    val context = LocalContext.current
    val credential = rememberUpdatedState(onCredential)
    LaunchedEffect(challenge) {
        val asked = challenge ?: return@LaunchedEffect
        val request = Bundle().apply {
            putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID", asked.serverClientId)
            putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE", asked.nonce)
        }
        val option = GetCustomCredentialOption(GoogleIdTokenType, request, request, false)
        try {
            val answer = CredentialManager.create(context).getCredential(context, GetCredentialRequest(listOf(option))).credential
            val token = (answer as? CustomCredential)?.takeIf { it.type == GoogleIdTokenType }?.data?.getString(GoogleIdTokenKey)
            if (token.isNullOrBlank()) onFailed("Google no devolvió una credencial válida.") else credential.value(asked, token)
        } catch (e: GetCredentialCancellationException) {
            onCancelled()
        } catch (e: NoCredentialException) {
            onUnavailable()
        } catch (e: GetCredentialException) {
            onFailed(e.errorMessage?.toString() ?: "No se pudo iniciar sesión con Google.")
        }
    }
    if (fallbackUrl != null) {
        AlertDialog(
            onDismissRequest = onFallbackDismissed,
            title = { Text("Continuar con Google") },
            text = { Text(fallbackUrl) },
            confirmButton = { TextButton(onFallback) { Text("Abrir el navegador") } },
            dismissButton = { TextButton(onFallbackDismissed) { Text("Cancelar") } },
        )
    }
}
