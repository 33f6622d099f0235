/*
 * STAND-IN for the cloud API's accounts area (not the real service): sign-up and sign-in, sessions,
 * personal profiles, workspaces and their members, the geo list, the authenticator (RFC 6238 codes and
 * recovery codes) and the account deletion request. Google and Microsoft are plain stand-ins: their
 * "sign-in page" asks for an email and answers through the same accounts.
 */
package cloudstandin

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** What the accounts area keeps on each account. */
class AuthData {
    var profile: JSONObject? = null
    var avatar = ""
    var staySignedIn = false
    var managedBy: String? = null
    var mustChangePassword = false
    val providers = HashSet<String>()
    var secret: ByteArray? = null
    var pending: Pair<String, ByteArray>? = null
    var factorId = ""
    var lastStep = 0L
    val recoveryCodes = HashSet<String>()
    var deletion: JSONObject? = null
}

object AuthRoutes : Area {
    private const val HOUR = 3_600_000L
    private class Grant(val provider: String, val email: String, val name: String, val check: (String) -> Boolean)
    private val grants = HashMap<String, Grant>()
    private val pendings = HashMap<String, Grant>()
    private val challenges = HashMap<String, JSONObject>()

    fun data(account: Account) = account.area("auth") { AuthData() }

    override fun routes(r: Router) {
        r.get("/v1/auth/geo") { JSONObject().put("departments", geoDepartments) }
        r.post("/v1/auth/register") { call ->
            val email = call.body.optString("email").trim().lowercase()
            if (!Regex("""^[^\s@]+@[^\s@]+\.[^\s@]+$""").matches(email)) fail(400, "validation_failed", "Ingresá un correo válido.")
            if (call.body.optString("password").length < 8) fail(400, "weak_password", "Usa de 8 a 256 caracteres.")
            if (Cloud.accountByEmail(email) != null) fail(409, "email_taken", "Ya existe una cuenta con ese correo.")
            val account = newAccount(email, call.body)
            account.setPassword(call.body.getString("password"))
            JSONObject().put("email", email).put("verificationSent", true)
        }
        r.post("/v1/auth/verification") { call ->
            val email = call.body.optString("email").trim()
            Cloud.accountByEmail(email) ?: fail(404, "not_found", "No hay una cuenta con ese correo.")
            JSONObject().put("email", email).put("verificationSent", true)
        }
        r.post("/v1/auth/login") { call ->
            val account = Cloud.accountByEmail(call.body.optString("email"))
            if (account == null || !account.checkPassword(call.body.optString("password"))) {
                fail(401, "invalid_credentials", "Correo o contraseña incorrectos.")
            }
            signIn(account)
        }
        r.get("/v1/auth/session") { call -> reply(call.account()) }
        r.post("/v1/auth/logout") { call -> Cloud.sessions.remove(call.session().token); JSONObject() }
        r.post("/v1/auth/session/stay-signed-in") { call ->
            val account = call.account()
            data(account).staySignedIn = call.body.optBoolean("enabled")
            call.session().expiresAt = System.currentTimeMillis() + lifetime(account)
            reply(account)
        }
        r.post("/v1/auth/profile") { call ->
            val account = call.account()
            data(account).profile = profile(call.body, data(account).profile?.optBoolean("welcomeSeen") == true)
            account.name = data(account).profile!!.getString("fullName")
            reply(account)
        }
        r.post("/v1/auth/profile/avatar") { call -> call.account().also { data(it).avatar = call.body.optString("avatar") }.let(::reply) }
        r.post("/v1/auth/profile/welcome") { call ->
            call.account().also { data(it).profile?.put("welcomeSeen", true) }.let(::reply)
        }
        r.post("/v1/auth/profiles") { call ->
            val account = call.account()
            when (call.body.optString("action")) {
                "list" -> JSONObject().put("profiles", JSONArray(memberships(account).map { workspaceJson(it, account) }))
                "select" -> {
                    val id = call.body.optString("workspace_id")
                    memberships(account).firstOrNull { it.id == id } ?: fail(403, "access_denied", "No tienes acceso a este negocio.")
                    account.workspaceId = id
                    reply(account)
                }
                else -> fail(400, "unknown_action", "Acción desconocida.")
            }
        }
        r.post("/v1/auth/workspaces") { call ->
            val account = call.account()
            val body = call.body
            if (data(account).managedBy != null) fail(403, "IAM_PERMISSION_DENIED", "Tu cuenta pertenece a una organización.")
            if (body.optString("name").isBlank()) fail(400, "validation_failed", "Escribe el nombre del negocio.")
            if (body.optString("formal_status") == "FORMAL" && body.optJSONObject("fiscal_profile") == null) {
                fail(400, "validation_failed", "La información fiscal es obligatoria para un negocio formal.")
            }
            val workspace = Workspace(Cloud.id("ws"), body.getString("name").trim(), account.id)
            workspace.info.put("formalStatus", body.optString("formal_status", "INFORMAL")).put("sector", body.optString("sector"))
                .put("profileSummary", body.optString("profile_summary")).put("answers", body.optJSONObject("answers") ?: JSONObject())
                .put("fiscalProfile", body.optJSONObject("fiscal_profile") ?: JSONObject.NULL).put("foodSector", body.opt("food_sector") ?: JSONObject.NULL)
                .put("foodOperationModes", body.optJSONArray("food_operation_modes") ?: JSONArray())
            workspace.members[account.id] = Member(account.id, "ADMIN")
            Cloud.workspaces[workspace.id] = workspace
            account.workspaceId = workspace.id
            reply(account)
        }
        r.get("/v1/auth/members") { call -> members(call.workspace()) }
        r.post("/v1/auth/members") { call -> addMember(call.workspace(), admin(call), call.body) }
        r.post("/v1/auth/members/deactivate") { call ->
            val workspace = call.workspace()
            val caller = admin(call)
            val member = workspace.members[call.body.optString("user_id")] ?: fail(404, "not_found", "Ese usuario no está en el negocio.")
            if (member.accountId == workspace.ownerId || member.accountId == caller.id) fail(409, "owner_required", "No puedes desactivar al propietario ni a ti mismo.")
            member.active = false
            members(workspace)
        }
        for (provider in listOf("google", "microsoft")) oauthRoutes(r, provider)
        r.post("/v1/auth/google/native") {
            val challenge = JSONObject().put("id", Cloud.id("gc")).put("state", Cloud.token()).put("nonce", Cloud.token())
                .put("serverClientId", "stand-in-google-client")
            challenges[challenge.getString("id")] = challenge
            challenge
        }
        r.post("/v1/auth/google/native/exchange") { call ->
            val challenge = challenges.remove(call.body.optString("challenge_id"))
            val token = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(call.body.optString("id_token").split('.')[1]))) }.getOrNull()
            if (challenge == null || challenge.getString("state") != call.body.optString("code_verifier") || token == null ||
                token.optString("nonce") != challenge.getString("nonce") || token.optString("aud") != challenge.getString("serverClientId")
            ) fail(401, "invalid_token", "Google no confirmó la cuenta.")
            val verifier = challenge.getString("state")
            pending(Grant("google", token.getString("email"), token.optString("name")) { it == verifier })
        }
        r.post("/v1/security/authenticator") { call -> authenticator(call) }
        r.get("/v1/account/deletion-request") { call -> deletion(call.account()) }
        r.post("/v1/account/deletion-request") { call ->
            val account = call.account()
            if (call.body.optString("confirmation").isBlank() || !call.body.optBoolean("acknowledge_retention")) {
                fail(400, "validation_failed", "Confirma la solicitud y la conservación de registros.")
            }
            val owned = Cloud.workspaces.values.filter { it.ownerId == account.id && it.members.values.count { m -> m.active } > 1 }
            data(account).deletion = JSONObject().put("status", "REQUESTED").put("requestedAt", Instant.ofEpochMilli(System.currentTimeMillis()).toString())
                .put("scope", JSONObject().put("activeOwnedWorkspaceIds", JSONArray(owned.map { it.id })))
            if (owned.isEmpty()) Cloud.sessions.values.removeIf { it.accountId == account.id }
            deletion(account)
        }
    }

    private fun oauthRoutes(r: Router, provider: String) {
        r.get("/v1/auth/$provider/authorize") { call ->
            val email = call.query("email")?.trim().orEmpty()
            if (email.isEmpty()) {
                val hidden = listOf("state", "code_challenge", "redirect_uri").joinToString("") {
                    "<input type=hidden name=$it value=\"${call.query(it).orEmpty().replace("\"", "&quot;")}\">"
                }
                return@get Reply(200, text = "<html><body><h3>$provider (stand-in)</h3><form method=get>$hidden" +
                    "<input name=email type=email placeholder=correo><button>Continuar</button></form></body></html>")
            }
            val challenge = call.query("code_challenge").orEmpty()
            val code = Cloud.token()
            grants[code] = Grant(provider, email, email.substringBefore('@')) { s256(it) == challenge }
            val target = call.query("redirect_uri").orEmpty() + "?code=$code&state=" + java.net.URLEncoder.encode(call.query("state").orEmpty(), "UTF-8")
            Reply(302, headers = mapOf("Location" to target))
        }
        r.post("/v1/auth/$provider/exchange") { call ->
            val grant = grants.remove(call.body.optString("code"))
            val verifier = call.body.optString("code_verifier")
            if (grant == null || grant.provider != provider || !grant.check(verifier)) fail(400, "invalid_grant", "El inicio de sesión venció.")
            pending(Grant(provider, grant.email, grant.name) { it == verifier })
        }
        r.post("/v1/auth/$provider/complete") { call ->
            val grant = pendings[call.body.optString("code")]
            if (grant == null || grant.provider != provider || !grant.check(call.body.optString("code_verifier"))) {
                fail(400, "invalid_grant", "El inicio de sesión venció.")
            }
            val existing = Cloud.accountByEmail(grant.email)
            val account = when {
                existing == null -> {
                    val profile = call.body.optJSONObject("profile") ?: fail(400, "profile_required", "Completa tu perfil.")
                    newAccount(grant.email, profile).also { if (call.body.optString("password").length >= 8) it.setPassword(call.body.getString("password")) }
                }
                provider in data(existing).providers || existing.checkPassword(call.body.optString("password")) -> existing
                else -> fail(401, "invalid_credentials", "Correo o contraseña incorrectos.")
            }
            pendings.remove(call.body.optString("code"))
            data(account).providers += provider
            signIn(account)
        }
    }

    private fun pending(grant: Grant): JSONObject {
        val code = Cloud.token()
        pendings[code] = grant
        val existing = Cloud.accountByEmail(grant.email)
        val mode = when {
            existing == null -> "CREATE"
            grant.provider in data(existing).providers -> "SIGN_IN"
            else -> "LINK"
        }
        return JSONObject().put("code", code).put("mode", mode).put("email", grant.email)
            .put("suggestedName", grant.name).put("provider", grant.provider)
    }

    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun newAccount(email: String, body: JSONObject): Account {
        if (!districtExists(body.optString("department_code"), body.optString("district_code"))) {
            fail(400, "validation_failed", "Seleccioná tu departamento y distrito.")
        }
        val account = Account(Cloud.id("usr"), email.trim().lowercase(), "")
        data(account).profile = profile(body, false)
        account.name = data(account).profile!!.getString("fullName")
        Cloud.accounts[account.id] = account
        return account
    }

    private fun profile(body: JSONObject, welcomeSeen: Boolean): JSONObject {
        val parts = listOf("first_name", "second_name", "first_surname", "second_surname").map { body.optString(it).trim() }
        val fullName = body.optString("full_name").trim().ifBlank { parts.filter { it.isNotBlank() }.joinToString(" ") }
        if (fullName.isBlank()) fail(400, "validation_failed", "Escribe tu nombre completo.")
        return JSONObject().put("firstName", parts[0]).put("secondName", parts[1]).put("firstSurname", parts[2])
            .put("secondSurname", parts[3]).put("departmentCode", body.optString("department_code"))
            .put("districtCode", body.optString("district_code")).put("welcomeSeen", welcomeSeen).put("fullName", fullName)
    }

    private fun lifetime(account: Account) = if (data(account).staySignedIn) 30 * 24 * HOUR else 12 * HOUR

    private fun signIn(account: Account): JSONObject = reply(account).put("token", Cloud.openSession(account, lifetime(account)).token)

    private fun memberships(account: Account) = Cloud.workspaces.values.filter { it.activeMember(account.id) != null }

    /** The account's chosen workspace; with none chosen, its only one. */
    private fun currentWorkspace(account: Account): Workspace? =
        account.workspaceId?.let { Cloud.workspaces[it] }?.takeIf { it.activeMember(account.id) != null }
            ?: memberships(account).singleOrNull()?.also { account.workspaceId = it.id }

    private fun reply(account: Account): JSONObject {
        val data = data(account)
        val workspace = currentWorkspace(account)
        val json = JSONObject().put("id", account.id).put("name", account.name).put("email", account.email)
            .put("avatar", data.avatar).put("staySignedIn", data.staySignedIn)
            .put("profileSelectionRequired", workspace == null && memberships(account).size > 1)
            .put("eligibility", JSONObject().put("managed", data.managedBy != null).put("personalWorkspaceAllowed", data.managedBy == null)
                .put("linkedWorkspace", memberships(account).isNotEmpty())
                .apply { data.managedBy?.let { Cloud.workspaces[it] }?.let { put("managedOrganizationName", it.name) } })
        data.profile?.let { json.put("profile", it) }
        workspace?.let { json.put("workspace", workspaceJson(it, account)) }
        return JSONObject().put("account", json)
    }

    private fun workspaceJson(workspace: Workspace, account: Account): JSONObject {
        val active = workspace.members.values.filter { it.active }
        val admins = active.count { it.role == "ADMIN" }
        return JSONObject().put("id", workspace.id).put("name", workspace.name)
            .put("formalStatus", workspace.info.optString("formalStatus")).put("sector", workspace.info.optString("sector"))
            .put("profileSummary", workspace.info.optString("profileSummary")).put("role", workspace.members[account.id]?.role ?: "STANDARD")
            .put("planCode", workspace.planCode).put("planName", workspace.planName)
            .put("maxUsers", workspace.maxUsers).put("maxAdmins", workspace.maxAdmins)
            .put("usedUsers", active.size).put("usedAdmins", admins)
            .put("maxCollaborators", (workspace.maxUsers - workspace.maxAdmins).coerceAtLeast(0))
            .put("usedCollaborators", (active.size - admins).coerceAtLeast(0)).put("ownerUserId", workspace.ownerId)
    }

    private fun admin(call: Call): Account {
        val account = call.account()
        if (call.workspace().activeMember(account.id)?.role != "ADMIN") fail(403, "IAM_PERMISSION_DENIED", "Solo un administrador puede gestionar el equipo.")
        return account
    }

    private fun members(workspace: Workspace) = JSONObject().put("members", JSONArray(workspace.members.values.map { member ->
        val account = Cloud.accounts.getValue(member.accountId)
        JSONObject(member.info.toString()).put("userId", account.id).put("email", account.email).put("displayName", account.name)
            .put("shortName", account.name.substringBefore(' ')).put("username", account.email.substringBefore('@'))
            .put("role", member.role).put("active", member.active).put("avatar", data(account).avatar)
            .put("mustChangePassword", data(account).mustChangePassword)
            .put("roleClass", if (member.role == "ADMIN") "ADMIN" else "STANDARD").put("isOwner", account.id == workspace.ownerId)
    }))

    private fun addMember(workspace: Workspace, caller: Account, body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val role = if (body.optString("role") == "ADMIN") "ADMIN" else "STANDARD"
        if (!Regex("""^[^\s@]+@[^\s@]+\.[^\s@]+$""").matches(email)) fail(400, "validation_failed", "Ingresá un correo válido.")
        val active = workspace.members.values.filter { it.active }
        if (active.size >= workspace.maxUsers || (role == "ADMIN" && active.count { it.role == "ADMIN" } >= workspace.maxAdmins)) {
            fail(409, "LICENSE_SEAT_LIMIT_REACHED", "El plan no tiene más usuarios disponibles.")
        }
        val account = Cloud.accountByEmail(email) ?: run {
            if (body.optString("temporary_password").length < 8) fail(400, "weak_password", "La contraseña temporal necesita 8 caracteres o más.")
            Account(Cloud.id("usr"), email, body.optString("full_name").trim().ifBlank { email }).also {
                it.setPassword(body.getString("temporary_password"))
                data(it).managedBy = workspace.id
                data(it).mustChangePassword = true
                Cloud.accounts[it.id] = it
            }
        }
        if (workspace.activeMember(account.id) != null) fail(409, "member_exists", "Esa persona ya está en el equipo.")
        workspace.members[account.id] = Member(account.id, role, info = JSONObject().put("jobTitle", body.optString("job_title"))
            .put("phone", body.optString("phone")).put("homeAddress", body.optString("home_address"))
            .put("branchId", body.optString("branch_id")).put("branchName", ""))
        return members(workspace)
    }

    private fun deletion(account: Account): JSONObject {
        val request = data(account).deletion
        val owned = request?.optJSONObject("scope")?.optJSONArray("activeOwnedWorkspaceIds")?.length() ?: 0
        return JSONObject().put("requiresOwnershipResolution", owned > 0).apply { request?.let { put("request", it) } }
    }

    private fun authenticator(call: Call): JSONObject {
        val session = call.session()
        val account = Cloud.accounts.getValue(session.accountId)
        val data = data(account)
        val code = call.body.optString("code").trim()
        val extra = JSONObject()
        when (call.body.optString("action", "status")) {
            "status" -> Unit
            "enroll" -> {
                if (account.mfaEnrolled) fail(409, "already_enrolled", "El autenticador ya está activo.")
                if (account.hasPassword && !account.checkPassword(call.body.optString("password"))) fail(403, "IAM_REAUTHENTICATION_REQUIRED", "Confirma tu contraseña.")
                data.pending = Cloud.id("fac") to ByteArray(20).also { java.security.SecureRandom().nextBytes(it) }
            }
            "verify" -> {
                val pending = data.pending
                if (pending != null && call.body.optString("factor_id", pending.first) == pending.first) {
                    if (!totpMatches(pending.second, code, data)) fail(400, "IAM_MFA_CODE_INVALID", "Código inválido.")
                    data.secret = pending.second
                    data.factorId = pending.first
                    data.pending = null
                    account.mfaEnrolled = true
                    data.recoveryCodes.clear()
                    repeat(8) { data.recoveryCodes += Cloud.token(16) }
                    extra.put("recoveryCodes", JSONArray(data.recoveryCodes.toList()))
                } else {
                    val secret = data.secret ?: fail(409, "not_enrolled", "No hay un autenticador activo.")
                    val ok = if (code.length == 32) data.recoveryCodes.remove(code.lowercase()) else totpMatches(secret, code, data)
                    if (!ok) fail(400, "IAM_MFA_CODE_INVALID", "Código inválido.")
                }
                session.mfaVerified = true
            }
            "disable" -> {
                val secret = data.secret ?: fail(409, "not_enrolled", "No hay un autenticador activo.")
                if (!totpMatches(secret, code, data) && !account.checkPassword(call.body.optString("password"))) {
                    fail(400, "IAM_MFA_CODE_INVALID", "Código inválido.")
                }
                data.secret = null
                data.recoveryCodes.clear()
                account.mfaEnrolled = false
            }
            else -> fail(400, "unknown_action", "Acción desconocida.")
        }
        val json = JSONObject().put("enrolled", account.mfaEnrolled).put("verified", session.mfaVerified)
            .put("factorAvailable", data.secret != null).put("requiredByOrganization", false)
        data.pending?.let { (id, secret) ->
            val encoded = base32(secret)
            json.put("enrollment", JSONObject().put("factorId", id).put("secret", encoded)
                .put("provisioningUri", "otpauth://totp/QuameRia:${account.email}?secret=$encoded&issuer=QuameRia&digits=6&period=30"))
        }
        extra.keys().forEach { json.put(it, extra.get(it)) }
        return json
    }

    /** RFC 6238: HMAC-SHA1 over the 30-second step, 6 digits, one step either side; a used step is refused. */
    private fun totpMatches(secret: ByteArray, code: String, data: AuthData): Boolean {
        val now = System.currentTimeMillis() / 30_000
        val step = (now - 1..now + 1).firstOrNull { totp(secret, it) == code } ?: return false
        if (step <= data.lastStep) fail(400, "IAM_MFA_CODE_REPLAY", "Ese código ya se utilizó.")
        data.lastStep = step
        return true
    }

    fun totp(secret: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h.last().toInt() and 0xf
        val value = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(value % 1_000_000)
    }

    private fun base32(bytes: ByteArray): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { alphabet[it.padEnd(5, '0').toInt(2)].toString() }
    }
}
