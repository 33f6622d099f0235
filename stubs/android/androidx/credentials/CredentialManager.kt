// Stand-in for androidx.credentials (an Android-only library no reachable registry serves): only the
// members the app calls. This machine has no credential provider and no Google account, so there is
// no stored credential state to clear.
package androidx.credentials

import android.content.Context

interface CredentialManager {
    suspend fun clearCredentialState(request: ClearCredentialStateRequest)

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun clearCredentialState(request: ClearCredentialStateRequest) = Unit
        }
    }
}

class ClearCredentialStateRequest
