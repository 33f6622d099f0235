/*
 * Turns server JSON into a LegalComplianceState and builds the request that accepts the terms and
 * privacy documents. parseLegalStatus creates the state and sets checked to true.
 * legalAcceptanceBody then sends back the versions and hashes that state holds.
 * applyDeletionStatus merges a deletion response into an existing state. readableLegalMessage
 * picks text safe to show for a failure.
 */
package com.quameria.businessstarter.legal

import org.json.JSONObject

/**
 * When documents, terms or privacy objects are absent, empty objects stand in, so each version,
 * hash and url becomes an empty string. accountDeletionUrl keeps its fallback only when that key
 * is missing. A blank or absent acceptedAt becomes null.
 */
fun parseLegalStatus(actorId: String, payload: JSONObject): LegalComplianceState {
    val documents = payload.optJSONObject("documents") ?: JSONObject()
    val terms = documents.optJSONObject("terms") ?: JSONObject()
    val privacy = documents.optJSONObject("privacy") ?: JSONObject()
    val acceptance = payload.optJSONObject("acceptance")
    return LegalComplianceState(
        actorId = actorId,
        checked = true,
        accepted = payload.optBoolean("accepted", false),
        bundleVersion = documents.optString("bundleVersion"),
        terms = LegalDocument(
            version = terms.optString("version"),
            sha256 = terms.optString("sha256"),
            url = terms.optString("url")
        ),
        privacy = LegalDocument(
            version = privacy.optString("version"),
            sha256 = privacy.optString("sha256"),
            url = privacy.optString("url")
        ),
        accountDeletionUrl = documents.optString(
            "accountDeletionUrl",
            "https://app.example/eliminar-cuenta"
        ),
        acceptedAt = acceptance?.optString("acceptedAt")?.takeIf { it.isNotBlank() }
    )
}
/**
 * Both accept flags are always true, and the body echoes whatever parse stored. Empty versions or
 * hashes are sent as empty strings.
 */
fun legalAcceptanceBody(state: LegalComplianceState): JSONObject =
    JSONObject()
        .put("bundle_version", state.bundleVersion)
        .put("terms_version", state.terms.version)
        .put("privacy_version", state.privacy.version)
        .put("terms_hash", state.terms.sha256)
        .put("privacy_hash", state.privacy.sha256)
        .put("accept_terms", true)
        .put("accept_privacy", true)
        .put("client_version", "2.0.0-preview.57.0")
        .put("channel", "ANDROID")

/**
 * Legal fields are kept. Loading, message and error are cleared.
 */
fun applyDeletionStatus(
    state: LegalComplianceState,
    payload: JSONObject
): LegalComplianceState {
    val request = payload.optJSONObject("request")
    val scope = request?.optJSONObject("scope")
    // For example, an activeOwnedWorkspaceIds array of two entries gives 2, which makes ownership
    // resolution required even when the flag is false.
    val activeOwned = scope
        ?.optJSONArray("activeOwnedWorkspaceIds")
        ?.length()
        ?: 0
    return state.copy(
        loading = false,
        deletionStatus = request?.optString("status")?.takeIf { it.isNotBlank() },
        deletionRequestedAt = request?.optString("requestedAt")?.takeIf { it.isNotBlank() },
        deletionRequiresOwnershipResolution = payload.optBoolean(
            "requiresOwnershipResolution",
            false
        ) || activeOwned > 0,
        message = null,
        error = null
    )
}

/**
 * A null or blank message, or one of 221 characters, yields fallback.
 */
internal fun Exception.readableLegalMessage(fallback: String): String =
    message?.takeIf { it.isNotBlank() && it.length <= 220 } ?: fallback
