/*
 * STAND-IN for the cloud API's customer master (/v1/mobile/customers, not the real service): per workspace
 * (the X-Workspace-Id header the app sends) it keeps the customers registered by an administrator
 * (/registration, with optional credit conditions) or by anyone on the team (/express), lists them with a
 * search over name, trade name, code and documents in pages, and answers each record and its audit trail.
 * Each customer gets a mobile_customer_id: the id of its counterpart row in the workspace's operations replica
 * (the customers table the app's snapshot and customer.payment read). The point of sale reads and writes the same
 * customers (VenderRoutes.kt).
 */
package cloudstandin

import org.json.JSONArray
import org.json.JSONObject

class CustomerBook {
    val customers = ArrayList<JSONObject>()
    val audit = HashMap<String, JSONArray>()
}

object CustomerRoutes : Area {
    private const val BASE = "/v1/mobile/customers"

    override fun routes(r: Router) {
        r.get(BASE) { call -> list(call) }
        r.post("$BASE/registration") { call ->
            val ws = call.workspace()
            if (ws.activeMember(call.account().id)?.role != "ADMIN") fail(403, "IAM_PERMISSION_DENIED", "Solo un administrador puede registrar condiciones comerciales.")
            create(call, call.body.optJSONObject("customer") ?: JSONObject(), call.body.optJSONObject("commercial"))
        }
        r.post("$BASE/express") { call -> create(call, call.body, null) }
        r.get("$BASE/*") { call ->
            val book = book(call.workspace())
            val id = call.rest.removePrefix("/").substringBefore('/')
            val customer = book.customers.firstOrNull { it.getString("customer_account_id") == id } ?: fail(404, "not_found", "El cliente no existe.")
            if (call.rest.endsWith("/audit")) JSONObject().put("items", book.audit[id] ?: JSONArray()) else customer
        }
    }

    private fun book(ws: Workspace) = ws.area("customers") { CustomerBook() }

    /** The workspace's customers, as the point of sale also reads them (VenderRoutes.kt). */
    fun all(ws: Workspace): List<JSONObject> = book(ws).customers
    fun find(ws: Workspace, id: String) = book(ws).customers.firstOrNull { it.getString("customer_account_id") == id }

    private fun list(call: Call): JSONObject {
        val q = call.query("q").orEmpty().trim().lowercase()
        val size = (call.query("page_size")?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val found = book(call.workspace()).customers.filter { c ->
            val documents = (0 until c.getJSONArray("identities").length()).map { c.getJSONArray("identities").getJSONObject(it).optString("raw_value") }
            q.isEmpty() || (listOf(c.optString("legal_name"), c.optString("trade_name"), c.optString("customer_code")) + documents).any { it.lowercase().contains(q) }
        }
        val items = JSONArray()
        found.drop((page - 1) * size).take(size).forEach { c ->
            items.put(JSONObject().put("customer_account_id", c.getString("customer_account_id")).put("customer_code", c.getString("customer_code"))
                .put("legal_name", c.getString("legal_name")).put("person_type", c.getString("person_type")))
        }
        return JSONObject().put("items", items).put("total", found.size).put("page", page).put("page_size", size)
    }

    /** Registers a customer (also the point of sale's customer.create); [commercial] carries its credit conditions. */
    fun create(call: Call, input: JSONObject, commercial: JSONObject?): JSONObject {
        val ws = call.workspace()
        val account = call.account()
        val book = book(ws)
        val name = input.optString("legal_name").trim()
        if (name.isEmpty()) fail(400, "validation_failed", "El nombre del cliente es obligatorio.")
        val kind = input.optString("person_type", "NATURAL").ifBlank { "NATURAL" }
        if (kind !in setOf("NATURAL", "JURIDICA")) fail(400, "validation_failed", "Tipo de persona no válido.")
        val identities = JSONArray()
        input.optJSONArray("identities")?.let { given ->
            (0 until given.length()).map { given.getJSONObject(it) }.forEach { identity ->
                val value = identity.optString("value").trim()
                identities.put(JSONObject().put("id_type", identity.optString("id_type")).put("issuing_country", identity.optString("issuing_country", "SV")).put("raw_value", value))
            }
        }
        val id = Cloud.id("cust")
        // Its counterpart in the operations replica (as customer.add makes it), under the mobile_customer_id the app matches on.
        val ops = operations(ws)
        val local = ops.add("customers", "name" to name, "phone" to input.optJSONArray("contacts")?.optJSONObject(0)?.optString("phone").orEmpty())
        ops.revision++
        val customer = JSONObject()
            .put("customer_account_id", id)
            .put("customer_code", "CLI-%04d".format(book.customers.size + 1))
            .put("legal_name", name)
            .put("person_type", kind)
            .put("trade_name", input.optString("trade_name").trim())
            .put("identities", identities)
            .put("contacts", input.optJSONArray("contacts") ?: JSONArray())
            .put("sites", input.optJSONArray("sites") ?: JSONArray())
            .put("mobile_customer_id", local.getString("id"))
            .put("created_at", System.currentTimeMillis())
        commercial?.optJSONObject("credit")?.let { customer.put("commercial", JSONObject().put("credit", it).put("status", "AUTHORIZED")) }
        book.customers += customer
        val fields = JSONArray().apply { input.keys().forEach { put(it) }; if (commercial != null) put("commercial") }
        book.audit.getOrPut(id) { JSONArray() }.put(JSONObject().put("action", "CUSTOMER_CREATED").put("actor_name", account.name)
            .put("created_at", System.currentTimeMillis()).put("details", JSONObject().put("fields", fields)))
        return customer
    }
}
