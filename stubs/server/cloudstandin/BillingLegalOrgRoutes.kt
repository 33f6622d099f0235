/*
 * STAND-IN for the cloud API's billing, legal and organization areas (not the real service).
 * Billing answers every workspace an unpaid FREE plan; only a test's own in-process call to
 * StandIn.setPlan gives a workspace another plan (no route or setting can). Legal documents carry a
 * version and the sha256 of their own text; acceptance is kept per account. Branches live on the
 * workspace; their capacity comes from the plan and the branches that exist.
 */
package cloudstandin

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Plan(var status: String, var maxBranches: Int, var capabilities: List<String>)

class Branch(val id: String, val name: String, val address: String, val matrix: Boolean, var active: Boolean = true)

class Organization {
    val branches = ArrayList<Branch>()
    /** Per account: operational branch id to report scope. */
    val views = HashMap<String, Pair<String, String>>()
}

fun plan(ws: Workspace) = ws.area("billing") { Plan("UNPAID", 1, emptyList()) }

/** A test's own call: gives [workspaceId] another plan. */
fun StandIn.setPlan(workspaceId: String, planCode: String, status: String = "ACTIVE", maxBranches: Int = 3, maxUsers: Int = 6, capabilities: List<String>) =
    synchronized(Cloud) {
        val ws = Cloud.workspaces.getValue(workspaceId)
        ws.planCode = planCode
        ws.planName = planCode.lowercase().replaceFirstChar { it.uppercase() }
        ws.maxUsers = maxUsers
        plan(ws).also { it.status = status; it.maxBranches = maxBranches; it.capabilities = capabilities }
    }

object BillingLegalOrgRoutes : Area {
    private const val BUNDLE = "2025.1"
    private val terms = "Términos de uso de QuameRia Business Starter. Al usar la aplicación aceptas registrar información veraz de tu negocio."
    private val privacy = "Aviso de privacidad de QuameRia Business Starter. Tus datos se usan para operar tu negocio y no se venden a terceros."
    private val texts = mapOf("terms" to terms, "privacy" to privacy)

    override fun routes(r: Router) {
        r.get("/v1/billing/subscription") { call -> subscription(call.workspace()) }
        r.get("/v1/legal/documents/*") { call -> Reply(200, text = texts[call.rest] ?: fail(404, "not_found", "No existe ese documento.")) }
        r.get("/v1/legal/status") { call -> legal(call, call.account()) }
        r.post("/v1/legal/accept") { call ->
            val account = call.account()
            val b = call.body
            if (!b.optBoolean("accept_terms") || !b.optBoolean("accept_privacy")) fail(400, "validation_failed", "Acepta los términos y el aviso de privacidad.")
            if (b.optString("bundle_version") != BUNDLE || b.optString("terms_version") != BUNDLE || b.optString("privacy_version") != BUNDLE ||
                b.optString("terms_hash") != hash(terms) || b.optString("privacy_hash") != hash(privacy)
            ) fail(409, "LEGAL_VERSION_CHANGED", "Los documentos legales cambiaron. Revísalos de nuevo.")
            account.area("legal") { JSONObject() }.put("bundle", BUNDLE).put("acceptedAt", Instant.now().toString())
            legal(call, account)
        }
        r.get("/v1/mobile/organization/context") { call -> context(call) }
        r.post("/v1/mobile/organization/context") { call ->
            val (ws, org, account) = scope(call)
            val view = view(ws, org, account.id)
            val branchId = call.body.optString("branchId")
            if (branchId.isNotBlank()) {
                val branch = org.branches.firstOrNull { it.id == branchId && it.active } ?: fail(404, "not_found", "Esa sucursal no está activa.")
                org.views[account.id] = branch.id to branch.id
            } else {
                val scope = call.body.optString("reportScope")
                if (ws.ownerId != account.id || org.branches.none { it.matrix && it.id == view.first }) fail(403, "IAM_SCOPE_VIOLATION", "Para comparar sucursales, vuelve a Matriz.")
                if (scope != "ALL" && org.branches.none { it.id == scope && it.active }) fail(404, "not_found", "Esa sucursal no está activa.")
                org.views[account.id] = view.first to scope
            }
            context(call)
        }
        r.post("/v1/mobile/organization/branches") { call ->
            val (ws, org, account) = scope(call)
            if (ws.ownerId != account.id) fail(403, "IAM_PERMISSION_DENIED", "Solo el propietario puede crear sucursales.")
            val name = call.body.optString("name").trim().ifBlank { fail(400, "validation_failed", "Escribe el nombre de la sucursal.") }
            if (org.branches.count { it.active } >= plan(ws).maxBranches) fail(409, "BRANCH_CAPACITY_REACHED", "Tu plan ya no tiene sucursales disponibles.")
            org.branches += Branch(Cloud.id("br"), name, call.body.optString("address").trim(), false)
            context(call)
        }
        r.post("/v1/mobile/organization/branches/archive") { call ->
            val (ws, org, account) = scope(call)
            if (ws.ownerId != account.id) fail(403, "IAM_PERMISSION_DENIED", "Solo el propietario puede archivar sucursales.")
            val branch = org.branches.firstOrNull { it.id == call.body.optString("branchId") && it.active } ?: fail(404, "not_found", "Esa sucursal no está activa.")
            if (branch.matrix) fail(409, "validation_failed", "La Matriz no se puede archivar.")
            branch.active = false
            val matrix = org.branches.first { it.matrix }.id
            org.views.replaceAll { _, v -> if (v.first == branch.id || v.second == branch.id) matrix to matrix else v }
            context(call)
        }
        r.post("/v1/mobile/organization/team/assignment") { call ->
            val (ws, org, account) = scope(call)
            if (ws.activeMember(account.id)?.role != "ADMIN") fail(403, "IAM_PERMISSION_DENIED", "Solo un administrador puede asignar sucursales.")
            val member = ws.activeMember(call.body.optString("userId")) ?: fail(404, "not_found", "Ese usuario no está en el negocio.")
            val branch = org.branches.firstOrNull { it.id == call.body.optString("branchId") && it.active } ?: fail(404, "not_found", "Esa sucursal no está activa.")
            member.role = if (call.body.optString("roleClass") == "ADMIN") "ADMIN" else "STANDARD"
            member.info.put("branchId", branch.id).put("branchName", branch.name)
            context(call)
        }
    }

    private fun subscription(ws: Workspace): JSONObject {
        val plan = plan(ws)
        return JSONObject().put("workspaceId", ws.id).put("planCode", ws.planCode).put("planName", ws.planName).put("status", plan.status)
            .put("additionalSeats", 0).put("providerReady", true).put("capabilities", JSONArray(plan.capabilities))
            .put("serverTime", Instant.now().toString()).put("organizationId", "org_" + ws.id)
            .put("entitlements", JSONObject().put("maxUsers", ws.maxUsers).put("maxBranches", plan.maxBranches)
                .put("maxWarehouses", plan.maxBranches).put("storageMb", 100).put("dteMonthly", 0))
    }

    private fun legal(call: Call, account: Account): JSONObject {
        val accepted = account.area("legal") { JSONObject() }
        fun doc(name: String) = JSONObject().put("version", BUNDLE).put("sha256", hash(texts.getValue(name)))
            .put("url", "https://${call.header("Host")}/api/bs/v1/legal/documents/$name")
        return JSONObject().put("accepted", accepted.optString("bundle") == BUNDLE)
            .put("documents", JSONObject().put("bundleVersion", BUNDLE).put("terms", doc("terms")).put("privacy", doc("privacy")))
            .put("acceptance", if (accepted.has("acceptedAt")) JSONObject().put("acceptedAt", accepted.getString("acceptedAt")) else JSONObject.NULL)
    }

    private fun scope(call: Call): Triple<Workspace, Organization, Account> {
        val ws = call.workspace()
        val org = ws.area("organization") { Organization() }
        if (org.branches.isEmpty()) org.branches += Branch(Cloud.id("br"), "Matriz", "", true)
        return Triple(ws, org, call.account())
    }

    private fun view(ws: Workspace, org: Organization, accountId: String): Pair<String, String> =
        org.views[accountId]?.takeIf { v -> org.branches.any { it.id == v.first && it.active } }
            ?: org.branches.first { it.matrix }.id.let { it to it }.also { org.views[accountId] = it }

    private fun metric(included: Int, occupied: Int) = JSONObject().put("included", included).put("purchased", 0).put("grandfathered", 0)
        .put("occupied", occupied).put("reserved", 0).put("available", (included - occupied).coerceAtLeast(0)).put("usable", included)
        .put("unitPriceMinor", JSONObject.NULL)

    private fun context(call: Call): JSONObject {
        val (ws, org, account) = scope(call)
        val (operational, report) = view(ws, org, account.id)
        val members = ws.members.values.filter { it.active }
        val admins = members.count { it.role == "ADMIN" }
        val branches = org.branches.map { b ->
            JSONObject().put("id", b.id).put("name", b.name).put("code", b.id.takeLast(4).uppercase()).put("address", b.address)
                .put("isMatrix", b.matrix).put("active", b.active).put("selected", b.id == operational).put("points", JSONArray())
                .put("localAdminOccupied", members.any { it.role == "ADMIN" && it.accountId != ws.ownerId && it.info.optString("branchId") == b.id })
        }
        val perBranch = JSONObject()
        org.branches.filter { it.active }.forEach { perBranch.put(it.id, JSONObject().put("WAREHOUSE", metric(1, 1)).put("POS", metric(1, 0))) }
        return JSONObject().put("workspaceId", ws.id).put("organizationId", "org_" + ws.id).put("ownerUserId", ws.ownerId)
            .put("actorId", account.id).put("isOwner", ws.ownerId == account.id).put("operationalBranchId", operational).put("reportScope", report)
            .put("businessName", ws.name).put("fiscalLabel", ws.info.optString("formalStatus"))
            .put("branches", JSONArray(branches))
            .put("capacity", JSONObject().put("branches", perBranch).put("organization", JSONObject()
                .put("BRANCH", metric(plan(ws).maxBranches, org.branches.count { it.active }))
                .put("ADMIN", metric(ws.maxAdmins, admins)).put("STANDARD", metric(ws.maxUsers - ws.maxAdmins, members.size - admins))))
            .put("profileAccess", JSONObject().put("blocked", false).put("pendingCount", 0).put("message", ""))
    }
}
