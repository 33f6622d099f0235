// STAND-IN for the shared inventory API (/v1/inventory/..., /v1/pricing/base): items, adjustments and
// transformations kept over the same rows the replica pulse answers (OperationsRoutes.kt).
package cloudstandin

import org.json.JSONArray
import org.json.JSONObject

object Inventory {
    private val FIELDS = listOf("classification_id", "brand_id", "model_id", "description", "attributes", "variant_values", "parent_id",
        "minimum_micro", "tracking", "cost_method", "expiry_required", "family", "group", "category", "subtype")

    fun quantity(micro: Long) = java.math.BigDecimal.valueOf(micro, 3).toPlainString()
    fun money(cents: Long) = java.math.BigDecimal.valueOf(cents, 2).toPlainString()
    fun micro(text: String) = java.math.BigDecimal(text).movePointRight(3).longValueExact()

    /** Creates the item row and its inventory fields; the server gives the SKU and the mobile code. */
    fun create(ops: Operations, body: JSONObject): String {
        val number = ops.next()
        val type = body.getString("type")
        val row = ops.add("items", "id" to body.optString("item_id").ifBlank { java.util.UUID.randomUUID().toString() }, "name" to body.getString("name").trim(),
            "type" to type, "unit_name" to body.getString("unit"), "sale_price_cents" to body.optLong("sale_price_cents"),
            "track_stock" to (type != "SERVICE" && type != "PREPARED"), "active" to true, "sku" to "ART-%06d".format(number),
            "barcode" to body.optString("barcode"), "details_json" to body.optString("details_json", "{}"), "is_bundle" to body.optInt("is_bundle"))
        ops.inventory[row.getString("id")] = JSONObject().put("version", 1L).put("images", JSONArray()).put("price_version", 1L)
            .put("mobile_code", body.optString("mobile_code").ifBlank { if (row.getString("barcode").isBlank()) number.toString() else "" })
            .also { extra -> FIELDS.forEach { if (body.has(it)) extra.put(it, body.get(it)) } }
        ops.revision++
        return row.getString("id")
    }

    fun item(ops: Operations, row: JSONObject): JSONObject {
        val extra = ops.inventory.getOrPut(row.getString("id")) { JSONObject().put("version", 1L).put("images", JSONArray()).put("price_version", 1L) }
        return JSONObject(extra.toString()).apply { remove("images"); remove("price_version") }
            .put("id", row.getString("id")).put("organization_id", ops.ws.id).put("name", row.getString("name")).put("type", row.getString("type"))
            .put("unit_name", row.getString("unit_name")).put("sale_price", money(row.getLong("sale_price_cents"))).put("is_bundle", row.getInt("is_bundle"))
            .put("sku", row.getString("sku")).put("structured_sku", row.getString("sku")).put("barcode", row.getString("barcode"))
            .put("active", row.getInt("active")).put("cost", money(row.getLong("purchase_cost_cents")))
    }

    fun totals(ops: Operations, row: JSONObject): JSONObject {
        val reserved = ops.rows("sales").filter { it.getString("status") in setOf("PENDING", "PREPARING", "READY") }.map { it.getString("id") }.toSet()
            .let { open -> ops.rows("sale_stock_requirements").filter { it.getString("sale_id") in open && it.getString("item_id") == row.getString("id") }.sumOf { it.getLong("quantity_micro") } }
        val onHand = row.getLong("stock_micro")
        val transit = ops.rows("incoming_stock").filter { it.getString("item_id") == row.getString("id") && it.getInt("cancelled") == 0 }
            .sumOf { maxOf(0L, it.getLong("quantity_micro") - it.getLong("received_micro")) }
        return JSONObject().put("on_hand", quantity(onHand)).put("reserved", quantity(reserved)).put("blocked", "0.000")
            .put("available", quantity(onHand - reserved)).put("in_transit", quantity(transit)).put("value", money(row.getLong("stock_value_cents")))
    }

    fun row(ops: Operations, id: String) = ops.find("items", id) ?: fail(404, "not_found", "El artículo no existe.")

    private fun versioned(ops: Operations, id: String, body: JSONObject): JSONObject {
        val extra = ops.inventory.getValue(row(ops, id).getString("id"))
        if (body.has("expected_version") && body.getLong("expected_version") != extra.getLong("version")) fail(409, "version_conflict", "El artículo cambió en otro dispositivo.")
        return extra.put("version", extra.getLong("version") + 1).also { ops.revision++ }
    }

    /** Applies the lines of an adjustment (signed quantities) or a transformation (inputs out, outputs in). */
    private fun apply(ops: Operations, doc: JSONObject) {
        val id = doc.getJSONObject("document").getString("id")
        val lines = doc.getJSONArray("lines").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        if (doc.getString("kind") == "adjustment") lines.forEach { ops.stock(it.getString("item_id"), micro(it.getString("quantity")), "ADJUSTMENT", id) }
        else {
            var cost = 0L
            lines.filter { it.getString("side") == "input" }.forEach { cost += ops.stock(it.getString("item_id"), -micro(it.getString("quantity")), "TRANSFORMATION_INPUT", id) }
            val output = lines.first { it.getString("side") == "output" }
            val made = micro(output.getString("quantity"))
            val body = doc.getJSONObject("body")
            cost += body.optString("extra_cost", "0").toBigDecimal().movePointRight(2).toLong()
            ops.stock(output.getString("item_id"), made, "TRANSFORMATION_OUTPUT", id, if (made > 0) cost * 1000 / made else 0L)
            ops.add("inventory_operations", "id" to id, "item_id" to output.getString("item_id"), "kind" to body.getString("kind"), "quantity_micro" to made,
                "planned_micro" to micro(body.optString("expected_yield", "0")), "total_cost_cents" to cost, "reference" to body.optString("reference"), "notes" to body.optString("notes"))
        }
        ops.revision++
    }

    fun ledgerRow(ops: Operations, it: JSONObject): JSONObject = JSONObject().put("id", it.getString("id")).put("item_id", it.getString("item_id"))
        .put("item_name", row(ops, it.getString("item_id")).getString("name"))
        .put("quantity", quantity(it.getLong("quantity_micro"))).put("movement_type", it.getString("reason")).put("reference_id", it.getString("reference_id"))
        .put("reference_type", it.getString("reason")).put("reference_number", it.getString("reference_id")).put("effective_at", it.getLong("created_at"))
        .put("created_at", it.getLong("created_at")).put("value", money(it.optLong("value_cents"))).put("after_quantity", quantity(it.optLong("balance_micro")))
        .put("after_value", money(it.optLong("balance_value_cents")))

    /** The kardex rows of one shared item (or all), newest first, filtered as the mobile kardex asks (status = movement type). */
    fun mobileLedger(ops: Operations, q: (String) -> String?): List<JSONObject> = ops.rows("inventory_movements")
        .filter { (q("item_id").isNullOrBlank() || it.getString("item_id") == q("item_id")) && (q("status").isNullOrBlank() || it.getString("reason") == q("status")) }
        .sortedByDescending { it.getLong("created_at") }.map { ledgerRow(ops, it) }

    /** The mobile-inventory card (/v1/mobile-inventory/item) of a shared item: stock, average cost, warehouse and last movements. */
    fun mobileItem(ops: Operations, id: String, paid: Boolean): JSONObject {
        val row = row(ops, id)
        val totals = totals(ops, row)
        val onHand = row.getLong("stock_micro")
        totals.put("avg_unit_cost", if (onHand > 0) money(row.getLong("stock_value_cents") * 1000 / onHand) else money(row.getLong("purchase_cost_cents")))
        return JSONObject().put("item", item(ops, row)).put("totals", totals)
            .put("stock_by_warehouse", JSONArray().put(JSONObject().put("id", "MAIN-${ops.ws.id}").put("name", "Bodega principal").put("available", totals.getString("available"))))
            .put("recent_movements", JSONObject().put("rows", JSONArray(mobileLedger(ops) { if (it == "item_id") id else null }.take(10))))
            .put("lastPurchase", JSONObject.NULL).put("premium", paid)
    }

    /** An item's base sale price with its version, as /v1/pricing/base answers it. */
    fun basePrice(ops: Operations, id: String): JSONObject {
        val row = row(ops, id)
        return JSONObject().put("currency", "USD").put("price_version", ops.inventory.getValue(row.getString("id")).getLong("price_version")).put("unit_price_cents", row.getLong("sale_price_cents"))
    }

    /** Sets an item's base sale price when the version and price the caller read are still current; [apply] false only checks. */
    fun setPrice(ops: Operations, body: JSONObject, apply: Boolean = true) {
        val row = row(ops, body.getString("item_id"))
        val extra = ops.inventory.getValue(row.getString("id"))
        if (body.getLong("expected_price_version") != extra.getLong("price_version") || body.getLong("expected_price_cents") != row.getLong("sale_price_cents")) {
            fail(409, "price_conflict", "El precio cambió en otro dispositivo.")
        }
        if (!apply) return
        row.put("sale_price_cents", body.getLong("unit_price_cents"))
        extra.put("price_version", extra.getLong("price_version") + 1)
        ops.revision++
    }

    /**
     * The home's inventory alerts (/v1/finance/context's inventoryAlerts), from the stock held: items with stock and no sale in the
     * last 45 days are without rotation; no lot dates are held, so none is near expiry, and stocked items that need one are undated.
     */
    fun alerts(ops: Operations): JSONObject {
        val sold = ops.rows("inventory_movements").filter { it.getString("reason") == "SALE" && it.getLong("created_at") >= ops.now() - 45L * 86_400_000 }.map { it.getString("item_id") }.toSet()
        val held = ops.rows("items").filter { it.getInt("active") == 1 && it.getInt("track_stock") == 1 && it.getLong("stock_micro") > 0 }
        val stagnant = held.filter { it.getString("id") !in sold }.map {
            JSONObject().put("itemId", it.getString("id")).put("name", it.getString("name")).put("quantity", quantity(it.getLong("stock_micro"))).put("valueCents", it.getLong("stock_value_cents"))
        }
        return JSONObject().put("available", ops.rows("items").any { it.getInt("track_stock") == 1 }).put("config", JSONObject().put("expiryDays", 7).put("stagnantDays", 45))
            .put("expiry", JSONArray()).put("expiryProductCount", 0).put("undatedItems", held.count { ops.inventory[it.getString("id")]?.optInt("expiry_required") == 1 })
            .put("stagnant", JSONArray(stagnant)).put("stagnantProductCount", stagnant.size).put("stagnantValueCents", stagnant.sumOf { it.getLong("valueCents") })
    }

    fun routes(r: Router) {
        r.get("/v1/inventory/context") { call ->
            val ws = call.workspace()
            JSONObject().put("organization", JSONObject().put("id", ws.id)).put("taxonomy_version", 1).put("plan", JSONObject().put("code", ws.planCode))
                .put("permissions", JSONObject().put("write", true).put("view_cost", true).put("transform", true).put("configure", true))
                .put("warehouses", JSONArray().put(JSONObject().put("id", "MAIN-${ws.id}").put("kind", "MAIN").put("is_virtual", 0).put("active", 1))
                    .put(JSONObject().put("id", "RAW-${ws.id}").put("kind", "RAW").put("is_virtual", 0).put("active", 1)))
        }
        r.get("/v1/inventory/taxonomy") { call ->
            call.workspace()
            JSONObject().put("version", 1).put("units", JSONArray(listOf("unidad", "kg", "lb", "litro", "paquete")))
                .put("classifications", JSONArray().put(JSONObject().put("id", "GEN-GEN-GEN").put("label", "General").put("familyId", "GEN").put("family", "General")
                    .put("groupId", "GEN-GEN").put("group", "General").put("typeId", "GEN-GEN-T").put("type", "General").put("tracking", "NONE")))
                .put("brands", JSONArray().put(JSONObject().put("id", "sin_marca").put("label", "Sin marca").put("families", JSONArray().put("*"))))
                .put("models", JSONArray())
        }
        r.get("/v1/inventory/items") { call ->
            val ops = operations(call.workspace())
            val q = call.query("q").orEmpty().lowercase()
            val size = call.query("page_size")?.toIntOrNull()?.coerceIn(1, 100) ?: 100
            val matching = ops.rows("items").filter { q.isEmpty() || it.getString("barcode").lowercase() == q || q in it.getString("name").lowercase() }.sortedBy { it.getString("name") }
            val page = call.query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            JSONObject().put("pages", maxOf(1, (matching.size + size - 1) / size)).put("rows", JSONArray(matching.drop((page - 1) * size).take(size).map { row ->
                item(ops, row).also { json -> totals(ops, row).let { t -> t.keys().forEach { json.put(it, t.get(it)) } } }
            }))
        }
        r.post("/v1/inventory/items") { call ->
            val ops = operations(call.workspace())
            val id = call.body.optString("item_id")
            JSONObject().put("id", if (id.isNotBlank() && ops.find("items", id) != null) id else create(ops, call.body))
        }
        r.on("*", "/v1/inventory/items/*") { call ->
            val ops = operations(call.workspace())
            val (id, action) = (call.rest.split('/') + "").let { it[0] to it[1] }
            val row = row(ops, id)
            when {
                call.method == "GET" -> JSONObject().put("item", item(ops, row)).put("totals", totals(ops, row)).put("alerts", JSONArray()).put("attributes", JSONArray())
                    .put("images", JSONArray(ops.inventory.getValue(id).getJSONArray("images").toString()))
                action == "images" -> versioned(ops, id, call.body).getJSONArray("images").apply {
                    for (i in 0 until length()) getJSONObject(i).put("is_primary", 0)
                    put(JSONObject().put("media_hash", call.body.getString("media_hash")).put("is_primary", 1))
                }.let { JSONObject().put("id", id) }
                action == "deactivate" -> { versioned(ops, id, call.body); row.put("active", 0); JSONObject().put("id", id) }
                else -> {
                    val extra = versioned(ops, id, call.body)
                    listOf("name", "barcode").forEach { if (call.body.has(it)) row.put(it, call.body.getString(it)) }
                    FIELDS.forEach { if (call.body.has(it)) extra.put(it, call.body.get(it)) }
                    JSONObject().put("id", id)
                }
            }
        }
        for ((path, kind) in listOf("adjustments" to "adjustment", "transformations" to "transformation")) {
            r.post("/v1/inventory/$path") { call ->
                val ops = operations(call.workspace())
                val body = call.body
                val id = "${kind.take(3).uppercase()}-${ops.next()}"
                val lines = if (kind == "adjustment") body.getJSONArray("lines").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                else listOf("inputs" to "input", "outputs" to "output").flatMap { (key, side) -> body.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).put("side", side) } } }
                lines.forEach { row(ops, it.getString("item_id")); micro(it.getString("quantity")) }
                ops.documents[id] = JSONObject().put("kind", kind).put("body", body)
                    .put("document", JSONObject().put("id", id).put("status", if (kind == "adjustment") "APPROVED" else "DRAFT").put("version", 1).put("number", id))
                    .put("lines", JSONArray(lines.mapIndexed { i, line -> JSONObject(line.toString()).put("id", "$id-${i + 1}").put("status", "APPROVED") }))
                JSONObject().put("id", id)
            }
            r.on("*", "/v1/inventory/$path/*") { call ->
                val ops = operations(call.workspace())
                val (id, action) = (call.rest.split('/') + "").let { it[0] to it[1] }
                val doc = ops.documents[id]?.takeIf { it.getString("kind") == kind } ?: fail(404, "not_found", "El documento no existe.")
                val document = doc.getJSONObject("document")
                if (action.isNotEmpty()) {
                    if (call.body.optLong("expected_version") != document.getLong("version")) fail(409, "version_conflict", "El documento cambió.")
                    if (document.getString("status") in setOf("APPLIED", "COMPLETED")) fail(409, "already_applied", "El documento ya se aplicó.")
                    apply(ops, doc)
                    document.put("status", if (kind == "adjustment") "APPLIED" else "COMPLETED").put("version", document.getLong("version") + 1)
                }
                JSONObject(doc.toString()).apply { remove("body"); remove("kind") }
            }
        }
        r.get("/v1/inventory/ledger") { call ->
            val ops = operations(call.workspace())
            val itemId = call.query("item_id").orEmpty()
            val size = call.query("page_size")?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            val page = call.query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val moves = ops.rows("inventory_movements").filter { it.getString("item_id") == itemId }.sortedByDescending { it.getLong("created_at") }
            JSONObject().put("pages", maxOf(1, (moves.size + size - 1) / size)).put("rows", JSONArray(moves.drop((page - 1) * size).take(size).map { ledgerRow(ops, it) }))
        }
        r.get("/v1/pricing/base/*") { call ->
            val ops = operations(call.workspace())
            basePrice(ops, call.rest)
        }
        r.post("/v1/pricing/base") { call ->
            setPrice(operations(call.workspace()), call.body)
            JSONObject().put("success", true)
        }
    }
}

object InventoryRoutes : Area {
    override fun routes(r: Router) = Inventory.routes(r)
}
