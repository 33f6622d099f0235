/*
 * Keeps the branch context of the current account and workspace in a StateFlow, and sends branch,
 * report-scope, team and branch-creation changes to the operations API. Call bind() whenever the
 * account may have changed: it resets the state, bumps the epoch and then either clears
 * MobileBranchSession or calls refresh(). The GET in refresh() and the POSTs in mutate() both end
 * in accept(). accept() drops responses whose captured identity or epoch is stale, then parses the
 * JSON and publishes it to the state, to MobileBranchSession and to changed.
 */
package com.quameria.businessstarter.organization

import com.quameria.businessstarter.auth.AccountStore
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class BranchContextController(
  private val account: AccountStore,
  private val scope: CoroutineScope,
  private val changed: () -> Unit = {}
) {
  private val mutable = MutableStateFlow(BranchUiState())
  val state: StateFlow<BranchUiState> = mutable.asStateFlow()
  // Holds the account id and workspace id, or null while profile selection is pending or there is
  // no workspace; each request captures this value and checks it again before writing state.
  private var identity: Pair<String,String>? = null
  // Bumped on every identity change so late responses for an older account/workspace are ignored.
  private var epoch = 0L
  // Only the refresh fetch is held here; mutation coroutines are not, so bind() cannot cancel them
  // and only the identity and epoch checks guard them.
  private var job: Job? = null

  private fun current(): Pair<String,String>? {
    val m = account.current() ?: return null
    return if (m.profileSelectionRequired || m.workspace == null) null else m.id to m.workspace.id
  }

  fun bind() {
    val next = current()
    // Repeated calls with an unchanged identity do nothing.
    if (next == identity) return
    identity = next
    epoch++
    job?.cancel()
    mutable.value = BranchUiState()
    if (next == null) MobileBranchSession.clear() else refresh()
  }

  fun clearNotice() { mutable.value = mutable.value.copy(error = null, notice = null) }

  fun refresh() {
    val who = current() ?: return
    // If the account has moved on without a call to bind(), this rebinds first; bind() then calls
    // refresh() again for a non-null identity.
    if (who != identity) return bind()
    // Example: a fetch starts with generation 3, then bind() switches workspace and the epoch
    // becomes 4. When the old response arrives, accept() sees 3 != 4 and drops it, and the catch
    // and finally blocks leave the new state alone.
    val generation = epoch
    job?.cancel()
    mutable.value = mutable.value.copy(loading = true, error = null)
    job = scope.launch {
      try {
        val response = account.operationsRequest(
          "GET",
          "/v1/mobile/organization/context?workspaceId=${enc(who.second)}"
        )
        accept(who, generation, response)
      } catch (e: CancellationException) {
        // Rethrowing keeps a cancellation from showing up as an error message.
        throw e
      } catch (t: Exception) {
        if (identity == who && epoch == generation)
          mutable.value = mutable.value.copy(error = t.message ?: "No pudimos consultar las sucursales.")
      } finally {
        if (identity == who && epoch == generation)
          mutable.value = mutable.value.copy(loading = false)
      }
    }
  }

  fun switchBranch(branchId: String, done: (Result<Unit>) -> Unit = {}) =
    mutate(JSONObject().put("workspaceId", identity?.second).put("branchId", branchId), "Sucursal operativa actualizada", done)
  fun switchReport(scopeId: String, done: (Result<Unit>) -> Unit = {}) {
    val value = mutable.value.context
    // The report scope changes only for an owner whose operational branch is an active matrix
    // branch; otherwise done fails at once and no request is sent.
    if (value == null || !value.owner || value.branches.none { it.active && it.matrix && it.id == value.operationalBranchId }) {
      done(Result.failure(IllegalStateException("Para comparar sucursales, vuelve a Matriz.")))
    } else mutate(JSONObject().put("workspaceId", identity?.second).put("reportScope", scopeId), "Vista de consulta actualizada", done)
  }
  fun createBranch(name: String, address: String, done: (Result<Unit>) -> Unit = {}) =
    mutate(JSONObject().put("workspaceId", identity?.second).put("name", name).put("address", address), "Sucursal creada", done, "/v1/mobile/organization/branches")
  fun archiveBranch(branchId: String, done: (Result<Unit>) -> Unit = {}) =
    mutate(JSONObject().put("workspaceId", identity?.second).put("branchId", branchId), "Sucursal archivada", done, "/v1/mobile/organization/branches/archive")
  fun assign(userId: String, branchId: String, role: String, done: (Result<Unit>) -> Unit = {}) =
    mutate(JSONObject().put("workspaceId", identity?.second).put("userId", userId).put("branchId", branchId).put("roleClass", role), "Asignación actualizada", done, "/v1/mobile/organization/team/assignment")

  private fun mutate(body: JSONObject, notice: String, done: (Result<Unit>) -> Unit, path: String = "/v1/mobile/organization/context") {
    val who = identity ?: return done(Result.failure(IllegalStateException("Revalida tu sesión.")))
    // Only one mutation runs at a time; a call made while submitting is true sends no request and
    // never invokes done.
    val generation = epoch; if (mutable.value.submitting) return
    mutable.value = mutable.value.copy(submitting = true, error = null)
    // done reports success even when accept() dropped a stale response, so a caller can succeed
    // without the state changing.
    scope.launch { try { accept(who, generation, account.operationsRequest("POST", path, body)); if (identity == who && epoch == generation) mutable.value = mutable.value.copy(notice = notice); done(Result.success(Unit)) } catch (e: CancellationException) { throw e } catch (t: Exception) { if (identity == who && epoch == generation) mutable.value = mutable.value.copy(error = t.message ?: "No pudimos actualizar la sucursal."); done(Result.failure(t)) } finally { if (identity == who && epoch == generation) mutable.value = mutable.value.copy(submitting = false) } }
  }

  private fun accept(who: Pair<String,String>, generation: Long, response: JSONObject) {
    if (identity != who || epoch != generation) return
    val parsed = parse(response)
    // A response for a different workspace or actor throws IllegalStateException, which the
    // caller's catch turns into an error.
    check(parsed.workspaceId == who.second && parsed.actorId == who.first)
    MobileBranchSession.update(who.first, who.second, parsed.operationalBranchId, parsed.reportScope)
    mutable.value = mutable.value.copy(context = parsed, error = null)
    changed()
  }

  private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
  // A missing metric object gives a default CapacityMetric; missing counters read as 0, and a
  // JSON-null unit price stays null.
  private fun metric(x: JSONObject?) = if (x == null) CapacityMetric() else CapacityMetric(x.optInt("included"), x.optInt("purchased"), x.optInt("grandfathered"), x.optInt("occupied"), x.optInt("reserved"), x.optInt("available"), x.optInt("usable"), if (x.isNull("unitPriceMinor")) null else x.optInt("unitPriceMinor"))
  private fun parse(root: JSONObject): OrganizationContext {
    val branches = mutableListOf<MobileBranch>(); val a = root.getJSONArray("branches")
    // Each branch needs an id and a name and points are optional; a blank or "null" sessionId
    // becomes null, and so does a blank or null phone.
    for (i in 0 until a.length()) { val b = a.getJSONObject(i); val points = mutableListOf<BranchPoint>(); val p = b.optJSONArray("points"); if (p != null) for (j in 0 until p.length()) p.getJSONObject(j).let { x -> points += BranchPoint(x.getString("id"), x.getString("registerId"), x.getString("warehouseId"), x.getString("name"), x.getString("state"), x.optString("sessionId").takeIf { it.isNotBlank() && it != "null" }) }; branches += MobileBranch(b.getString("id"), b.getString("name"), b.optString("code"), b.optString("address"), b.optBoolean("isMatrix"), b.optBoolean("active"), b.optBoolean("selected"), points, b.optBoolean("localAdminOccupied"), if (b.isNull("phone")) null else b.optString("phone").takeIf { it.isNotBlank() }) }
    val cap = root.getJSONObject("capacity"); val org = cap.getJSONObject("organization")
    val organization = listOf("BRANCH","ADMIN","STANDARD").associateWith { metric(org.optJSONObject(it)) }
    val branches2 = mutableMapOf<String, BranchCapacity>(); val bc = cap.getJSONObject("branches")
    // Per-branch capacity is keyed by the ids under capacity.branches, and each entry holds
    // WAREHOUSE and POS metrics.
    for (id in bc.keys()) { val x = bc.getJSONObject(id); branches2[id] = BranchCapacity(metric(x.optJSONObject("WAREHOUSE")), metric(x.optJSONObject("POS"))) }
    val access = root.optJSONObject("profileAccess")
    // Without profileAccess the context is unblocked, with zero pending and an empty message; a
    // missing required string throws JSONException.
    return OrganizationContext(root.getString("workspaceId"), root.getString("organizationId"), root.getString("ownerUserId"), root.getString("actorId"), root.optBoolean("isOwner"), root.getString("operationalBranchId"), root.getString("reportScope"), branches, organization, branches2, access?.optBoolean("blocked") == true, access?.optInt("pendingCount") ?: 0, access?.optString("message").orEmpty(), root.optString("businessName"), root.optString("fiscalLabel"))
  }
}
