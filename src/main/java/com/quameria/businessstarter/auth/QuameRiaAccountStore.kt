package com.quameria.businessstarter.auth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.quameria.businessstarter.BuildConfig
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.shared.BusinessProfileEngine
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cloud account: the session token and the signed-in account are kept in the app's shared
 * preferences; every call goes through [request]. The API origin is the "bs.api.base" setting,
 * or BuildConfig.BS_API_BASE when it is not set.
 */
class QuameRiaAccountStore(context: Context) : AccountStore {
    internal val context: Context = context.applicationContext
    internal val base: String get() = System.getProperty("bs.api.base") ?: BuildConfig.BS_API_BASE
    internal val prefs: SharedPreferences = this.context.getSharedPreferences("quameria_account_v1", Context.MODE_PRIVATE)
    internal val sessionLock = Any()

    internal fun session(): String? = synchronized(sessionLock) { prefs.getString("session", null) }

    /** Drops the stored session, but only while it is still [token] (null drops any). */
    internal fun clearSession(token: String?) = synchronized(sessionLock) {
        if (token == null || prefs.getString("session", null) == token) {
            prefs.edit().remove("session").remove("account").remove("last_authenticated_at").apply()
        }
    }

    override fun hasRegisteredAccount(): Boolean = prefs.getBoolean("registered", false)

    override fun current(): AccountRecord? =
        prefs.getString("account", null)?.let { runCatching { account(JSONObject(it)) }.getOrNull() }

    override fun lastAuthenticatedAt(): Long = prefs.getLong("last_authenticated_at", 0L)

    private suspend fun call(path: String, auth: Boolean, method: String = "GET", body: JSONObject? = null, key: String? = null) =
        withContext(Dispatchers.IO) { request(path, auth, method, key, body) }

    /** Stores the account a reply carries and returns it. */
    private fun keep(reply: JSONObject): AccountRecord {
        val json = reply.getJSONObject("account")
        val record = account(json)
        prefs.edit().putString("account", json.toString()).apply()
        return record
    }

    private fun signIn(reply: JSONObject): AccountRecord = synchronized(sessionLock) {
        prefs.edit().putString("session", reply.getString("token")).putBoolean("registered", true).apply()
        keep(reply)
    }

    override suspend fun register(input: RegistrationInput): String {
        val body = person(input.firstName, input.secondName, input.firstSurname, input.secondSurname, input.departmentCode, input.districtCode, input.fullName)
            .put("email", input.email.trim())
            .put("password", input.password)
        val reply = call("/v1/auth/register", false, "POST", body)
        prefs.edit().putBoolean("registered", true).apply()
        return reply.optString("email", input.email.trim())
    }

    override suspend fun resendVerification(email: String): String =
        call("/v1/auth/verification", false, "POST", JSONObject().put("email", email.trim())).optString("email", email.trim())

    override suspend fun login(email: String, password: String): AccountRecord = try {
        signIn(call("/v1/auth/login", false, "POST", JSONObject().put("email", email.trim()).put("password", password)))
    } catch (error: CloudApiException) {
        throw if (error.code == "invalid_credentials") CloudApiException(error.status, error.code, "El correo o la contraseña no son correctos.") else error
    }

    override fun beginMicrosoft(): String = beginBrowser("microsoft")

    override fun beginGoogle(): String = beginBrowser("google")

    /** Opens the provider's page in the browser; its redirect comes back through [consumeMicrosoft]. */
    private fun beginBrowser(provider: String): String {
        val state = random(16)
        val verifier = random(32)
        prefs.edit().putString("oauth", JSONObject().put("provider", provider).put("state", state).put("verifier", verifier).toString()).apply()
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return Uri.parse("$base/v1/auth/$provider/authorize").buildUpon()
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("redirect_uri", "com.quameria.businessstarter://oauth")
            .build().toString()
    }

    override suspend fun consumeMicrosoft(code: String, state: String?): OAuthPending {
        val started = prefs.getString("oauth", null)?.let(::JSONObject)
        if (started == null || state == null || started.optString("state") != state) {
            throw IllegalStateException("El inicio de sesión venció. Vuelve a intentarlo.")
        }
        prefs.edit().remove("oauth").apply()
        val provider = started.getString("provider")
        val verifier = started.getString("verifier")
        return pending(call("/v1/auth/$provider/exchange", false, "POST", JSONObject().put("code", code).put("code_verifier", verifier)), verifier)
    }

    override suspend fun prepareGoogleNative(): NativeGoogleChallenge =
        call("/v1/auth/google/native", false, "POST").let {
            NativeGoogleChallenge(it.getString("id"), it.getString("state"), it.getString("nonce"), it.getString("serverClientId"))
        }

    override suspend fun consumeGoogleNative(challenge: NativeGoogleChallenge, idToken: String): OAuthPending {
        val body = JSONObject().put("challenge_id", challenge.id).put("code_verifier", challenge.state).put("id_token", idToken)
        return pending(call("/v1/auth/google/native/exchange", false, "POST", body), challenge.state)
    }

    override suspend fun completeMicrosoft(pending: OAuthPending, password: String?, profile: ProfileInput?): AccountRecord {
        val body = JSONObject().put("code", pending.code).put("code_verifier", pending.verifier)
        if (!password.isNullOrEmpty()) body.put("password", password)
        profile?.let { body.put("profile", person(it.firstName, it.secondName, it.firstSurname, it.secondSurname, it.departmentCode, it.districtCode, it.fullName)) }
        return signIn(call("/v1/auth/${pending.provider}/complete", false, "POST", body))
    }

    override suspend fun updateProfile(input: ProfileInput): AccountRecord = keep(
        call("/v1/auth/profile", true, "POST", person(input.firstName, input.secondName, input.firstSurname, input.secondSurname, input.departmentCode, input.districtCode, input.fullName)),
    )

    override suspend fun updateAvatar(avatar: String): AccountRecord =
        keep(call("/v1/auth/profile/avatar", true, "POST", JSONObject().put("avatar", avatar)))

    override suspend fun markWelcomeSeen(): AccountRecord = keep(call("/v1/auth/profile/welcome", true, "POST", JSONObject()))

    override suspend fun setStaySignedIn(enabled: Boolean): AccountRecord =
        keep(call("/v1/auth/session/stay-signed-in", true, "POST", JSONObject().put("enabled", enabled)))

    override suspend fun geo(): List<GeoDepartment> = objects(call("/v1/auth/geo", false).optJSONArray("departments")).map { department ->
        GeoDepartment(department.getString("code"), department.getString("name"), objects(department.optJSONArray("districts")).map {
            GeoDistrict(it.getString("code"), it.getString("name"), it.optString("municipalityName"))
        })
    }

    override suspend fun createWorkspace(input: BusinessSetupInput): AccountRecord {
        val answers = input.answers
        val body = JSONObject()
            .put("name", input.name.trim())
            .put("formal_status", input.formalStatus.name)
            .put("sector", input.sector.name)
            .put("profile_summary", BusinessProfileEngine.build(input.sector, input.answers, input.formalStatus).summary)
            .put("answers", JSONObject()
                .put("prepares_products", answers.preparesProducts).put("resells_products", answers.resellsProducts)
                .put("gives_credit", answers.givesCredit).put("buys_on_credit", answers.buysOnCredit)
                .put("has_employees", answers.hasEmployees).put("takes_orders", answers.takesOrders)
                .put("tracks_stock", answers.tracksStock))
            .put("food_sector", input.foodSector ?: JSONObject.NULL)
            .put("food_operation_modes", JSONArray(input.foodOperationModes))
        input.fiscalProfile?.let {
            body.put("fiscal_profile", JSONObject()
                .put("legal_name", it.legalName).put("nit", it.nit).put("nrc", it.nrc)
                .put("economic_activity_code", it.economicActivityCode).put("economic_activity_name", it.economicActivityName)
                .put("fiscal_address", it.fiscalAddress).put("department", it.department).put("municipality", it.municipality)
                .put("email", it.email).put("phone", it.phone))
        }
        return keep(call("/v1/auth/workspaces", true, "POST", body))
    }

    private fun workspaceQuery() = current()?.workspace?.id.orEmpty().let { "?workspaceId=" + Uri.encode(it) }

    override suspend fun listMembers(): List<WorkspaceMember> = members(call("/v1/auth/members" + workspaceQuery(), true))

    override suspend fun addMember(input: TeamMemberInput): List<WorkspaceMember> = members(call(
        "/v1/auth/members" + workspaceQuery(), true, "POST", JSONObject()
            .put("full_name", input.fullName.trim()).put("first_name", input.firstName).put("middle_name", input.middleName)
            .put("first_surname", input.firstSurname).put("second_surname", input.secondSurname)
            .put("email", input.email.trim()).put("phone", input.phone).put("job_title", input.jobTitle)
            .put("home_address", input.homeAddress).put("temporary_password", input.temporaryPassword)
            .put("role", input.role).put("branch_id", input.branchId),
    ))

    override suspend fun deactivateMember(userId: String): List<WorkspaceMember> =
        members(call("/v1/auth/members/deactivate" + workspaceQuery(), true, "POST", JSONObject().put("user_id", userId)))

    override suspend fun operationsRequest(method: String, path: String, body: JSONObject?): JSONObject = call(path, true, method, body)

    override suspend fun billingRequest(method: String, path: String, body: JSONObject?, idempotencyKey: String?): JSONObject =
        call(path, true, method, body, idempotencyKey)

    override suspend fun inventoryRequest(method: String, path: String, body: JSONObject?, idempotencyKey: String?): JSONObject =
        call(path, true, method, body, idempotencyKey)

    /** Lists ("list") or picks ("select", with workspace_id) the business profile this account works in. */
    override suspend fun profileRequest(action: String, body: JSONObject): JSONObject {
        val reply = call("/v1/auth/profiles", true, "POST", JSONObject(body.toString()).put("action", action))
        if (reply.has("account")) keep(reply)
        return reply
    }

    override suspend fun refresh(): AccountRecord? {
        if (session() == null) return null
        return keep(call("/v1/auth/session", true))
    }

    override suspend fun logout() {
        val token = session()
        if (token != null) runCatching { call("/v1/auth/logout", true, "POST", JSONObject()) }
        clearSession(token)
        clearCredentialState()
    }

    private fun person(first: String, second: String, firstSurname: String, secondSurname: String, department: String, district: String, fullName: String) = JSONObject()
        .put("full_name", fullName.trim()).put("first_name", first.trim()).put("second_name", second.trim())
        .put("first_surname", firstSurname.trim()).put("second_surname", secondSurname.trim())
        .put("department_code", department).put("district_code", district)

    private fun random(bytes: Int): String = ByteArray(bytes).also(SecureRandom()::nextBytes)
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }

    private fun objects(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

    private fun pending(json: JSONObject, verifier: String) = OAuthPending(
        json.getString("code"), verifier, json.getString("mode"), json.optString("email"),
        json.optString("suggestedName"), json.optString("provider", "microsoft"),
    )

    private fun members(reply: JSONObject): List<WorkspaceMember> = objects(reply.optJSONArray("members")).map {
        WorkspaceMember(
            it.getString("userId"), it.optString("email"), it.optString("displayName"), it.optString("shortName"),
            it.optString("role"), it.optBoolean("active"), it.optString("username"), it.optString("jobTitle"),
            it.optString("phone"), it.optString("homeAddress"), it.optString("avatar"), it.optBoolean("mustChangePassword"),
            it.optString("branchId"), it.optString("branchName"), it.optString("roleClass"), it.optBoolean("isOwner"),
        )
    }

    private fun account(json: JSONObject): AccountRecord {
        val eligibility = json.optJSONObject("eligibility") ?: JSONObject()
        return AccountRecord(
            name = json.optString("name"),
            email = json.optString("email"),
            id = json.optString("id"),
            profile = json.optJSONObject("profile")?.let {
                PersonalProfile(
                    it.optString("firstName"), it.optString("secondName"), it.optString("firstSurname"), it.optString("secondSurname"),
                    it.optString("departmentCode"), it.optString("districtCode"), it.optBoolean("welcomeSeen"), it.optString("fullName"),
                )
            },
            eligibility = AccountEligibility(
                eligibility.optBoolean("managed"),
                eligibility.optBoolean("personalWorkspaceAllowed", true),
                eligibility.optString("managedOrganizationName").takeIf { it.isNotBlank() },
                eligibility.optBoolean("linkedWorkspace"),
            ),
            workspace = json.optJSONObject("workspace")?.let {
                CloudWorkspace(
                    it.getString("id"), it.optString("name"), it.optString("formalStatus"), it.optString("sector"),
                    it.optString("profileSummary"), it.optString("role"), it.optString("planCode"), it.optString("planName"),
                    it.optInt("maxUsers"), it.optInt("maxAdmins"), it.optInt("usedUsers"), it.optInt("usedAdmins"),
                    it.optInt("maxCollaborators"), it.optInt("usedCollaborators"), it.optString("ownerUserId"),
                )
            },
            profileSelectionRequired = json.optBoolean("profileSelectionRequired"),
            avatar = json.optString("avatar"),
            staySignedIn = json.optBoolean("staySignedIn"),
        )
    }
}
