/*
 * STAND-IN for the QuameRia device-registration API (/v1/notifications/devices), not the real one: each
 * workspace keeps the messaging tokens its members' devices registered, with the account and branch they
 * were sent for. No push is sent from here (no push service on this machine).
 */
package cloudstandin

import org.json.JSONObject

object NotificationRoutes : Area {
    /** token -> {token, platform, account_id, branch_id, registered_at}, per workspace. */
    fun devices(ws: Workspace) = ws.area("notifications") { LinkedHashMap<String, JSONObject>() }

    override fun routes(r: Router) {
        r.post("/v1/notifications/devices") { call ->
            val account = call.account()
            val ws = call.workspace()
            val token = call.body.optString("token").trim()
            if (token.isEmpty() || token.length > 4096) fail(422, "DEVICE_TOKEN_INVALID", "El dispositivo no envió un token válido.")
            // A token belongs to one device: registering it again moves it to this account and branch.
            Cloud.workspaces.values.forEach { devices(it).remove(token) }
            val device = JSONObject().put("token", token).put("platform", call.body.optString("platform", "android"))
                .put("account_id", account.id).put("branch_id", call.body.optString("branch_id"))
                .put("registered_at", System.currentTimeMillis())
            devices(ws)[token] = device
            JSONObject().put("success", true).put("device", device)
        }
    }
}
