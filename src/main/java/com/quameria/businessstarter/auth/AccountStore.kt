/*
 * Declares the account operations a client must provide: registration, email, Microsoft and Google
 * sign-in, profile, team and session handling. The Google flows, profileRequest and
 * operationsRequest throw by default, so an implementation opts in by overriding them.
 * Authenticator, billing and inventory calls all go through operationsRequest, so overriding that
 * one method enables all three.
 */
package com.quameria.businessstarter.auth

import com.quameria.businessstarter.data.BusinessSetupInput
import org.json.JSONObject

interface AccountStore {
    fun hasRegisteredAccount(): Boolean
    fun current(): AccountRecord?
    suspend fun register(input: RegistrationInput): String
    suspend fun resendVerification(email: String): String
    suspend fun login(email: String, password: String): AccountRecord
    fun beginMicrosoft(): String
    /**
     * The default throws IllegalStateException through error(), so callers must handle the failure
     * unless this is overridden.
     */
    fun beginGoogle(): String {
        error("Google no está disponible en este cliente.")
    }
    suspend fun prepareGoogleNative(): NativeGoogleChallenge {
        error("El selector de Google no está disponible.")
    }
    /**
     * Takes the challenge from prepareGoogleNative together with the ID token, so prepare must run
     * first.
     */
    suspend fun consumeGoogleNative(challenge: NativeGoogleChallenge, idToken: String): OAuthPending {
        error("El selector de Google no está disponible.")
    }
    /**
     * Does nothing by default, so calling it is harmless when native Google sign-in is
     * unsupported.
     */
    fun cancelGoogleNative(challenge: NativeGoogleChallenge? = null) = Unit
    suspend fun consumeMicrosoft(code: String, state: String?): OAuthPending
    suspend fun completeMicrosoft(
        pending: OAuthPending,
        password: String? = "",
        profile: ProfileInput? = null,
    ): AccountRecord
    suspend fun updateProfile(input: ProfileInput): AccountRecord
    suspend fun updateAvatar(avatar: String): AccountRecord
    /**
     * Builds {"action":action}, adds only the optional fields that hold a value, and POSTs the
     * result. With all defaults it sends just {"action":"status"}.
     */
    suspend fun authenticator(
        action: String = "status",
        code: String = "",
        factorId: String = "",
        password: String = "",
    ): JSONObject = JSONObject()
        .put("action", action)
        .apply {
            if (code.isNotBlank()) put("code", code)
            if (factorId.isNotBlank()) put("factor_id", factorId)
            // This uses isNotEmpty, not isNotBlank, so a password made only of spaces is still
            // sent.
            if (password.isNotEmpty()) put("password", password)
        }
        .let { operationsRequest("POST", "/v1/security/authenticator", it) }
    suspend fun markWelcomeSeen(): AccountRecord
    suspend fun setStaySignedIn(enabled: Boolean): AccountRecord
    suspend fun geo(): List<GeoDepartment>
    suspend fun createWorkspace(input: BusinessSetupInput): AccountRecord
    suspend fun listMembers(): List<WorkspaceMember>
    suspend fun addMember(input: TeamMemberInput): List<WorkspaceMember>
    suspend fun deactivateMember(userId: String): List<WorkspaceMember>
    /**
     * The default throws, which also makes authenticator, billingRequest and inventoryRequest fail
     * until this is overridden.
     */
    suspend fun operationsRequest(method: String, path: String, body: JSONObject? = null): JSONObject {
        error("Cloud transport not configured")
    }

    /**
     * This default drops idempotencyKey; only an override can send it.
     */
    suspend fun billingRequest(method: String, path: String, body: JSONObject? = null, idempotencyKey: String? = null): JSONObject =
        operationsRequest(method, path, body)

    suspend fun inventoryRequest(method: String, path: String, body: JSONObject? = null, idempotencyKey: String? = null): JSONObject =
        operationsRequest(method, path, body)

    suspend fun profileRequest(action: String, body: JSONObject = JSONObject()): JSONObject {
        error("Actualiza la aplicación para seleccionar tu perfil.")
    }
    suspend fun refresh(): AccountRecord?
    fun lastAuthenticatedAt(): Long = System.currentTimeMillis()
    suspend fun logout()
}
