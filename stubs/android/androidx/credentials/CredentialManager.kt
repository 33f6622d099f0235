// Stand-in for androidx.credentials (an Android-only library no reachable registry serves): only the
// members the app calls. This machine has no credential provider and no Google account: there is no
// stored credential state to clear, and a request for a credential fails with NoCredentialException,
// as Credential Manager does on a device without an account.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException

interface CredentialManager {
    suspend fun clearCredentialState(request: ClearCredentialStateRequest)

    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun clearCredentialState(request: ClearCredentialStateRequest) = Unit

            override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse =
                throw NoCredentialException("No hay cuentas disponibles en este dispositivo.")
        }
    }
}

class ClearCredentialStateRequest

abstract class CredentialOption(val type: String, val requestData: Bundle)

class GetCustomCredentialOption(type: String, requestData: Bundle, val candidateQueryData: Bundle, val isSystemProviderRequired: Boolean) :
    CredentialOption(type, requestData)

class GetCredentialRequest(val credentialOptions: List<CredentialOption>)

abstract class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialResponse(val credential: Credential)
