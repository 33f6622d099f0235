/*
 * STAND-IN for the cloud replica API (/v1/operations/state, bootstrap, command, media): per workspace it keeps
 * the 27 tables the app mirrors, applies each command kind to them and answers full pulses. Inventory and pricing
 * paths over the same rows are in InventoryRoutes.kt.
 */
package cloudstandin

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Columns of the app's local tables; "?" marks a nullable column. */
private val SCHEMA: Map<String, List<String>> = """
organizations id cloud_workspace_id? name formal_status sector profile_summary country_code currency_code legal_name nit nrc economic_activity_code economic_activity_name fiscal_address department municipality email phone created_at
capabilities organization_id capability
items id organization_id name type unit_name sale_price_cents purchase_cost_cents stock_micro track_stock active sku barcode details_json is_bundle stock_value_cents
customers id organization_id name phone created_at
suppliers id organization_id name phone created_at
sales id organization_id customer_id? total_cents cost_cents payment_method channel status finalized created_at finalized_at?
sale_lines id organization_id sale_id item_id item_name quantity_micro unit_price_cents unit_cost_cents
recipe_components id organization_id product_item_id component_item_id quantity_micro_per_unit
payments id organization_id reference_id kind amount_cents method incoming created_at
purchases id organization_id supplier_id? supplier_name supplier_phone document_type document_number notes total_cents payment_method created_at
purchase_lines id organization_id purchase_id item_id quantity_micro unit_cost_cents
expenses id organization_id description category amount_cents payment_method created_at
receivables id organization_id customer_id reference_id original_cents outstanding_cents created_at
payables id organization_id supplier_id reference_id original_cents outstanding_cents created_at
cash_sessions id organization_id opening_cents opened_at closed_at? expected_closing_cents? counted_closing_cents? note?
cash_movements id organization_id session_id? kind amount_cents reference_id? note created_at
inventory_movements id organization_id item_id quantity_micro reason reference_id created_at value_cents? balance_micro? balance_value_cents?
production_batches id organization_id
ledger_entries id organization_id entry_type amount_cents reference_id description created_at
outbox id organization_id entity entity_id operation created_at
team_members id organization_id name role active created_at
audit_events id organization_id action entity_id detail created_at
inventory_operations id organization_id item_id kind quantity_micro planned_micro total_cost_cents extra_cost_cents reference notes created_at
inventory_operation_lines id organization_id operation_id item_id sku_snapshot name_snapshot quantity_micro cost_cents allocated_price_cents
incoming_stock id organization_id item_id quantity_micro received_micro supplier reference cancelled created_at
inventory_requests organization_id request_id fingerprint
sale_stock_requirements id organization_id sale_id sale_line_id item_id quantity_micro
""".trim().lines().associate { line -> line.split(' ').let { it[0] to it.drop(1) } }

private val NUMERIC = Regex("_(cents|micro|at|unit)$|^(active|finalized|incoming|track_stock|is_bundle|cancelled)$")

/** One workspace's replica state, inventory documents and media. */
class Operations(val ws: Workspace) {
    var initialized = false
    var revision = 0L
    val tables = SCHEMA.keys.associateWith { mutableListOf<JSONObject>() }
    val done = HashMap<String, String?>()
    val received = mutableListOf<String>()
    val media = HashMap<String, String>()
    val inventory = HashMap<String, JSONObject>()
    val documents = HashMap<String, JSONObject>()
    var sequence = 0L

    fun now() = System.currentTimeMillis()
    fun next() = ++sequence

    /** A row with every column: given values, else null for nullable columns, 0 for numeric ones, "" otherwise. */
    fun add(table: String, vararg values: Pair<String, Any?>): JSONObject {
        val given = values.toMap()
        val row = JSONObject()
        SCHEMA.getValue(table).forEach { spec ->
            val column = spec.removeSuffix("?")
            val value = if (column in given) given[column] else when {
                column == "id" -> UUID.randomUUID().toString()
                column == "organization_id" -> ws.id
                column == "created_at" -> now()
                column == "details_json" -> "{}"
                spec.endsWith("?") -> null
                NUMERIC.containsMatchIn(column) -> 0L
                else -> ""
            }
            row.put(column, if (value is Boolean) (if (value) 1 else 0) else value ?: JSONObject.NULL)
        }
        tables.getValue(table).add(row)
        return row
    }

    fun rows(table: String) = tables.getValue(table)
    fun find(table: String, id: String) = rows(table).firstOrNull { it.optString("id") == id }
    fun item(id: String) = find("items", id) ?: fail(400, "validation_failed", "El artículo $id no existe.")

    /** Stock in or out of an item, with its movement; cost follows the average, and the item's version rises as a catalog change raises it. */
    fun stock(itemId: String, quantity: Long, reason: String, reference: String, unitCost: Long? = null): Long {
        val item = item(itemId)
        val onHand = item.getLong("stock_micro")
        if (quantity < 0 && item.getInt("track_stock") == 1 && onHand + quantity < 0) fail(409, "insufficient_stock", "${item.getString("name")}: existencia insuficiente.")
        inventory[itemId]?.let { it.put("version", it.getLong("version") + 1) }
        val value = item.getLong("stock_value_cents")
        val delta = if (quantity >= 0) (unitCost ?: item.getLong("purchase_cost_cents")) * quantity / 1000 else if (onHand > 0) value * quantity / onHand else 0L
        item.put("stock_micro", onHand + quantity).put("stock_value_cents", maxOf(0L, value + delta))
        if (unitCost != null) item.put("purchase_cost_cents", unitCost)
        add("inventory_movements", "item_id" to itemId, "quantity_micro" to quantity, "reason" to reason, "reference_id" to reference,
            "value_cents" to delta, "balance_micro" to onHand + quantity, "balance_value_cents" to item.getLong("stock_value_cents"))
        return -delta
    }

    fun payment(reference: String, kind: String, amount: Long, method: String, incoming: Boolean): String {
        val id = add("payments", "reference_id" to reference, "kind" to kind, "amount_cents" to amount, "method" to method, "incoming" to incoming).getString("id")
        if (method == "CASH") cash(if (incoming) amount else -amount, kind, id, kind)
        add("ledger_entries", "entry_type" to kind, "amount_cents" to amount, "reference_id" to reference, "description" to "$kind $method")
        return id
    }

    fun cash(amount: Long, kind: String, reference: String?, note: String) = add("cash_movements",
        "session_id" to rows("cash_sessions").firstOrNull { it.isNull("closed_at") }?.getString("id"),
        "kind" to kind, "amount_cents" to amount, "reference_id" to reference, "note" to note)

    fun organization(answers: JSONObject) {
        val info = ws.info
        val answer = { camel: String, snake: String -> answers.optBoolean(camel, answers.optBoolean(snake)) }
        if (!initialized) add("organizations", "id" to ws.id, "cloud_workspace_id" to ws.id, "name" to ws.name,
            "formal_status" to info.optString("formalStatus", "INFORMAL"), "sector" to info.optString("sector", "RETAIL"),
            "profile_summary" to info.optString("profileSummary"), "country_code" to "SV", "currency_code" to "USD")
        rows("capabilities").clear()
        (listOf("QUICK_SALES", "CUSTOMERS", "CASH", "EXPENSES", "ANALYTICS", "WHATSAPP_READY") + listOfNotNull(
            "INVENTORY".takeIf { answer("tracksStock", "tracks_stock") }, "RECIPES".takeIf { answer("preparesProducts", "prepares_products") },
            "ORDERS".takeIf { answer("takesOrders", "takes_orders") }, "RECEIVABLES".takeIf { answer("givesCredit", "gives_credit") },
            "PAYABLES".takeIf { answer("buysOnCredit", "buys_on_credit") }, "TEAM".takeIf { answer("hasEmployees", "has_employees") },
            "SUPPLIERS".takeIf { answer("buysOnCredit", "buys_on_credit") || answer("tracksStock", "tracks_stock") },
            "FISCAL_PROFILE".takeIf { info.optString("formalStatus") == "FORMAL" },
        )).forEach { add("capabilities", "capability" to it) }
        initialized = true
    }

    fun pulse(since: Long = -1): JSONObject {
        val reply = JSONObject().put("workspace_id", ws.id).put("protocol", 2).put("revision", revision).put("server_time_ms", now())
        if (!initialized) return reply.put("initialized", false)
        if (since == revision) return reply.put("initialized", true).put("unchanged", true)
        val tables = JSONObject()
        this.tables.forEach { (name, rows) -> tables.put(name, JSONArray(rows.map { JSONObject(it.toString()) })) }
        return reply.put("initialized", true).put("tables", tables).put("warning", JSONObject.NULL)
            .put("snapshot_scope", JSONObject().put("kind", "ORGANIZATION").put("id", ws.id).put("complete", true))
    }
}

fun operations(ws: Workspace): Operations = ws.area("operations") { Operations(ws) }

object OperationsRoutes : Area {
    override fun routes(r: Router) {
        r.get("/v1/operations/state") { call ->
            operations(call.workspace()).pulse(call.query("since")?.toLongOrNull() ?: -1)
        }
        r.post("/v1/operations/bootstrap") { call ->
            val ops = operations(call.workspace())
            val legacy = call.body.optJSONObject("legacyTables")
            if (legacy != null && !ops.initialized) {
                SCHEMA.keys.forEach { table ->
                    (legacy.optJSONArray(table) ?: JSONArray()).let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }.forEach { row ->
                        ops.add(table, *row.keys().asSequence().map { it to row.get(it).takeUnless { v -> v == JSONObject.NULL } }.toList().toTypedArray())
                            .apply { if (table == "organizations") put("id", ops.ws.id).put("cloud_workspace_id", ops.ws.id) else put("organization_id", ops.ws.id) }
                    }
                }
                ops.initialized = true
            } else ops.organization(call.body.optJSONObject("answers") ?: ops.ws.info.optJSONObject("answers") ?: JSONObject())
            ops.revision++
            ops.pulse()
        }
        r.post("/v1/operations/command") { call ->
            val ops = operations(call.workspace())
            val envelope = call.body
            val operation = envelope.getString("operation_id")
            ops.received += operation
            if (!ops.initialized) fail(409, "not_initialized", "El negocio aún no está preparado.")
            val result = if (operation in ops.done) ops.done[operation] else {
                // Applied on a copy of the rows, so a refused command leaves nothing behind.
                val saved = ops.tables.mapValues { (_, rows) -> rows.map { JSONObject(it.toString()) } }
                try {
                    Commands.apply(ops, envelope.getString("kind"), envelope.getJSONObject("payload"))
                } catch (error: Throwable) {
                    ops.tables.forEach { (name, rows) -> rows.clear(); rows.addAll(saved.getValue(name)) }
                    throw error
                }.also { ops.done[operation] = it; ops.revision++ }
            }
            ops.pulse().put("success", true).put("result_id", result ?: JSONObject.NULL)
        }
        r.post("/v1/operations/media") { call ->
            val ops = operations(call.workspace())
            val data = call.body.getString("data")
            val hash = hash(Base64.getDecoder().decode(data))
            if (hash != call.body.optString("sha256")) fail(400, "validation_failed", "La imagen llegó incompleta.")
            ops.media[hash] = data
            JSONObject().put("success", true).put("sha256", hash)
        }
        r.get("/v1/operations/media/*") { call ->
            val data = operations(call.workspace()).media[call.rest] ?: fail(404, "not_found", "La imagen no existe.")
            JSONObject().put("success", true).put("data", data)
        }
    }

    private fun hash(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/** The command kinds: each changes the rows from its payload and returns the result id (or null). */
object Commands {
    private fun JSONObject.objects(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    private fun JSONObject.text(key: String) = if (isNull(key)) null else optString(key).ifBlank { null }
    private fun positive(value: Long) = value.also { if (it <= 0) fail(400, "validation_failed", "El monto debe ser mayor que cero.") }

    fun apply(ops: Operations, kind: String, p: JSONObject): String? = when (kind) {
        "business.formalize" -> {
            val profile = p.optJSONObject("profile") ?: fail(400, "validation_failed", "La información fiscal es obligatoria.")
            // What the app's own store refuses (FiscalValidation), every missing field's message, one a line.
            val missing = listOf("legalName" to "El nombre legal es obligatorio.", "nit" to "El NIT es obligatorio para una cuenta marcada como formal.",
                "economicActivityName" to "La actividad económica es obligatoria.", "fiscalAddress" to "La dirección fiscal es obligatoria.",
                "email" to "El correo del negocio es obligatorio.").filter { profile.optString(it.first).isBlank() }
            if (missing.isNotEmpty()) fail(400, "validation_failed", missing.joinToString("\n") { it.second })
            val org = ops.rows("organizations").single()
            listOf("legalName" to "legal_name", "nit" to "nit", "nrc" to "nrc", "economicActivityCode" to "economic_activity_code",
                "economicActivityName" to "economic_activity_name", "fiscalAddress" to "fiscal_address", "department" to "department",
                "municipality" to "municipality", "email" to "email", "phone" to "phone").forEach { (from, to) -> org.put(to, profile.optString(from)) }
            org.put("formal_status", "FORMAL")
            if (ops.rows("capabilities").none { it.getString("capability") == "FISCAL_PROFILE" }) ops.add("capabilities", "capability" to "FISCAL_PROFILE")
            org.getString("id")
        }
        "sale.create" -> {
            val method = p.getString("paymentMethod")
            val customer = p.text("customerId")?.also { ops.find("customers", it) ?: fail(400, "validation_failed", "El cliente no existe.") }
            if (method == "CREDIT" && customer == null) fail(400, "validation_failed", "Para vender al crédito debes seleccionar un cliente.")
            val lines = p.objects("lines").ifEmpty { fail(400, "validation_failed", "Agrega productos.") }
            val sale = ops.add("sales", "customer_id" to customer, "payment_method" to method, "channel" to p.optString("channel", "IN_PERSON"),
                "status" to if (p.optBoolean("asOrder")) "PENDING" else "DRAFT")
            lines.forEach { line ->
                val item = ops.item(line.getString("itemId"))
                val quantity = line.getLong("quantityMicro").also { if (it <= 0) fail(400, "validation_failed", "La cantidad debe ser mayor que cero.") }
                if (!line.isNull("expectedPrice") && line.optLong("expectedPrice") != item.getLong("sale_price_cents")) fail(409, "price_changed", "El precio de ${item.getString("name")} cambió.")
                val row = ops.add("sale_lines", "sale_id" to sale.getString("id"), "item_id" to item.getString("id"), "item_name" to item.getString("name"),
                    "quantity_micro" to quantity, "unit_price_cents" to item.getLong("sale_price_cents"), "unit_cost_cents" to item.getLong("purchase_cost_cents"))
                ops.add("sale_stock_requirements", "sale_id" to sale.getString("id"), "sale_line_id" to row.getString("id"), "item_id" to item.getString("id"), "quantity_micro" to quantity)
                sale.put("total_cents", sale.getLong("total_cents") + item.getLong("sale_price_cents") * quantity / 1000)
            }
            if (!p.optBoolean("asOrder")) finalize(ops, sale, method)
            sale.getString("id")
        }
        "order.advance" -> {
            val sale = ops.find("sales", p.getString("id")) ?: fail(404, "not_found", "Pedido no encontrado.")
            if (sale.getInt("finalized") == 1 || sale.getString("status") == "CANCELLED") fail(409, "order_closed", "El pedido ya está cerrado.")
            when (val status = p.getString("status")) {
                "COMPLETED" -> finalize(ops, sale, p.optString("method", sale.getString("payment_method")))
                else -> sale.put("status", status)
            }
            sale.getString("id")
        }
        "expense.add" -> {
            val amount = positive(p.getLong("amountCents"))
            val id = ops.add("expenses", "description" to p.getString("description"), "category" to p.getString("category"),
                "amount_cents" to amount, "payment_method" to p.getString("method")).getString("id")
            if (p.getString("method") == "CASH") ops.cash(-amount, "EXPENSE", id, p.getString("description"))
            ops.add("ledger_entries", "entry_type" to "EXPENSE", "amount_cents" to amount, "reference_id" to id, "description" to p.getString("description"))
            id
        }
        "customer.add", "supplier.add" -> ops.add(if (kind == "customer.add") "customers" else "suppliers",
            "name" to p.getString("name").trim().ifEmpty { fail(400, "validation_failed", "Escribe el nombre.") }, "phone" to p.text("phone").orEmpty()).getString("id")
        "customer.payment", "supplier.payment" -> {
            val customer = kind == "customer.payment"
            val amount = positive(p.getLong("amountCents"))
            val open = ops.rows(if (customer) "receivables" else "payables")
                .filter { it.getString(if (customer) "customer_id" else "supplier_id") == p.getString("id") && it.getLong("outstanding_cents") > 0 }
            if (amount > open.sumOf { it.getLong("outstanding_cents") }) fail(400, "validation_failed", "El abono supera el saldo pendiente.")
            var remaining = amount
            open.forEach { val applied = minOf(remaining, it.getLong("outstanding_cents")); it.put("outstanding_cents", it.getLong("outstanding_cents") - applied); remaining -= applied }
            ops.payment(p.getString("id"), if (customer) "RECEIVABLE" else "PAYABLE", amount, p.getString("method"), customer)
        }
        "cash.open" -> {
            if (ops.rows("cash_sessions").any { it.isNull("closed_at") }) fail(409, "cash_open", "Ya hay una caja abierta.")
            ops.add("cash_sessions", "opening_cents" to p.getLong("openingCents"), "opened_at" to ops.now()).getString("id")
        }
        "cash.close" -> {
            val session = ops.rows("cash_sessions").firstOrNull { it.isNull("closed_at") } ?: fail(409, "cash_closed", "No hay una caja abierta.")
            val expected = session.getLong("opening_cents") + ops.rows("cash_movements").filter { it.optString("session_id") == session.getString("id") }.sumOf { it.getLong("amount_cents") }
            session.put("closed_at", ops.now()).put("expected_closing_cents", expected).put("counted_closing_cents", p.getLong("countedCents")).put("note", p.opt("note"))
            session.getString("id")
        }
        "team.record" -> ops.add("team_members", "name" to p.getString("name"), "role" to p.getString("role"), "active" to true).getString("id")
        "recipe.save" -> {
            val product = ops.item(p.getString("id")).getString("id")
            val components = p.objects("components").ifEmpty { fail(400, "validation_failed", "Agregá al menos un componente.") }
            components.forEach { ops.item(it.getString("componentItemId")) }
            ops.rows("recipe_components").removeIf { it.getString("product_item_id") == product }
            components.forEach { ops.add("recipe_components", "product_item_id" to product, "component_item_id" to it.getString("componentItemId"), "quantity_micro_per_unit" to it.getLong("quantityMicroPerUnit")) }
            product
        }
        "incoming.plan" -> ops.add("incoming_stock", "item_id" to ops.item(p.getString("itemId")).getString("id"), "quantity_micro" to p.getLong("quantityMicro"),
            "supplier" to p.optString("supplier"), "reference" to p.optString("reference")).getString("id")
        "incoming.cancel" -> (ops.find("incoming_stock", p.getString("id")) ?: fail(400, "validation_failed", "La entrada no existe.")).put("cancelled", 1).getString("id")
        "purchase.create" -> {
            val draft = p.optJSONObject("supplierDraft")
            val supplier = p.text("supplierId")?.let { ops.find("suppliers", it) ?: fail(400, "validation_failed", "El proveedor no existe.") }
                ?: draft?.takeIf { p.optBoolean("saveSupplier") }?.let { ops.add("suppliers", "name" to it.getString("name"), "phone" to it.optString("phone")) }
            val purchase = ops.add("purchases", "supplier_id" to supplier?.getString("id"), "supplier_name" to (supplier ?: draft)?.optString("name").orEmpty(),
                "supplier_phone" to (supplier ?: draft)?.optString("phone").orEmpty(), "document_type" to p.getString("documentType"),
                "document_number" to p.optString("documentNumber"), "notes" to p.optString("notes"), "payment_method" to p.getString("paymentMethod"))
            val id = purchase.getString("id")
            p.objects("lines").ifEmpty { fail(400, "validation_failed", "Agrega productos.") }.forEach {
                ops.add("purchase_lines", "purchase_id" to id, "item_id" to ops.item(it.getString("itemId")).getString("id"), "quantity_micro" to it.getLong("quantityMicro"), "unit_cost_cents" to it.getLong("unitCostCents"))
                ops.stock(it.getString("itemId"), it.getLong("quantityMicro"), "PURCHASE", id, it.getLong("unitCostCents"))
                purchase.put("total_cents", purchase.getLong("total_cents") + it.getLong("unitCostCents") * it.getLong("quantityMicro") / 1000)
            }
            p.text("incomingId")?.let { ops.find("incoming_stock", it)?.put("received_micro", p.objects("lines").sumOf { l -> l.getLong("quantityMicro") }) }
            if (p.getString("paymentMethod") == "CREDIT") ops.add("payables", "supplier_id" to (supplier?.getString("id") ?: fail(400, "validation_failed", "Elegí un proveedor para comprar al crédito.")),
                "reference_id" to id, "original_cents" to purchase.getLong("total_cents"), "outstanding_cents" to purchase.getLong("total_cents"))
            else ops.payment(id, "PURCHASE", purchase.getLong("total_cents"), p.getString("paymentMethod"), false)
            id
        }
        "bundle.create" -> {
            val article = p.getJSONObject("article")
            val components = p.objects("components").ifEmpty { fail(400, "validation_failed", "Agrega componentes al paquete.") }
            components.forEach { ops.item(it.getString("componentItemId")) }
            val item = Inventory.create(ops, JSONObject().put("name", article.getString("name")).put("type", article.getString("type"))
                .put("unit", article.getString("unit")).put("sale_price_cents", article.optLong("salePriceCents")).put("is_bundle", 1)
                .put("details_json", article.optJSONObject("details")?.toString() ?: "{}"))
            components.forEach { ops.add("recipe_components", "product_item_id" to item, "component_item_id" to it.getString("componentItemId"), "quantity_micro_per_unit" to it.getLong("quantityMicroPerUnit")) }
            item
        }
        else -> fail(400, "unsupported_kind", "Operación no admitida: $kind")
    }

    private fun finalize(ops: Operations, sale: JSONObject, method: String) {
        val id = sale.getString("id")
        if (method == "CREDIT" && sale.isNull("customer_id")) fail(400, "validation_failed", "Para vender al crédito debes seleccionar un cliente.")
        var cost = 0L
        ops.rows("sale_stock_requirements").filter { it.getString("sale_id") == id }.forEach { requirement ->
            val item = ops.item(requirement.getString("item_id"))
            if (item.getInt("track_stock") == 1) cost += ops.stock(item.getString("id"), -requirement.getLong("quantity_micro"), "SALE", id)
            else ops.rows("recipe_components").filter { it.getString("product_item_id") == item.getString("id") }.forEach {
                cost += ops.stock(it.getString("component_item_id"), -(it.getLong("quantity_micro_per_unit") * requirement.getLong("quantity_micro") + 999) / 1000, "SALE", id)
            }
        }
        val total = sale.getLong("total_cents")
        sale.put("finalized", 1).put("finalized_at", ops.now()).put("status", "COMPLETED").put("payment_method", method).put("cost_cents", cost)
        if (method == "CREDIT") ops.add("receivables", "customer_id" to sale.getString("customer_id"), "reference_id" to id, "original_cents" to total, "outstanding_cents" to total)
        else ops.payment(id, "SALE", total, method, true)
    }
}
